/*
 * Checks the publishing side on a plain AgentHost. TextPublisher sends the text of each structure
 * and records its traces and failures; a consumer subscribed before publishing reads back what
 * arrives. The "client" provision is loaded before each test and unloadAll runs after it, while
 * the topic is fresh for each test instance. The tests cover a patch that takes its producer from
 * the provision named "producer", the failures it reports, and OwnProducerAgent, which builds its
 * own producer once a client is assigned.
 */
package nstream.adapter.pulsar;

import static nstream.adapter.pulsar.PulsarTesting.SERVICE_URL;
import static nstream.adapter.pulsar.PulsarTesting.properties;
import static nstream.adapter.pulsar.PulsarTesting.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nstream.adapter.common.provision.ProvisionLoader;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import swim.api.agent.AgentHost;
import swim.recon.Recon;
import swim.structure.Text;
import swim.structure.Value;

class PublishTest {

  private final AgentHost host = new AgentHost();

  private PulsarClient client;

  /**
   * JUnit creates a new instance for each test, so every test publishes on its own topic.
   */
  private final String topic = topic();

  @BeforeEach
  void loadClient() throws Exception {
    client = (PulsarClient) ProvisionLoader.loadProvision("client",
        ClientProvision.class.getName(), properties("serviceUrl", SERVICE_URL)).value();
  }

  @AfterEach
  void unload() {
    ProvisionLoader.unloadAll();
  }

  /** A user's agent: publishes the text of each structure, keeps its traces and failures. */
  public static class TextPublisher extends PulsarPublishingPatch<String> {

    /**
     * Holds trace messages as given and failures as "didFail " followed by the error message.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override
    protected String assemblePublishable(Value state) {
      return state.stringValue();
    }

    @Override
    public void trace(Object message) {
      super.trace(message);
      events.add(message.toString());
    }

    @Override
    public void didFail(Throwable error) {
      super.didFail(error);
      events.add("didFail " + error.getMessage());
    }

  }

  /** An agent that builds its own producer. */
  public static class OwnProducerAgent extends PulsarPublishingAgent<String> {

    @Override
    protected Schema<String> pulsarSchema() {
      return Schema.STRING;
    }

    @Override
    protected void stagePublication() {
    }

  }

  private Consumer<String> consumer() throws Exception {
    // Subscribed before anything is published, so no message is missed.
    return client.newConsumer(Schema.STRING).topic(topic).subscriptionName("check").subscribe();
  }

  private String next(BlockingQueue<String> events) throws InterruptedException {
    return events.poll(30, TimeUnit.SECONDS);
  }

  @Test
  void publishesStructuresInOrderThroughTheProducerProvision() throws Exception {
    ProvisionLoader.loadProvision("producer", ProducerProvision.String.class.getName(),
        properties("clientProvisionName", "client", "topicName", topic));
    try (Consumer<String> consumer = consumer()) {
      final TextPublisher agent = host.open(TextPublisher.class, "/publisher", Map.of());
      agent.publish(Recon.parse("{a:1,b:\"x y\"}"));
      agent.publish(Text.from("second"));
      // The record arrives as its Recon text, and the two messages arrive in publish order.
      assertEquals("{a:1,b:\"x y\"}", consumer.receive(30, TimeUnit.SECONDS).getValue());
      assertEquals("second", consumer.receive(30, TimeUnit.SECONDS).getValue());
      // One success trace is expected for each published message.
      assertTrue(next(agent.events).contains("successfully published"));
      assertTrue(next(agent.events).contains("successfully published"));
      host.stop(agent);
    }
  }

  @Test
  void publishingFailuresAreReported() throws Exception {
    final TextPublisher unstaged = host.open(TextPublisher.class, "/unstaged", Map.of());
    // With no producer provision loaded, opening the agent reports a missing "producer" through
    // didFail instead of throwing.
    assertTrue(next(unstaged.events).startsWith("didFail No provision named producer"));
    // publish without a producer throws at once with the agent's node URI in the message.
    final Throwable early = assertThrows(RuntimeException.class,
        () -> unstaged.publish(Text.from("early")));
    assertEquals("/unstaged: can't publish before assigning producer", early.getMessage());

    final Producer<?> producer = (Producer<?>) ProvisionLoader.loadProvision("producer",
        PulsarProducerProvision.String.class.getName(),
        properties("clientProvisionName", "client", "topicName", topic)).value();
    final TextPublisher agent = host.open(TextPublisher.class, "/publisher", Map.of());
    // Calling stagePublication again on an agent that already has a producer is rejected.
    final Throwable second = assertThrows(RuntimeException.class, agent::stagePublication);
    assertEquals("/publisher: producer already assigned", second.getMessage());
    producer.close();
    // A send on the closed producer does not throw from publish; it is reported through didFail.
    agent.publish(Text.from("lost"));
    assertEquals("didFail /publisher: failed to produce message", next(agent.events));
    host.stop(unstaged);
    host.stop(agent);
  }

  @Test
  void agentBuildsItsOwnProducerOnItsStage() throws Exception {
    final OwnProducerAgent agent = host.open(OwnProducerAgent.class, "/own", Map.of());
    final Map<String, Object> conf = Map.of("topicName", topic);
    // assignProducer needs a client, so calling it before assignClient throws.
    assertThrows(RuntimeException.class, () -> agent.assignProducer(conf, () -> { }));
    agent.assignClient(client);
    final CompletableFuture<Thread> assigned = new CompletableFuture<>();
    try (Consumer<String> consumer = consumer()) {
      agent.assignProducer(conf, () -> assigned.complete(Thread.currentThread()));
      // The completion callback runs on a thread other than the test's.
      assertTrue(assigned.get(30, TimeUnit.SECONDS) != Thread.currentThread());
      agent.publish("own");
      assertEquals("own", consumer.receive(30, TimeUnit.SECONDS).getValue());
    }
    agent.pulsarProducer().close();
    host.stop(agent);
  }

}
