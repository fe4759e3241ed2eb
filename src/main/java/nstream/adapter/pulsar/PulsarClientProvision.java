/*
 * Owns a single PulsarClient built from properties converted by PulsarClientConfLoader.
 * PulsarProducerProvision reaches this client through ProvisionLoader and casts value() to
 * PulsarClient. value() is null until load succeeds and again after unload, which closes the
 * client; after unload, load may run again.
 */
package nstream.adapter.pulsar;

import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;

import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;

public final class PulsarClientProvision extends AbstractProvision<PulsarClient> {

    private PulsarClient value;

    @Override
    public PulsarClient value() {
        return value;
    }

    @Override
    public void load(final Properties properties) {
        // A second load without unload is rejected, because replacing the field would leave the
        // first client open and unreachable.
        if (value != null) {
            throw new IllegalStateException("PulsarClientProvision already loaded");
        }

        try {
            value = PulsarClient.builder()
                    .loadConf(PulsarClientConfLoader.toLoadableConf(log, properties))
                    .build();
        } catch (PulsarClientException e) {
            // The checked PulsarClientException is rethrown unchecked, and the original is kept as
            // the cause.
            throw new RuntimeException("Failed to load pulsar client from properties", e);
        }
    }

    @Override
    public void unload() {
        if (value != null) {
            try {
                value.close();
            } catch (PulsarClientException e) {
                throw new RuntimeException("Failed to unload PulsarClientProvision", e);
            }
            // The field is cleared only after close succeeds, so a failed close leaves it set and
            // a later unload tries again.
            value = null;
        }
    }
}
