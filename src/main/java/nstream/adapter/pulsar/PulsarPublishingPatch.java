package nstream.adapter.pulsar;

import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.common.schedule.DeferrableException;

import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.Schema;

import swim.structure.Value;

public class PulsarPublishingPatch<V> extends PulsarPublishingAgent<V> {

  private ProducerProvision<V> producerProvision;

  @Override
  protected Schema<V> pulsarSchema() {
    // Used only when the producer is created from a load conf.
    return producerProvision.schema();
  }

  /**
   * Converts a structure into a publishable value; returns {@code null} unless overridden.
   */
  protected V assemblePublishable(Value state) {
    return null;
  }

  protected void publish(Value structure) throws DeferrableException {
    // With the default assemblePublishable, null is what gets sent, so subclasses override it.
    publish(assemblePublishable(structure));
  }

  @Override
  protected void stagePublication() {
    // uses the producer provisioned under the name "producer"
    assignProducer((Producer<V>) ProvisionLoader.getProvision("producer").value());
  }

}
