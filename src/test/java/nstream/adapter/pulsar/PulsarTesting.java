/*
 * Shared by the test classes: they build Properties from key/value pairs, take a new topic on each
 * call so tests never read one another's messages, send the record built by reading(), and open
 * ingesting agents on RecordingHost to observe their relayed commands.
 */
package nstream.adapter.pulsar;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import swim.api.agent.AgentHost;
import swim.structure.Value;

/**
 * Test helpers: the local broker's address (system property pulsar.serviceUrl), properties,
 * fresh topic names, and a host that keeps the commands its agents send.
 */
final class PulsarTesting {

  /**
   * Can be overridden with -Dpulsar.serviceUrl.
   */
  static final String SERVICE_URL = System.getProperty("pulsar.serviceUrl",
      "pulsar://127.0.0.1:6650");

  private PulsarTesting() {
  }

  static Properties properties(String... keysAndValues) {
    final Properties properties = new Properties();
    // Arguments must come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // at the last key.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  static String topic() {
    // A random UUID makes the topic name unique for each call.
    return "persistent://public/default/test-" + UUID.randomUUID();
  }

  /** An Avro record class, as a user's producer would send it. */
  public static class Reading {
    /**
     * The fields are public so Pulsar's Avro reflection can read and write them.
     */
    public String sensor;
    public double temperature;
    public Level level;
    public Location location;
    public List<Integer> history;
    public Map<String, Long> counts;
    public byte[] raw;
  }

  public enum Level { LOW, HIGH }

  public static class Location {
    public String name;
  }

  static Reading reading() {
    final Reading reading = new Reading();
    reading.sensor = "s1";
    reading.temperature = 21.5;
    reading.level = Level.HIGH;
    reading.location = new Location();
    reading.location.name = "roof";
    reading.history = List.of(1, 2);
    reading.counts = Map.of("a", 3L);
    reading.raw = new byte[] {1, 2};
    return reading;
  }

  static final class RecordingHost extends AgentHost {

    final BlockingQueue<String> commands = new LinkedBlockingQueue<>();

    @Override
    protected void command(String nodeUri, String laneUri, Value body) {
      // Records "node lane body" only after the base command has been sent.
      super.command(nodeUri, laneUri, body);
      commands.add(nodeUri + " " + laneUri + " " + body);
    }

  }

}
