/*
 * Converts a Properties object into a map of typed values for the Pulsar client builder's
 * loadConf. Each entry's name is looked up in a fixed table of known client settings, and its text
 * is parsed to that setting's type. Any other name gets its type guessed from its text, and the
 * guess is reported as a warning through the passed Log. The result is read-only, and
 * PulsarClientProvision hands it straight to the builder.
 */
package nstream.adapter.pulsar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import swim.util.Log;

public final class PulsarClientConfLoader {

    private PulsarClientConfLoader() {
    }

    /*
    Converts Properties object into map consumable by client builder, i.e. loadConf
    Each field can be of any class so casting by PulsarClientBuilder could fail.
     */
    private static final Map<String, Class<?>> KNOWN_FIELDS = Map.ofEntries(
            Map.entry("serviceUrl", String.class),
            Map.entry("authPluginClassName", String.class),
            Map.entry("authParams", String.class),
            Map.entry("operationTimeoutMs", long.class),
            Map.entry("statsIntervalSeconds", long.class),
            Map.entry("numIoThreads", int.class),
            Map.entry("numListenerThreads", int.class),
            Map.entry("useTcpNoDelay", boolean.class),
            Map.entry("tlsTrustCertsFilePath", String.class),
            Map.entry("tlsAllowInsecureConnection", boolean.class),
            Map.entry("tlsHostnameVerificationEnable", boolean.class),
            Map.entry("concurrentLookupRequest", int.class),
            Map.entry("maxLookupRequest", int.class),
            Map.entry("maxNumberOfRejectedRequestPerConnection", int.class),
            Map.entry("keepAliveIntervalSeconds", int.class),
            Map.entry("connectionTimeoutMs", int.class),
            Map.entry("requestTimeoutMs", int.class),
            Map.entry("initialBackoffIntervalNanos", long.class),
            Map.entry("maxBackoffIntervalNanos", long.class)
    );

    /**
     * Null or empty input returns an empty map at once. For example, {numIoThreads=4, foo=true}
     * yields numIoThreads as Integer 4 and foo as Boolean true, with a warning for foo.
     * Non-numeric text for a known int or long setting throws NumberFormatException out of
     * forEach, so no map is returned.
     */
    public static Map<String, Object> toLoadableConf(final Log log, final Properties properties) {
        if (properties == null || properties.isEmpty()) return Collections.emptyMap();

        final Map<String, Object> result = new HashMap<>(properties.size());
        properties.forEach((k, v) -> {
            // Keys and values are converted with toString, so entries put into Properties as
            // non-String objects still convert.
            final var name = k.toString();
            final var value = v.toString();
            if (KNOWN_FIELDS.containsKey(name)) {
                updateMap(name, value, KNOWN_FIELDS.get(name), result);
            } else {
                updateMap(log, name, value, result);
            }
        });

        return result.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(result);
    }

    /**
     * A known name's text is parsed to its table type: "4" for an int setting becomes Integer 4.
     * For boolean settings, any text other than a case-insensitive "true" becomes false, so "yes"
     * gives false.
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
        }
    }

    /**
     * An unknown name is tried as boolean, then as long, and otherwise kept as raw text. For
     * example, "TRUE" gives true, "30000" gives 30000L, and "1.5" stays "1.5" because
     * Long.parseLong rejects it.
     */
    private static void updateMap(Log log, String name, String value, Map<String, Object> result) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            result.put(name, Boolean.parseBoolean(value));
            log.warn("PulsarClientConfLoader treated unknown property " + name + " as boolean");
        } else {
            try {
                result.put(name, Long.parseLong(value));
                log.warn("PulsarClientConfLoader treated unknown property " + name + " as long");
            } catch (Exception e) {
                result.put(name, value);
                log.warn("PulsarClientConfLoader treated unknown property " + name + " as String");
            }
        }
    }
}
