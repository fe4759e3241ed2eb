/*
 * Holds the consumer settings map produced by ConsumerConfLoader as a provision value. Any
 * conversion failure is logged and rethrown unchanged, and unloading only drops the reference.
 */
package nstream.adapter.pulsar;

import java.util.Map;
import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;

import swim.util.Log;

public class ConsumerConfProvision extends AbstractProvision<Map<String, Object>> {
    @Override
    protected void loadValue(Log log, Properties properties) {
        try {
            value = ConsumerConfLoader.toLoadableConf(log, properties);
        } catch (RuntimeException e) {
            log.error("Did not load ConsumerConf due to Properties->LoadConf transformation issue");
            throw e;
        }
    }

    @Override
    protected void unloadValue(Log log) {
        // the loaded map is unmodifiable, so it is only released
        value = null;
    }
}
