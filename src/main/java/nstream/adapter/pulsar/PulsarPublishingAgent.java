/*
 * Base agent that publishes values to Pulsar through a Producer. didStart calls stagePublication,
 * where a subclass assigns a producer either directly or by building one from the client and a
 * load config, and publish then sends values asynchronously. pulsarProducer is volatile because
 * the config-based assignProducer writes it inside an execute task while publish reads it. A
 * failed send is reported through didFail, not thrown to the caller.
 */
package nstream.adapter.pulsar;

import java.util.Map;

import nstream.adapter.common.AdapterSettings;
import nstream.adapter.common.egress.PublisherAgent;
import nstream.adapter.common.schedule.DeferrableException;

import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;

import swim.structure.Value;

/**
 * Agent-level component for publication to Pulsar topics.
 */
public abstract class PulsarPublishingAgent<V> extends PublisherAgent<AdapterSettings, V> {

  protected PulsarClient pulsarClient;

  protected volatile Producer<V> pulsarProducer;

  @Override
  protected AdapterSettings parseEgressSettings(Value prop) {
    // No egress settings are parsed, so the settings are always null here.
    return null;
  }

  /**
   * @return Correct {@link Schema} for this Producer
   */
  protected abstract Schema<V> pulsarSchema();

  protected PulsarClient pulsarClient() {
    return pulsarClient;
  }

  protected void assignClient(PulsarClient pulsarClient) {
    this.pulsarClient = pulsarClient;
  }

  protected Producer<V> pulsarProducer() {
    return pulsarProducer;
  }

  /**
   * Assigns a ready-made producer and refuses a second assignment.
   */
  protected void assignProducer(Producer<V> producer) {
    if (pulsarProducer != null) {
      throw new RuntimeException(nodeUri() + ": producer already assigned");
    }
    pulsarProducer = producer;
  }

  /**
   * The checks run at once, but creation runs later inside execute, so the field is still null
   * when this returns and a publish before the task finishes throws; onSuccess runs only after
   * create succeeds.
   */
  protected void assignProducer(Map<String, Object> loadConf, Runnable onSuccess) {
    if (pulsarClient == null) {
      throw new RuntimeException(nodeUri() + ": can't producer producer with unassigned "
          + "client");
    }
    if (pulsarProducer != null) {
      throw new RuntimeException(nodeUri() + ": producer already assigned");
    }
    execute(() -> {
      try {
        pulsarProducer = pulsarClient.newProducer(pulsarSchema()).loadConf(loadConf).create();
      } catch (Exception e) {
        throw new RuntimeException(nodeUri() + ": failed to assign producer", e);
      }
      onSuccess.run();
    });
  }

  protected void publish(V publishable) throws DeferrableException {
    // Thrown unchecked, not as the declared DeferrableException.
    if (pulsarProducer == null) {
      throw new RuntimeException(nodeUri() + ": can't publish before assigning producer");
    }
    // exceptionally turns a failed send into null, so the following stage skips the trace; the
    // trace itself runs on asyncStage().
    pulsarProducer.sendAsync(publishable).exceptionally((e) -> {
      didFail(new RuntimeException(nodeUri() + ": failed to produce message", e));
      return null;
    }).thenAcceptAsync(m -> {
      if (m != null) {
        trace(nodeUri() + ": successfully published " + m);
      }
    }, asyncStage());
  }

  @Override
  public void didStart() {
    info(nodeUri() + ": didStart");
    stagePublication();
  }

}
