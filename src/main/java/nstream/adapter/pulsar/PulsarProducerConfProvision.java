/*
 * Holds the producer configuration map that PulsarProducerConfLoader converts from properties, and
 * exposes it through value(). value() is null before load and after unload, and a fresh load may
 * follow unload.
 */
package nstream.adapter.pulsar;

import java.util.Map;
import java.util.Properties;

import nstream.adapter.common.provision.Provision;

public class PulsarProducerConfProvision implements Provision<Map<String, Object>> {

    private Map<String, Object> value;

    @Override
    public Map<String, Object> value() {
        return value;
    }

    @Override
    public void load(final Properties properties) {
        // A repeated load without unload throws IllegalStateException instead of replacing the
        // map.
        if (value != null) {
            throw new IllegalStateException("PulsarProducerConfProvision already loaded");
        }
        value = PulsarProducerConfLoader.toLoadableConf(properties);
    }

    @Override
    public void unload() {
        // nothing to do, just clear reference to map
        value = null;
    }
}
