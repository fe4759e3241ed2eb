/*
 * Converts Properties into the typed map that Pulsar's ConsumerBuilder accepts through loadConf,
 * for use by ConsumerConfProvision. toLoadableConf routes each entry. Names in KNOWN_FIELDS are
 * parsed to their declared type, names in IGNORE_FIELDS are dropped, and anything else is guessed
 * as boolean, then long, then String, with a logged warning. Parse exceptions propagate out of
 * toLoadableConf, so one bad entry fails the whole conversion.
 */
package nstream.adapter.pulsar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

import org.apache.pulsar.client.api.ConsumerCryptoFailureAction;
import org.apache.pulsar.client.api.DeadLetterPolicy;
import org.apache.pulsar.client.api.RedeliveryBackoff;
import org.apache.pulsar.client.api.RegexSubscriptionMode;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.apache.pulsar.client.api.SubscriptionType;

import swim.util.Log;

/**
 * Converts {@link Properties} to a Map capable of being loaded into a
 * {@link org.apache.pulsar.client.api.ConsumerBuilder}.
 */
public final class ConsumerConfLoader {

    private ConsumerConfLoader() {}

    /**
     * Maps each recognized consumer setting to the Java type its text must be parsed into. For
     * example, int, long and boolean entries become boxed values, topicNames becomes a Set and
     * topicsPattern a compiled Pattern.
     */
    private static final Map<String, Class<?>> KNOWN_FIELDS = Map.ofEntries(
    Map.entry("topicNames", Set.class),
    Map.entry("topicsPattern", Pattern.class),

    Map.entry("subscriptionName", String.class),
    Map.entry("subscriptionType", SubscriptionType.class),
    Map.entry("receiverQueueSize", int.class),

    // absolutely not sure about this one.....
    Map.entry("acknowledgementsGroupTimeMicros", long.class),

    Map.entry("negativeAckRedeliveryDelayMicros", long.class),
    Map.entry("maxTotalReceiverQueueSizeAcrossPartitions", int.class),

    Map.entry("consumerName", String.class),
    Map.entry("ackTimeoutMillis", long.class),
    Map.entry("tickDurationMillis", long.class),

    Map.entry("priorityLevel", int.class),
    Map.entry("cryptoFailureAction", ConsumerCryptoFailureAction.class),
    Map.entry("properties", SortedMap.class),
    Map.entry("readCompacted", boolean.class),
    Map.entry("subscriptionInitialPosition", SubscriptionInitialPosition.class),

    Map.entry("patternAutoDiscoveryPeriod", int.class),
    Map.entry("regexSubscriptionMode", RegexSubscriptionMode.class),
    Map.entry("deadLetterPolicy", DeadLetterPolicy.class),
    Map.entry("autoUpdatePartitions", boolean.class),
    Map.entry("replicateSubscriptionState", boolean.class),
    Map.entry("negativeAckRedeliveryBackoff", RedeliveryBackoff.class),
    Map.entry("ackTimeoutRedeliveryBackoff", RedeliveryBackoff.class),
    Map.entry("autoAckOldestChunkedMessageOnQueueFull", boolean.class),
    Map.entry("expireTimeOfIncompleteChunkedMessageMillis", long.class)
    );


    /**
     * Fallback guessing: "false" becomes Boolean false and "-7" becomes Long -7. A value like
     * "my-sub" fails long parsing and is kept as a String. Numbers beyond long range also fail
     * Long.parseLong and so stay Strings.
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
     * For int fields such as receiverQueueSize, "1000" becomes Integer 1000, while "1e3" throws
     * NumberFormatException out to the caller.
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
        } else if (knownClass == Set.class) {
            // assumes comma delimiter
            if (value != null) {
                // An empty value adds no entry. Parts are trimmed, so "a, b" gives {"a", "b"}.
                // Set.of throws IllegalArgumentException on duplicates, so "a,a" fails.
                if (!value.isEmpty()) {
                    // String.split drops trailing empty parts, so "a,b," gives {"a", "b"}. A
                    // leading comma keeps one, so ",a" gives {"", "a"}.
                    result.put(name, Set.of(value.trim().split("\\s*,\\s*")));
                }
            }
        } else if (knownClass == Pattern.class) {
            // Compiled here, so a malformed regex fails with PatternSyntaxException during
            // conversion.
            result.put(name, Pattern.compile(value));
        } else if (knownClass == ConsumerCryptoFailureAction.class) {
            throw new UnsupportedOperationException("not yet implemented");
        } else if (knownClass == SortedMap.class) {
            throw new UnsupportedOperationException("not yet implemented");
        } else {
            throw new UnsupportedOperationException("not yet implemented");
        }
    }

    /**
     * Null or empty input yields an empty map. So does input whose every entry is ignored or
     * produces no value, such as an empty topicNames. Otherwise the result is unmodifiable.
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

    // properties read by JetValidation rather than by the consumer builder
    private static final Set<String> IGNORE_FIELDS = Set.of(
    "valueAvroSchema", "value.avro.schema"
    );
}
