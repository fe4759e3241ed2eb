/*
 * Provisions a Pulsar Producer for a schema chosen by each subclass. loadValue looks up an already
 * loaded PulsarClient provision named by the clientProvisionName property. It then asks that
 * client for a producer using schema() and the settings ProducerConfLoader derives from the same
 * properties. Provisioned takes its schema from another provision named by the schema property, so
 * that provision and the client provision must be loaded first. The other nested classes return
 * fixed built-in Pulsar schemas.
 */
package nstream.adapter.pulsar;

import java.util.NoSuchElementException;
import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;
import nstream.adapter.common.provision.ProvisionLoader;

import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;

import swim.util.Log;

public abstract class ProducerProvision<T> extends AbstractProvision<Producer<T>> {

    /**
     * Called during loadValue, so an implementation must be able to answer by then.
     */
    public abstract Schema<T> schema();


    @Override
    protected void loadValue(Log log, Properties properties) {
        // java.lang.String is spelled out because the nested String class below shadows the simple
        // name inside this class.
        java.lang.String clientProvisionName = properties.getProperty("clientProvisionName");
        // A missing or empty name fails the load with IllegalArgumentException before any lookup.
        if (clientProvisionName != null && !clientProvisionName.isEmpty()) {
            PulsarClient client;
            try {
                // The named provision's value is cast to PulsarClient. A lookup that finds nothing
                // is reported as a RuntimeException naming the provision.
                client = (PulsarClient) ProvisionLoader.getProvision(clientProvisionName).value();
            } catch (NoSuchElementException | NullPointerException e) {
                log.error("Did not load ProducerProvision due to invalid clientProvisionName property");
                throw new RuntimeException("No PulsarClient provision found under " + clientProvisionName);
            }
            try {
                // The whole properties set is passed on, but clientProvisionName is one of
                // ProducerConfLoader's ignored names, so it does not reach loadConf. Conversion
                // errors and producer creation errors alike surface as "Failed to load Producer".
                value = client.newProducer(schema()).loadConf(ProducerConfLoader.toLoadableConf(log, properties)).create();
            } catch (Exception e) {
                log.error("Did not load ProducerProvision due to issue loading Producer from properties");
                throw new RuntimeException("Failed to load Producer", e);
            }
        } else {
            log.error("Did not load ProducerProvision due to empty clientProvisionName property");
            throw new IllegalArgumentException("ProducerProvision config must include nonempty clientProvisionName");
        }
    }

    @Override
    protected void unloadValue(Log log) {
        try {
            // A close failure is logged and rethrown wrapped in a RuntimeException.
            value.close();
        } catch (Exception e) {
            log.error("Failed to close Producer (" + e.getMessage() + ")");
            throw new RuntimeException("Failed to close Producer", e);
        }
    }

    /**
     * Takes its schema from a separate provision, such as an AvroSchemaProvision, found under the
     * name in the schema property.
     */
    public static class Provisioned<T> extends ProducerProvision<T> {

        private Schema<T> schema;

        public Schema<T> schema() {
            return schema;
        }

        @Override
        public void loadValue(Log log, Properties properties) {
            java.lang.String schema = properties.getProperty("schema", "");
            if (schema.isEmpty()) {
                log.error("Did not load ProducerProvision$Provisioned due to empty schema property");
                throw new IllegalArgumentException("ProducerProvision$Provisioned config must include nonempty schema");
            }
            try {
                // Set before super.loadValue, which calls schema(). Any RuntimeException from the
                // lookup, including a value that is not a Schema, is reported as an invalid schema
                // property.
                this.schema = (Schema<T>) ProvisionLoader.getProvision(schema).value();
            } catch (RuntimeException e) {
                log.error("Did not load ProducerProvision$Provisioned due to nonempty but invalid schema property");
                throw new IllegalArgumentException("No appropriate schema provision found under " + schema, e);
            }

            // Works on a copy, so the caller's Properties keep their schema entry. Removing the
            // entry stops ProducerConfLoader from passing it to the builder as an unknown String
            // setting.
            Properties clone = (Properties) properties.clone();
            clone.remove("schema");
            super.loadValue(log, clone);
        }
    }

    /**
     * This and each following subclass fixes T to one Java type and returns the matching built-in
     * Pulsar schema, so their configuration needs only clientProvisionName and producer settings.
     */
    public static class Bytes extends ProducerProvision<byte[]> {
        @Override
        public Schema<byte[]> schema() {
            return Schema.BYTES;
        }
    }
    public static class ByteBuffer extends ProducerProvision<java.nio.ByteBuffer> {
        @Override
        public Schema<java.nio.ByteBuffer> schema() {
            return Schema.BYTEBUFFER;
        }
    }
    public static class String extends ProducerProvision<java.lang.String> {
        @Override
        public Schema<java.lang.String> schema() {
            return Schema.STRING;
        }
    }
    public static class Int8 extends ProducerProvision<java.lang.Byte> {
        @Override
        public Schema<java.lang.Byte> schema() {
            return Schema.INT8;
        }
    }
    public static class Int16 extends ProducerProvision<java.lang.Short> {
        @Override
        public Schema<java.lang.Short> schema() {
            return Schema.INT16;
        }
    }
    public static class Int32 extends ProducerProvision<java.lang.Integer> {
        @Override
        public Schema<java.lang.Integer> schema() {
            return Schema.INT32;
        }
    }
    public static class Int64 extends ProducerProvision<java.lang.Long> {
        @Override
        public Schema<java.lang.Long> schema() {
            return Schema.INT64;
        }
    }
    public static class Bool extends ProducerProvision<java.lang.Boolean> {
        @Override
        public Schema<java.lang.Boolean> schema() {
            return Schema.BOOL;
        }
    }
    public static class Float extends ProducerProvision<java.lang.Float> {
        @Override
        public Schema<java.lang.Float> schema() {
            return Schema.FLOAT;
        }
    }
    public static class Double extends ProducerProvision<java.lang.Double> {
        @Override
        public Schema<java.lang.Double> schema() {
            return Schema.DOUBLE;
        }
    }
    public static class Date extends ProducerProvision<java.util.Date> {
        @Override
        public Schema<java.util.Date> schema() {
            return Schema.DATE;
        }
    }
    public static class Time extends ProducerProvision<java.sql.Time> {
        @Override
        public Schema<java.sql.Time> schema() {
            return Schema.TIME;
        }
    }
    public static class Timestamp extends ProducerProvision<java.sql.Timestamp> {
        @Override
        public Schema<java.sql.Timestamp> schema() {
            return Schema.TIMESTAMP;
        }
    }
    public static class Instant extends ProducerProvision<java.time.Instant> {
        @Override
        public Schema<java.time.Instant> schema() {
            return Schema.INSTANT;
        }
    }
}
