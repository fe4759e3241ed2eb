/*
 * Builds a Pulsar Producer from properties. load finds an already loaded client provision named by
 * clientProvisionName through ProvisionLoader. It then creates a producer on that client with the
 * subclass's schema, using settings converted by PulsarProducerConfLoader. The nested subclasses
 * fix the schema to Pulsar's built-in schemas, while Provisioned reads it from another provision
 * named by the schema property. The client provision, and any schema provision, must be loaded
 * first, because their values are read during load. unload closes the producer.
 */
package nstream.adapter.pulsar;

import java.util.NoSuchElementException;
import java.util.Properties;

import nstream.adapter.common.provision.Provision;
import nstream.adapter.common.provision.ProvisionLoader;

import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;

public abstract class PulsarProducerProvision<T> implements Provision<Producer<T>> {

    private Producer<T> value;

    /**
     * Called during load to fix the producer's message type. Subclasses return a built-in Schema
     * constant or, for Provisioned, one looked up from another provision.
     */
    public abstract Schema<T> schema();

    @Override
    public Producer<T> value() {
        return value;
    }

    @Override
    public void load(final Properties properties) {
        if (value != null) {
            throw new IllegalStateException("PulsarProducerProvision already loaded");
        }

        // properties is used directly here, so load needs a non-null Properties object.
        final var clientProvisionName = properties.getProperty("clientProvisionName");
        if (clientProvisionName == null || clientProvisionName.isEmpty()) {
            throw new IllegalArgumentException("PulsarProducerProvision config must include nonempty clientProvisionName");
        }

        final PulsarClient client;
        try {
            // A NoSuchElementException or NullPointerException from the lookup becomes a
            // RuntimeException naming the provision that was asked for.
            client = (PulsarClient) ProvisionLoader.getProvision(clientProvisionName).value();
        } catch (NoSuchElementException | NullPointerException ex) {
            throw new RuntimeException("No PulsarClient provision found under " + clientProvisionName);
        }

        try {
            // The full property set goes to the conf loader, which drops clientProvisionName.
            // Every other entry, such as topicName, becomes a producer setting.
            value = client.newProducer(schema())
                    .loadConf(PulsarProducerConfLoader.toLoadableConf(properties))
                    .create();
        } catch (PulsarClientException e) {
            throw new RuntimeException("Failed to load PulsarProducer", e);
        }
    }

    @Override
    public void unload() {
        if (value != null) {
            try {
                value.close();
            } catch (PulsarClientException e) {
                throw new RuntimeException("Failed to unload PulsarProducer", e);
            }
            // The field is reset only after close succeeds, so a failed close can be retried by
            // calling unload again.
            value = null;
        }
    }

    /**
     * Takes its schema from another provision at load time, instead of fixing it in code.
     */
    public static class Provisioned<T> extends PulsarProducerProvision<T> {
        private Schema<T> schema;

        @Override
        public Schema<T> schema() {
            return schema;
        }

        @Override
        public void load(final Properties properties) {
            // retrieve schema
            final var schema = properties.getProperty("schema", "");
            // Because getProperty defaults to "", an absent schema property and an empty one are
            // both rejected.
            if (schema.isEmpty()) {
                throw new IllegalArgumentException("Missing argument schema");
            }
            // The schema must be assigned before super.load, because super.load calls schema()
            // when it builds the producer.
            this.schema = (Schema<T>) ProvisionLoader.getProvision(schema).value();

            // load only the producer properties
            final var clone = (Properties) properties.clone();
            // The schema entry is removed from a clone, so the conf loader doesn't forward it as
            // an unknown producer setting and the caller's Properties stays unchanged.
            clone.remove("schema");
            super.load(clone);
        }
    }

    /**
     * Each nested class binds T to the Java type of one Pulsar built-in schema. For example, Bytes
     * produces byte[] messages with Schema.BYTES.
     */
    public static class Bytes extends PulsarProducerProvision<byte[]> {
        @Override
        public Schema<byte[]> schema() {
            return Schema.BYTES;
        }
    }

    public static class ByteBuffer extends PulsarProducerProvision<java.nio.ByteBuffer> {
        @Override
        public Schema<java.nio.ByteBuffer> schema() {
            return Schema.BYTEBUFFER;
        }
    }

    /**
     * Inside PulsarProducerProvision, the nested names String, Float, Double, Date and others
     * shadow the JDK types. That is why the JDK types are written fully qualified here and why the
     * outer code uses var for getProperty results.
     */
    public static class String extends PulsarProducerProvision<java.lang.String> {
        @Override
        public Schema<java.lang.String> schema() {
            return Schema.STRING;
        }
    }

    public static class Int8 extends PulsarProducerProvision<Byte> {
        @Override
        public Schema<Byte> schema() {
            return Schema.INT8;
        }
    }

    public static class Int16 extends PulsarProducerProvision<Short> {
        @Override
        public Schema<Short> schema() {
            return Schema.INT16;
        }
    }

    public static class Int32 extends PulsarProducerProvision<Integer> {
        @Override
        public Schema<Integer> schema() {
            return Schema.INT32;
        }
    }

    public static class Int64 extends PulsarProducerProvision<Long> {
        @Override
        public Schema<Long> schema() {
            return Schema.INT64;
        }
    }

    public static class Bool extends PulsarProducerProvision<Boolean> {
        @Override
        public Schema<Boolean> schema() {
            return Schema.BOOL;
        }
    }

    public static class Float extends PulsarProducerProvision<java.lang.Float> {
        @Override
        public Schema<java.lang.Float> schema() {
            return Schema.FLOAT;
        }
    }

    public static class Double extends PulsarProducerProvision<java.lang.Double> {
        @Override
        public Schema<java.lang.Double> schema() {
            return Schema.DOUBLE;
        }
    }

    public static class Date extends PulsarProducerProvision<java.util.Date> {
        @Override
        public Schema<java.util.Date> schema() {
            return Schema.DATE;
        }
    }

    public static class Time extends PulsarProducerProvision<java.sql.Time> {
        @Override
        public Schema<java.sql.Time> schema() {
            return Schema.TIME;
        }
    }

    public static class Timestamp extends PulsarProducerProvision<java.sql.Timestamp> {
        @Override
        public Schema<java.sql.Timestamp> schema() {
            return Schema.TIMESTAMP;
        }
    }

    public static class Instant extends PulsarProducerProvision<java.time.Instant> {
        @Override
        public Schema<java.time.Instant> schema() {
            return Schema.INSTANT;
        }
    }
}
