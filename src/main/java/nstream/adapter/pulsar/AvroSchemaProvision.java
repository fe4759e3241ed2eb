/*
 * Resolves the class named by the required 'class' property through reflection and stores Pulsar's
 * Avro schema for it as the provision value. A missing or empty name is logged and rethrown, as is
 * any failure during class lookup or schema creation. Unloading just drops the reference.
 */
package nstream.adapter.pulsar;

import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;

import org.apache.pulsar.client.api.Schema;

import swim.util.Log;

public class AvroSchemaProvision<T> extends AbstractProvision<Schema<T>> {

    @Override
    protected void loadValue(Log log, Properties properties) {
        String clazz = properties.getProperty("class", "");
        if (clazz.isEmpty()) {
            log.error("Did not load AvroSchemaProvision due to missing required property 'class'");
            throw new IllegalArgumentException("Missing required property 'class'");
        }
        try {
            value = (Schema<T>) Schema.AVRO(Class.forName(clazz));
        } catch (Exception e) {
            log.error("Did not load AvroSchemaProvision due reflection issue with class=" + clazz);
            throw new RuntimeException("class=" + clazz + " resulted in reflection issue", e);
        }
    }

    @Override
    protected void unloadValue(Log log) {
        value = null; // nothing to unload
    }
}
