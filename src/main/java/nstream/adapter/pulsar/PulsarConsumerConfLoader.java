/*
 * Converts a Properties object into a map of typed values for the Pulsar consumer builder's
 * loadConf. It uses the same scheme as the client loader: known names are parsed to the type in a
 * fixed table, and other names have their type guessed from their text. Warnings about guesses go
 * to standard output. Besides primitives and strings, a comma-separated topic list becomes a Set
 * and a topic regex becomes a compiled Pattern. PulsarConsumerConfProvision stores the returned
 * read-only map.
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

/*
Converts Properties object into map consumable by consumer builder, i.e. loadConf
*/
public final class PulsarConsumerConfLoader {

    private PulsarConsumerConfLoader() {
    }

    /*
    Each field can be of any class so casting by PulsarConsumerBuilder could fail.
     */
    private static final Map<String, Class<?>> KNOWN_FIELDS = Map.ofEntries(
            Map.entry("topicNames", Set.class),
            Map.entry("topicsPattern", Pattern.class),
            Map.entry("subscriptionName", String.class),
            Map.entry("subscriptionType", SubscriptionType.class),
            Map.entry("receiverQueueSize", int.class),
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
     * An unknown name is tried as boolean, then as long, and otherwise kept as text. For example,
     * "-5" becomes -5L and "earliest" stays a String. Each guess prints a line with a [WARN]
     * prefix naming the property.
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
     * Branches on the known type. For example, receiverQueueSize=1000 becomes Integer 1000 and
     * readCompacted=True becomes true.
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
        } else if (knownClass == Set.class) {
            // An empty topicNames value adds no entry for that name.
            if (value != null && value.length() > 0) {
                // Splits on commas and trims: "a, b" gives {"a", "b"}. Trailing empty
                // pieces are dropped by split, but a leading comma yields an "" element. Set.of
                // throws IllegalArgumentException on duplicates such as "a,a".
                result.put(name, Set.of(value.trim().split("\\s*,\\s*")));
            }
        } else if (knownClass == Pattern.class) {
            // Pattern.compile throws PatternSyntaxException on bad syntax, such as "topic-[", and
            // that fails the whole conversion.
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
     * Null or empty input gives an empty map. For example, {topicNames="a, b",
     * subscriptionName=sub} gives topicNames as Set {"a","b"} and subscriptionName as "sub". Any
     * exception from a parse escapes forEach, and no map is returned.
     */
    public static Map<String, Object> toLoadableConf(final Properties properties) {
        if (properties == null || properties.isEmpty()) return Collections.emptyMap();

        final Map<String, Object> result = new HashMap<>(properties.size());
        properties.forEach((k, v) -> {
            final var name = k.toString();
            final var value = v.toString();
            if (KNOWN_FIELDS.containsKey(name)) {
                updateMap(name, value, KNOWN_FIELDS.get(name), result);
            } else {
                updateMap(name, value, result);
            }
        });

        // The result is wrapped as unmodifiable, so holders of the map, such as the conf
        // provision, can't change it.
        return result.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(result);
    }
}
