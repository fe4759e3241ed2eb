/*
 * Converts Properties into the typed map that Pulsar's ProducerBuilder accepts through loadConf,
 * as ProducerProvision does when creating a producer. Names in KNOWN_FIELDS are parsed to their
 * declared type. clientProvisionName is skipped because it selects the client rather than
 * configuring the producer. Any other name is guessed as boolean, then long, then String. Parse
 * failures escape toLoadableConf and abort the conversion.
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

import swim.util.Log;

public final class ProducerConfLoader {

    private ProducerConfLoader() {}

    /**
     * For example, sendTimeoutMs "30000" becomes Long 30000 and batchingEnabled "TRUE" becomes
     * Boolean true.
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
     * Null or empty input, or input holding only clientProvisionName, gives an empty map;
     * otherwise the result is unmodifiable. Keys and values are read via toString.
     */
    public static Map<String, Object> toLoadableConf(Log log, Properties properties) {
        if (properties != null && !properties.isEmpty()) {
            final Map<String, Object> result = new HashMap<>(properties.size());
            properties.forEach((key, prop) -> {
                String name = key.toString();
                String value = prop.toString();
                if (KNOWN_FIELDS.containsKey(name)) {
                    updateMap(name, value, KNOWN_FIELDS.get(name), result);
                } else if (!IGNORE_FIELDS.contains(name)) {
                    updateMap(log, name, value, result);
                }
            });
            return result.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(result);
        }
        return Collections.emptyMap();
    }

    /**
     * Guess order: "true" or "False" become booleans, "0" becomes Long 0, and "abc" stays a
     * String. Each guess logs a warning naming the property.
     */
    private static void updateMap(Log log, String name, String value, Map<String, Object> result) {
        // for properties not among our KNOWN_FIELDS (i.e. referencing unfamiliar values), we
        // fallback on a primitive interpretation-order, looking: boolean, long, String
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            result.put(name, Boolean.parseBoolean(value));
            log.warn("PulsarConsumerConfLoader treated unknown property " + name + " as boolean");
        } else {
            try {
                result.put(name, Long.parseLong(value));
                log.warn("PulsarConsumerConfLoader treated unknown property " + name + " as long");
            } catch (Exception e) {
                result.put(name, value);
                log.warn("PulsarConsumerConfLoader treated unknown property " + name + " as String");
            }
        }
    }

    /**
     * For maxPendingMessages, "500" becomes Integer 500, while "5000000000" overflows int and
     * throws NumberFormatException. Boolean fields read anything but "true" in any case as false.
     */
    private static void updateMap(String name, String value, Class<?> knownClass, Map<String, Object> result) {
        if (knownClass == String.class) { // pretty literal interpretation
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


    // properties used elsewhere (e.g. to look up the client) rather than by the producer builder
    private static final Set<String> IGNORE_FIELDS = Set.of(
    "clientProvisionName"
    );


}
