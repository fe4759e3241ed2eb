/*
 * Loads each provision type through ProvisionLoader by class name and checks the value it yields:
 * clients, producers, typed consumer and producer conf maps, and Avro schemas. Producers are
 * checked end to end: a message sent on a fresh topic is read back by a consumer that subscribed
 * first. unloadAll runs after each test so names such as "client" can be reused, and the first
 * test checks that unloading closes the producer and both clients. Where both a plain and a
 * Pulsar-prefixed class exist, both go through the same checks.
 */
package nstream.adapter.pulsar;

import static nstream.adapter.pulsar.PulsarTesting.SERVICE_URL;
import static nstream.adapter.pulsar.PulsarTesting.properties;
import static nstream.adapter.pulsar.PulsarTesting.reading;
import static nstream.adapter.pulsar.PulsarTesting.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.pulsar.PulsarTesting.Reading;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProvisionTest {

  @AfterEach
  void unload() {
    ProvisionLoader.unloadAll();
  }

  private static <T> T load(String name, Class<?> type, Properties properties) throws Exception {
    // The unchecked cast takes the type the caller expects; a wrong type only fails at the
    // caller's assignment.
    @SuppressWarnings("unchecked")
    final T value = (T) ProvisionLoader.loadProvision(name, type.getName(), properties).value();
    return value;
  }

  /** A message sent by a producer provision on topic is read back by a plain consumer. */
  private static <T> T sendAndReceive(PulsarClient client, String producerName,
                                      Class<?> producerType, Schema<T> schema, T message,
                                      String... moreProperties) throws Exception {
    final String topic = topic();
    // Subscribing before the send matters because a new Pulsar subscription starts at the latest
    // position by default, so an earlier message would be missed.
    try (Consumer<T> consumer = client.newConsumer(schema).topic(topic)
        .subscriptionName("check").subscribe()) {
      final Properties properties = properties(moreProperties);
      properties.setProperty("clientProvisionName", "client");
      properties.setProperty("topicName", topic);
      // The producer always reaches its client through the provision named "client"; the client
      // argument is used only for the checking consumer.
      final Producer<T> producer = load(producerName, producerType, properties);
      producer.send(message);
      // receive returns null on timeout, so a lost message fails the test with a
      // NullPointerException.
      return consumer.receive(30, TimeUnit.SECONDS).getValue();
    }
  }

  @Test
  void clientProvisionsBuildClientsThatProducerProvisionsSendOn() throws Exception {
    final PulsarClient client = load("client", ClientProvision.class,
        properties("serviceUrl", SERVICE_URL, "operationTimeoutMs", "20000", "numIoThreads", "1"));
    assertEquals("hello", sendAndReceive(client, "string", ProducerProvision.String.class,
        Schema.STRING, "hello"));
    // Kept before unloading so its connection can be checked afterwards.
    final Producer<?> producer = (Producer<?>) ProvisionLoader.getProvision("string").value();
    final PulsarClient other = load("other", PulsarClientProvision.class,
        properties("serviceUrl", SERVICE_URL, "useTcpNoDelay", "true"));
    assertEquals(42, sendAndReceive(other, "int32", PulsarProducerProvision.Int32.class,
        Schema.INT32, 42));
    // Unloading must close the producer and both clients.
    ProvisionLoader.unloadAll();
    assertFalse(producer.isConnected());
    assertTrue(client.isClosed());
    assertTrue(other.isClosed());
  }

  @Test
  void malformedClientFieldsFailTheLoadWithoutShowingCredentials() {
    for (Class<?> type : new Class<?>[] {ClientProvision.class, PulsarClientProvision.class}) {
      // A non-numeric timeout must fail with a NumberFormatException, either thrown directly or as
      // the cause.
      final Throwable error = assertThrows(RuntimeException.class, () -> load("client", type,
          properties("serviceUrl", SERVICE_URL, "operationTimeoutMs", "abc")));
      final Throwable cause = error.getCause() == null ? error : error.getCause();
      assertTrue(cause instanceof NumberFormatException, type + ": " + error);
      final Throwable badUrl = assertThrows(RuntimeException.class, () -> load("client", type,
          properties("serviceUrl", "nowhere", "authParams", "token:secret")));
      assertFalse(badUrl.getMessage().contains("secret"), type + ": " + badUrl.getMessage());
      // A failed load leaves no provision under that name.
      assertThrows(NoSuchElementException.class, () -> ProvisionLoader.getProvision("client"));
    }
  }

  @Test
  void consumerConfProvisionsTypeTheirFields() throws Exception {
    for (Class<?> type : new Class<?>[] {ConsumerConfProvision.class,
        PulsarConsumerConfProvision.class}) {
      // Known keys are converted to their types: a comma list becomes a Set, a Pattern, an int, a
      // long, and "yes" becomes false. Unknown keys are guessed: "TRUE" becomes true, "42" becomes
      // 42L, and "4.2" stays text.
      final Map<String, Object> conf = load("consumerConf", type, properties(
          "topicNames", "a,b", "topicsPattern", "t-.*", "receiverQueueSize", "5",
          "ackTimeoutMillis", "100", "readCompacted", "yes", "guessedFlag", "TRUE",
          "guessedCount", "42", "guessedText", "4.2"));
      assertEquals(Set.of("a", "b"), conf.get("topicNames"));
      assertEquals("t-.*", ((Pattern) conf.get("topicsPattern")).pattern());
      assertEquals(5, conf.get("receiverQueueSize"));
      assertEquals(100L, conf.get("ackTimeoutMillis"));
      assertEquals(false, conf.get("readCompacted"));
      assertEquals(true, conf.get("guessedFlag"));
      assertEquals(42L, conf.get("guessedCount"));
      assertEquals("4.2", conf.get("guessedText"));
      // 3000000000 is above the int maximum of 2147483647, so receiverQueueSize cannot be parsed.
      assertThrows(NumberFormatException.class, () -> load("bad", type,
          properties("receiverQueueSize", "3000000000")));
    }
    // Both Avro schema keys are left out of the conf map, so only subscriptionName remains.
    final Map<String, Object> avro = load("avroConf", ConsumerConfProvision.class,
        properties("subscriptionName", "s", "valueAvroSchema", "{}", "value.avro.schema", "{}"));
    assertEquals(Map.of("subscriptionName", "s"), avro);
  }

  @Test
  void producerConfProvisionKeepsClientProvisionNameOut() throws Exception {
    // clientProvisionName is dropped from the map, while the rest are typed: "10" becomes 10L,
    // "false" becomes false, and the unknown "7" becomes 7L.
    final Map<String, Object> conf = load("producerConf", PulsarProducerConfProvision.class,
        properties("clientProvisionName", "client", "topicName", "t", "sendTimeoutMs", "10",
            "batchingEnabled", "false", "guessedCount", "7"));
    assertEquals(Map.of("topicName", "t", "sendTimeoutMs", 10L, "batchingEnabled", false,
        "guessedCount", 7L), conf);
    assertThrows(NumberFormatException.class, () -> load("bad", PulsarProducerConfProvision.class,
        properties("maxPendingMessages", "many")));
  }

  @Test
  void producerProvisionsNeedALoadedClientProvision() throws Exception {
    load("client", ClientProvision.class, properties("serviceUrl", SERVICE_URL));
    for (Class<?> type : new Class<?>[] {ProducerProvision.Bytes.class,
        PulsarProducerProvision.Bytes.class}) {
      // Without a clientProvisionName the load throws IllegalArgumentException; an unknown client
      // name must appear in the error message.
      assertThrows(IllegalArgumentException.class,
          () -> load("producer", type, properties("topicName", topic())));
      final Throwable missing = assertThrows(RuntimeException.class, () -> load("producer", type,
          properties("topicName", topic(), "clientProvisionName", "nowhere")));
      assertTrue(missing.getMessage().contains("nowhere"), missing.getMessage());
    }
    // Neither failed load left a provision named "producer".
    assertThrows(NoSuchElementException.class, () -> ProvisionLoader.getProvision("producer"));
  }

  @Test
  void avroSchemaProvisionGivesProvisionedProducersTheirSchema() throws Exception {
    final PulsarClient client = load("client", ClientProvision.class,
        properties("serviceUrl", SERVICE_URL));
    // The schema provision builds its schema from the class named by the "class" property.
    final Schema<Reading> schema = load("readingSchema", AvroSchemaProvision.class,
        properties("class", Reading.class.getName()));
    final Reading reading = reading();
    for (Class<?> type : new Class<?>[] {ProducerProvision.Provisioned.class,
        PulsarProducerProvision.Provisioned.class}) {
      // Provisioned producers take their schema from the provision named by "schema". Each loop
      // pass loads the producer under its class name, so the two names differ.
      final Reading received = sendAndReceive(client, type.getName(), type,
          Schema.AVRO(Reading.class), reading, "schema", "readingSchema");
      assertEquals("s1", received.sensor);
      // Map values come back as Long, matching the Map<String, Long> field of Reading.
      assertEquals(Map.of("a", 3L), received.counts);
    }
    // Getting the provision again returns the same schema instance.
    assertSame(schema, ProvisionLoader.getProvision("readingSchema").value());
    // A missing class property is an illegal argument; an unknown class fails the load.
    assertThrows(IllegalArgumentException.class,
        () -> load("noClass", AvroSchemaProvision.class, new Properties()));
    assertThrows(RuntimeException.class,
        () -> load("badClass", AvroSchemaProvision.class, properties("class", "no.such.Type")));
  }

}
