/*
 * Converts a Properties object into a map of typed values for the Pulsar producer builder's
 * loadConf. Known names are parsed to the type in a fixed table, and other names are guessed as
 * boolean, long or text, with a printed warning. Names in an ignore set are dropped. This matters
 * because PulsarProducerProvision passes its whole property set here, and that set includes the
 * clientProvisionName entry it uses to find the client.
 */
package nstream.adapter.pulsar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.pulsar.client.api.CompressionType;
import org.apache.pulsar.client.api.HashingScheme;
import org.apache.pulsar.client.api.MessageRoutingMode;
import org.apache.pulsar.client.api.ProducerCryptoFailureAction;

public final class PulsarProducerConfLoader {

    private PulsarProducerConfLoader() {
    }

    /*
    Each field can be of any class so casting by ProducerConfigurationData could fail.
     */
    private static final Map<String, Class<?>> KNOWN_FIELDS = Map.ofEntries(
            Map.entry("topicName", String.class),
            Map.entry("producerName", String.class),
            Map.entry("sendTimeoutMs", long.class),
            Map.entry("blockIfQueueFull", boolean.class),
            Map.entry("maxPendingMessages", int.class),
            Map.entry("maxPendingMessagesAcrossPartitions", int.class),
            Map.entry("messageRoutingMode", MessageRoutingMode.class),
            Map.entry("hashingScheme", HashingScheme.class),
            Map.entry("cryptoFailureAction", ProducerCryptoFailureAction.class),
            Map.entry("batchingMaxPublishDelayMicros", long.class),
            Map.entry("batchingMaxMessages", int.class),
            Map.entry("batchingEnabled", boolean.class),
            Map.entry("chunkingEnabled", boolean.class),
            Map.entry("compressionType", CompressionType.class),
            Map.entry("initialSubscriptionName", String.class)
    );

    /**
     * For example, {clientProvisionName=c, sendTimeoutMs=3000, batchingEnabled=false} gives
     * sendTimeoutMs as 3000L and batchingEnabled as false, and clientProvisionName is left out.
     * Null or empty input returns an empty map.
     */
    public static Map<String, Object> toLoadableConf(final Properties properties) {
        if (properties == null || properties.isEmpty()) return Collections.emptyMap();

        final Map<String, Object> result = new HashMap<>(properties.size());
        properties.forEach((k, v) -> {
            final var name = k.toString();
            final var value = v.toString();
            if (KNOWN_FIELDS.containsKey(name)) {
                updateMap(name, value, KNOWN_FIELDS.get(name), result);
            } else if (!IGNORE_FIELDS.contains(name)) {
                updateMap(name, value, result);
            }
        });

        return result.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(result);
    }

    /**
     * Declared below the method that reads it. Static initialization finishes before any call to
     * toLoadableConf, so this field is never null when read.
     */
    private static final Set<String> IGNORE_FIELDS = Set.of(
            "clientProvisionName");

    /**
     * An unknown name is tried as boolean, then as long, and otherwise kept as raw text. For
     * example, "abc" stays a String and "10" becomes 10L.
     */
    private static void updateMap(String name, String value, Map<String, Object> result) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            result.put(name, Boolean.parseBoolean(value));
            System.out.println("[WARN] PulsarConsumerConfLoader treated unknown property " + name + " as boolean");
        } else {
            try {
                result.put(name, Long.parseLong(value));
                System.out.println("[WARN] PulsarConsumerConfLoader treated unknown property " + name + " as long");
            } catch (Exception e) {
                result.put(name, value);
                System.out.println("[WARN] PulsarConsumerConfLoader treated unknown property " + name + " as String");
            }
        }
    }

    /**
     * Parses a known name to its table type. For example, maxPendingMessages=500 becomes Integer
     * 500 and sendTimeoutMs=0 becomes Long 0.
     */
    private static void updateMap(String name, String value, Class<?> knownClass, Map<String, Object> result) {
        if (knownClass == String.class) {
            result.put(name, value);
        } else if (knownClass == int.class) {
            result.put(name, Integer.parseInt(value));
        } else if (knownClass == long.class) {
            result.put(name, Long.parseLong(value));
        } else if (knownClass == boolean.class) {
            result.put(name, Boolean.parseBoolean(value));
        } else if (knownClass == ProducerCryptoFailureAction.class) {
            throw new UnsupportedOperationException("not yet implemented");
        } else {
            throw new UnsupportedOperationException("not yet implemented");
        }
    }
}
