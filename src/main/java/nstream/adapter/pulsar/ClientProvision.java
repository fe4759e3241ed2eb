/*
 * Builds a PulsarClient from Properties converted by ClientConfLoader. Any conversion or build
 * failure is logged and wrapped in a RuntimeException. Unloading closes the client when one was
 * built and rethrows a close failure.
 */
package nstream.adapter.pulsar;

import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;

import org.apache.pulsar.client.api.PulsarClient;

import swim.util.Log;

public final class ClientProvision extends AbstractProvision<PulsarClient> {
    @Override
    protected void loadValue(Log log, Properties properties) {
        try {
            value = PulsarClient.builder().loadConf(ClientConfLoader.toLoadableConf(log, properties)).build();
        } catch (Exception e) {
            log.error("Did not load PulsarClientProvision due to invalid loadconf");
            throw new RuntimeException("Failed to load pulsar client from properties", e);
        }
    }

    @Override
    protected void unloadValue(Log log) {
        // Covers the case where loading failed or never ran, leaving no client to close.
        if (value != null) {
            try {
                value.close();
            } catch (Exception e) {
                log.error("Failed to close PulsarClient (" + e.getMessage() + ")");
                throw new RuntimeException("Failed to close PulsarClient", e);
            }
        }
    }
}
