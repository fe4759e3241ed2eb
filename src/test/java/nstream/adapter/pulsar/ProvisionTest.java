package nstream.adapter.pulsar;

import static nstream.adapter.pulsar.PulsarTesting.SERVICE_URL;
import static nstream.adapter.pulsar.PulsarTesting.properties;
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
    @SuppressWarnings("unchecked")
    final T value = (T) ProvisionLoader.loadProvision(name, type.getName(), properties).value();
    return value;
  }

  /** A message sent by a producer provision on topic is read back by a plain consumer. */
  private static <T> T sendAndReceive(PulsarClient client, String producerName,
                                      Class<?> producerType, Schema<T> schema, T message,
                                      String... moreProperties) throws Exception {
    final String topic = topic();
    try (Consumer<T> consumer = client.newConsumer(schema).topic(topic)
        .subscriptionName("check").subscribe()) {
      final Properties properties = properties(moreProperties);
      properties.setProperty("clientProvisionName", "client");
      properties.setProperty("topicName", topic);
      final Producer<T> producer = load(producerName, producerType, properties);
      producer.send(message);
      return consumer.receive(30, TimeUnit.SECONDS).getValue();
    }
  }

  @Test
  void clientProvisionSendsThroughProducerProvision() throws Exception {
    final PulsarClient client = load("client", ClientProvision.class,
        properties("serviceUrl", SERVICE_URL, "operationTimeoutMs", "20000"));
    assertEquals("hello", sendAndReceive(client, "producer", ProducerProvision.String.class,
        Schema.STRING, "hello"));
    assertEquals(42, sendAndReceive(client, "int32", PulsarProducerProvision.Int32.class,
        Schema.INT32, 42));
    ProvisionLoader.unloadAll();
    assertTrue(client.isClosed());
  }
}
