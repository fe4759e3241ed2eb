/*
 * Concrete ingesting agent that turns each Pulsar message into a key/value structure, relays it
 * through the configured relay schema, and acknowledges it. Its stageReception mirrors the base
 * version but first builds valueAssembler from the settings' value molder, before the consumer
 * exists, so messages arriving after subscribe find it set. A failed assembly negatively
 * acknowledges the message and raises DeferrableException; a failed relay is rethrown with no
 * acknowledgement; only full success acknowledges.
 */
package nstream.adapter.pulsar;

import java.util.Map;
import java.util.Properties;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ValueAssembler;
import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.common.schedule.DeferrableException;

import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;

import swim.structure.Value;

public class PulsarIngestingPatch<V> extends PulsarIngestingAgent<V> {

  /**
   * When null, assembleConsumerMessage falls back to assembling by the content-type override.
   */
  protected ValueAssembler<V> valueAssembler;

  @Override
  protected void ingest(Message<V> unstructured) throws DeferrableException {
    Value v;
    try {
      v = assembleResponse(unstructured);
    } catch (Exception e) {
      error(e.getMessage());
      // The negative acknowledgement lets Pulsar redeliver the message before the deferrable
      // failure is raised.
      negativeAcknowledge(unstructured);
      throw new DeferrableException(nodeUri() + ": failed to assemble message with ID="
          + unstructured.getMessageId(), e);
    }

    try {
      ingestStructure(v);
    } catch (DeferrableException | RuntimeException e) {
      error("Failed to ingest structure: " + e.getMessage());
      throw e; // ack will not be executed unless ingestStructure is successful
    }
    acknowledge(unstructured);
  }

  /**
   * Failures are logged, not thrown, so a failed acknowledgement does not fail an otherwise
   * successful ingest.
   */
  protected void acknowledge(Message<V> unstructured) {
    try {
      pulsarConsumer.acknowledge(unstructured);
    } catch (Exception e) {
      error("Failed to acknowledge message: " + e.getMessage());
    }
  }

  /**
   * Only RuntimeException is caught, since negativeAcknowledge declares no checked exception.
   */
  protected void negativeAcknowledge(Message<V> unstructured) {
    try {
      pulsarConsumer.negativeAcknowledge(unstructured);
    } catch (RuntimeException e) {
      error("Failed to negativeAcknowledge message: " + e.getMessage());
    }
  }

  protected Value assembleResponse(Message<V> unstructured)
      throws AssemblyException {
    return PulsarAdapterUtils.assembleConsumerMessage(unstructured, valueAssembler,
        ingressSettings.contentTypeOverride());
  }

  protected void ingestStructure(Value messageStructure) throws DeferrableException {
    // The relay schema from the settings decides where the structure goes within this agent's
    // context.
    AdapterUtils.ingressDslRelay(ingressSettings.relaySchema(), agentContext(),
        messageStructure);
  }

  @Override
  protected void stageReception() {
    loadSettings("pulsarIngressConf");
    // Built before the consumer is assigned, because messages can arrive as soon as subscribe
    // returns.
    this.valueAssembler =
        ValueAssembler.create(ingressSettings.valueMolder());

    assignClient((PulsarClient) ProvisionLoader.getProvision(
        ingressSettings.clientProvisionName()).value());

    Properties stringConf = (Properties) ProvisionLoader.getProvision(
        ingressSettings.consumerPropertiesProvisionName())
        .value();
    Map<String, Object> conf = ConsumerConfLoader.toLoadableConf(this, stringConf);
    assignConsumer(conf, () -> log.info("Successfully staged consumer for reception"));
  }

}
