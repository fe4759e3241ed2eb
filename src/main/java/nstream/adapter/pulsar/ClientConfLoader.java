/*
 * Converts a Properties set into the typed map that PulsarClient's builder accepts through
 * loadConf, and ClientProvision feeds the result to that builder. Each entry goes through one of
 * two updateMap overloads. Names in KNOWN_FIELDS are parsed to their declared type. Any other name
 * is guessed as boolean, then long, then String, with a warning logged.
 */
package nstream.adapter.pulsar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import swim.util.Log;

/**
 * Converts {@link Properties} to a Map capable of being loaded into a
 * {@link org.apache.pulsar.client.api.PulsarClient}, intended as the basis for {@link ClientProvision}.
 */
public final class ClientConfLoader {

    private ClientConfLoader() { }

    /**
     * Declared types decide parsing. A parse failure here, such as "abc" for numIoThreads, throws
     * NumberFormatException out of toLoadableConf.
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
     * Null or empty input yields an empty map; otherwise the returned map is unmodifiable. Keys
     * and values are read via toString, so non-String entries in the Properties are still handled.
     */
    public static Map<String, Object> toLoadableConf(Log log, Properties properties) {
        if (properties != null && !properties.isEmpty()) {
            final Map<String, Object> result = new HashMap<>(properties.size());
            properties.forEach((key, prop) -> {
                String name = key.toString();
                String value = prop.toString();
                if (KNOWN_FIELDS.containsKey(name)) {
                    updateMap(name, value, KNOWN_FIELDS.get(name), result);
                } else {
                    updateMap(log, name, value, result);
                }
            });
            return result.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(result);
        }
        return Collections.emptyMap();
    }

    /**
     * Boolean.parseBoolean accepts only "true" ignoring case, so "yes" becomes false.
     * Integer.parseInt rejects values beyond int range, so "3000000000" for connectionTimeoutMs
     * throws.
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
        }
    }

    /**
     * Order matters: "TRUE" becomes Boolean true and "42" becomes Long 42. Values such as "1.5" or
     * "abc" fail long parsing and stay Strings.
     */
    private static void updateMap(Log log, String name, String value, Map<String, Object> result) {
        // for properties not among our KNOWN_FIELDS (i.e. referencing unfamiliar values), we
        // fallback on a primitive interpretation-order, looking: boolean, long, String
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            result.put(name, Boolean.parseBoolean(value));
            log.warn("ClientConfLoader treated unknown property " + name + " as boolean");
        } else {
            try {
                result.put(name, Long.parseLong(value));
                log.warn("ClientConfLoader treated unknown property " + name + " as long");
            } catch (Exception e) {
                result.put(name, value);
                log.warn("ClientConfLoader treated unknown property " + name + " as String");
            }
        }
    }

}
