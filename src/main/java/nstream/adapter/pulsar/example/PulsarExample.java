package nstream.adapter.pulsar.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import nstream.adapter.common.provision.PropertiesProvision;
import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.common.schedule.DeferrableException;
import nstream.adapter.pulsar.ClientProvision;
import nstream.adapter.pulsar.ProducerProvision;
import nstream.adapter.pulsar.PulsarIngestingPatch;
import nstream.adapter.pulsar.PulsarPublishingPatch;

import org.apache.pulsar.client.api.Producer;

import swim.api.agent.AgentHost;
import swim.recon.Recon;
import swim.structure.Text;
import swim.structure.Value;

/**
 * Does the host's part, on the host stand-in: loads the provisions, opens an agent that publishes
 * each line of standard input to the topic and one that ingests the topic, whose JSON messages
 * are relayed as commands (the host prints them). Settings, as {@code key=value} arguments or
 * system properties: serviceUrl (default pulsar://127.0.0.1:6650) and topic.
 */
public final class PulsarExample {

  private PulsarExample() {
  }

  /** Publishes the text of each structure; publish is opened to the example's input loop. */
  public static class TextPublisher extends PulsarPublishingPatch<String> {
    @Override
    protected String assemblePublishable(Value state) {
      return state.stringValue();
    }

    @Override
    public void publish(Value structure) throws DeferrableException {
      super.publish(structure);
    }
  }

  private static Properties properties(String... keysAndValues) {
    final Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  public static void main(String[] args) throws Exception {
    final Properties settings = new Properties(System.getProperties());
    for (String arg : args) {
      settings.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
    }
    final String topic = settings.getProperty("topic", "persistent://public/default/example");
    ProvisionLoader.loadProvision("client", ClientProvision.class.getName(),
        properties("serviceUrl", settings.getProperty("serviceUrl", "pulsar://127.0.0.1:6650")));
    ProvisionLoader.loadProvision("consumer", PropertiesProvision.class.getName(),
        properties("topicNames", topic, "subscriptionName", "example"));
    final Producer<?> producer = (Producer<?>) ProvisionLoader.loadProvision("producer",
        ProducerProvision.String.class.getName(),
        properties("clientProvisionName", "client", "topicName", topic)).value();

    final AgentHost host = new AgentHost();
    final Value conf = Recon.parse("@pulsarIngressSettings{clientProvisionName:client,"
        + "consumerPropertiesProvisionName:consumer,schemaType:string,contentTypeOverride:json,"
        + "relaySchema:@command{nodeUri:\"/example\",laneUri:latest,value:\"$value\"}}");
    final PulsarIngestingPatch<?> ingesting = host.open(PulsarIngestingPatch.class, "/ingest",
        Map.of("pulsarIngressConf", conf));
    final TextPublisher publishing = host.open(TextPublisher.class, "/publish", Map.of());

    System.out.println("Type JSON lines to publish to " + topic + "; end input to stop.");
    final BufferedReader input = new BufferedReader(
        new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      publishing.publish(Text.from(line));
    }
    // Gives the last lines time to come back through the topic before reception stops.
    producer.flush();
    Thread.sleep(2000);
    host.stop(publishing);
    host.stop(ingesting);
    ProvisionLoader.unloadAll();
  }

}
