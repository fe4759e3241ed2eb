/*
 * Base agent that subscribes to a Pulsar topic and feeds each message into ingestion.
 * stageReception loads settings under "pulsarIngressConf", takes the client from a named
 * provision, turns the consumer-properties provision into a load config, and subscribes a consumer
 * whose listener schedules ingestOrContinue for each message. A client must be assigned before
 * assignConsumer, and only one consumer may exist at a time until cancel clears it. didStart sets
 * log before anything else runs.
 */
package nstream.adapter.pulsar;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

import nstream.adapter.common.LabeledLog;
import nstream.adapter.common.ext.PulsarIngressSettings;
import nstream.adapter.common.ingress.IngestorMetricsAgent;
import nstream.adapter.common.provision.ProvisionLoader;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageListener;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;

import swim.structure.Value;
import swim.util.Log;

public abstract class PulsarIngestingAgent<V> extends IngestorMetricsAgent<PulsarIngressSettings,
    Message<V>> {

  /**
   * Null until didStart assigns it.
   */
  protected Log log;

  protected PulsarClient pulsarClient;

  /**
   * Volatile so that writes by assignConsumer and cancel are visible to other threads; non-null
   * only between a successful assignConsumer and cancel.
   */
  protected volatile Consumer<V> pulsarConsumer;

  protected void assignClient(PulsarClient pulsarClient) {
    this.pulsarClient = pulsarClient;
  }

  protected void assignConsumer(Map<String, Object> loadConf, Runnable didAssignConsumer) {
    if (pulsarClient == null) {
      throw new IllegalStateException(nodeUri() + ": can't assign consumer without assigned "
          + "client");
    } else if (pulsarConsumer != null) {
      throw new IllegalStateException(nodeUri() + ": consumer already assigned");
    } else {
      try {
        // The schema comes from ingressSettings, so settings must be loaded before this runs;
        // subscribe() is the blocking form and returns only once subscribed.
        pulsarConsumer = pulsarClient.newConsumer(pulsarSchema())
            .loadConf(loadConf)
        .messageListener((MessageListener<V> & Serializable) (c, m) -> executeNonblocking(() -> ingestOrContinue(m)))
            .subscribe();
      } catch (Exception e) {
        // Any failure, including a failed subscribe, is rethrown unchecked, and didAssignConsumer
        // is then not run.
        throw new RuntimeException(nodeUri() + ": failed to assign consumer", e);
      }
      didAssignConsumer.run();
    }
  }

  protected void cancel() {
    if (pulsarConsumer == null) {
      throw new RuntimeException(nodeUri() + ": already unassigned");
    }
    // If unsubscribe throws, the finally block still closes the consumer and nulls the field, so a
    // later assignConsumer passes its already-assigned check.
    try {
      pulsarConsumer.unsubscribe();
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": failed to unsubscribe consumer", e);
    } finally {
      try {
        pulsarConsumer.close();
      } catch (Exception e) {
        // A close failure is reported through didFail rather than thrown, so it cannot replace an
        // exception already thrown by unsubscribe.
        didFail(new RuntimeException(nodeUri() + ": exception observed in closing pulsarConsumer "
            + "(resources should be released regardless)", e));
      }
      pulsarConsumer = null;
    }
  }

  /**
   * Treats a failed message ingest as fatal by reporting it through {@code didFail}.
   */
  @Override
  protected void didFailIngest(Message<V> message, Exception e) {
    didFail(new RuntimeException(nodeUri() + ": message with ID=" + message.getMessageId()
        + " triggered fatal exception; stopping consumer", e));
  }

  @Override
  protected PulsarIngressSettings parseIngressSettings(Value prop) {
    return PulsarAdapterUtils.evaluateIngressSettings(log, prop);
  }

  protected Schema<V> pulsarSchema() {
    // An unrecognised schemaType makes schemaForName throw NoSuchElementException.
    return PulsarAdapterUtils.schemaForName(ingressSettings.schemaType());
  }

  protected void stageReception() {
    loadSettings("pulsarIngressConf");
    // The provision's value must be a PulsarClient, or this cast throws ClassCastException.
    assignClient((PulsarClient) ProvisionLoader.getProvision(ingressSettings.clientProvisionName()).value());
    Properties stringConf = (Properties) ProvisionLoader
        .getProvision(ingressSettings.consumerPropertiesProvisionName())
        .value();
    // The string properties are converted into the map that assignConsumer passes to loadConf.
    Map<String, Object> conf = ConsumerConfLoader.toLoadableConf(this, stringConf);
    assignConsumer(conf, () -> log.info("Successfully staged consumer for reception"));
  }

  @Override
  public void didStart() {
    // Set before delegating so any code reached from super.didStart sees a non-null log.
    log = LabeledLog.forAgentContext(context);
    super.didStart();
  }

}
