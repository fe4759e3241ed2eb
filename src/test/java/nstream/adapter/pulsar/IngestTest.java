/*
 * Exercises the Pulsar ingesting agent against a live broker. Most tests load a consumer
 * properties provision for a fresh topic, open an agent on a RecordingHost with a
 * pulsarIngressConf, and send messages through a plain producer on the shared client. They then
 * read relayed commands from the host's queue and ack, nack and failure events from the agent's
 * own queue. The provision named "client" is loaded once for the whole class, and unloadAll runs
 * only after all tests. The remaining tests call adapter helpers directly: settings evaluation,
 * schema lookup, Avro structure molding and JetValidation.
 */
package nstream.adapter.pulsar;

import static nstream.adapter.pulsar.PulsarTesting.SERVICE_URL;
import static nstream.adapter.pulsar.PulsarTesting.properties;
import static nstream.adapter.pulsar.PulsarTesting.reading;
import static nstream.adapter.pulsar.PulsarTesting.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nstream.adapter.common.LabeledLog;
import nstream.adapter.common.ext.PulsarIngressSettings;
import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.provision.PropertiesProvision;
import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.common.schedule.DeferrableException;
import nstream.adapter.pulsar.PulsarTesting.Reading;
import nstream.adapter.pulsar.PulsarTesting.RecordingHost;

import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import swim.recon.Recon;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.Log;

class IngestTest {

  /**
   * Used only as the log argument to evaluateIngressSettings.
   */
  private static final Log LOG = new LabeledLog("IngestTest");

  /**
   * Shared by every test; the producer() helper builds test producers on it. The confs reach the
   * same client through clientProvisionName "client".
   */
  private static PulsarClient client;

  /**
   * JUnit makes a new instance for each test method by default, so each test starts with an empty
   * commands queue.
   */
  private final RecordingHost host = new RecordingHost();

  @BeforeAll
  static void loadClient() throws Exception {
    // The name "client" must match the clientProvisionName in every conf below, or the agents
    // cannot find their client.
    client = (PulsarClient) ProvisionLoader.loadProvision("client",
        ClientProvision.class.getName(), properties("serviceUrl", SERVICE_URL)).value();
  }

  @AfterAll
  static void unload() {
    ProvisionLoader.unloadAll();
  }

  /** Keeps what happens to each message: ack, nack, a failed ingest, a failure of the agent. */
  public static class RecordingPatch<V> extends PulsarIngestingPatch<V> {

    /**
     * Events are added in the order the overrides run, and tests poll them with a 30 second
     * timeout. For example, a bad message yields "nack {bad" followed by "failed {bad".
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override
    protected void ingest(Message<V> message) throws DeferrableException {
      // The failure is recorded and then rethrown, so the base class still decides whether to
      // nack, skip or stop. The test below sees the nack event before the failure event, so the
      // nack happens inside super.ingest.
      try {
        super.ingest(message);
      } catch (DeferrableException | RuntimeException e) {
        events.add("failed " + new String(message.getData(), StandardCharsets.UTF_8));
        throw e;
      }
    }

    @Override
    protected void acknowledge(Message<V> message) {
      // The base ack runs first, so the event appears only after it has returned.
      super.acknowledge(message);
      events.add("ack " + new String(message.getData(), StandardCharsets.UTF_8));
    }

    @Override
    protected void negativeAcknowledge(Message<V> message) {
      super.negativeAcknowledge(message);
      events.add("nack " + new String(message.getData(), StandardCharsets.UTF_8));
    }

    @Override
    public void didFail(Throwable error) {
      super.didFail(error);
      // The failing test checks the prefix and suffix of this message.
      events.add("didFail " + error.getMessage());
    }

  }

  /** Its relay fails in a way that is not deferrable. */
  public static class FatalPatch<V> extends RecordingPatch<V> {
    @Override
    protected void ingestStructure(Value messageStructure) {
      // This is a RuntimeException, not a DeferrableException; the test expects it to end in
      // didFail and a stopped consumer.
      throw new IllegalStateException("relay broke");
    }
  }

  /**
   * Loads the consumer properties of topic (and more), then opens the agent with a
   * pulsarIngressConf of the given slots.
   */
  private <A extends RecordingPatch<?>> A open(Class<A> type, String topic, String slots,
                                               String... moreProperties) throws Exception {
    // Extra properties go in first, so topicNames and subscriptionName overwrite any of the same
    // keys. The provision is named after the topic itself, and the topic is quoted in the Recon
    // conf because it contains ':' and '/'.
    final Properties consumer = properties(moreProperties);
    consumer.setProperty("topicNames", topic);
    consumer.setProperty("subscriptionName", "ingest");
    ProvisionLoader.loadProvision(topic, PropertiesProvision.class.getName(), consumer);
    final Value conf = Recon.parse("@pulsarIngressSettings{clientProvisionName:client,"
        + "consumerPropertiesProvisionName:\"" + topic + "\"," + slots + "}");
    // Every agent here opens at "/ingest", which is why the fatal failure message starts with
    // "/ingest:".
    return host.open(type, "/ingest", Map.of("pulsarIngressConf", conf));
  }

  private static <T> Producer<T> producer(Schema<T> schema, String topic) throws Exception {
    // Callers close the producer with try-with-resources, which waits for the sends to finish.
    return client.newProducer(schema).topic(topic).create();
  }

  private String nextCommand() throws InterruptedException {
    // Returns null after 30 seconds of silence, so a missing command fails the assertEquals
    // instead of hanging the test.
    return host.commands.poll(30, TimeUnit.SECONDS);
  }

  @Test
  void relaysEachJsonMessageToACommand() throws Exception {
    final String topic = topic();
    // $key fills the node URI from the message key, and $value fills the body. With the json
    // override the text is parsed: key "a" with {"temp":20,"ok":true} gives "/sensor/a latest
    // {temp:20,ok:true}".
    final RecordingPatch<?> agent = open(RecordingPatch.class, topic, "schemaType:string,"
        + "contentTypeOverride:json,"
        + "relaySchema:@command{nodeUri:\"/sensor/$key\",laneUri:latest,value:\"$value\"}");
    try (Producer<String> producer = producer(Schema.STRING, topic)) {
      producer.newMessage().key("a").value("{\"temp\":20,\"ok\":true}").send();
      producer.newMessage().key("b").value("{\"temp\":[21.5,null]}").send();
    }
    assertEquals("/sensor/a latest {temp:20,ok:true}", nextCommand());
    // The JSON null array element shows up as an empty slot, so [21.5,null] becomes {21.5,}.
    assertEquals("/sensor/b latest {temp:{21.5,}}", nextCommand());
    assertEquals("ack {\"temp\":20,\"ok\":true}", agent.events.poll(30, TimeUnit.SECONDS));
    assertEquals("ack {\"temp\":[21.5,null]}", agent.events.poll(30, TimeUnit.SECONDS));
    host.stop(agent);
    // Stopping the agent clears its pulsarConsumer field.
    assertNull(agent.pulsarConsumer);
  }

  @Test
  void confNamingAPropertiesProvisionRelaysPlainValues() throws Exception {
    final String topic = topic();
    // Here the conf is a Text naming a properties provision, so every setting is a string:
    // schemaType in upper case, and relaySchema as Recon text holding two commands. Without
    // contentTypeOverride, the value is relayed as plain text, so "not json" is not parsed.
    ProvisionLoader.loadProvision("plainSettings", PropertiesProvision.class.getName(),
        properties("clientProvisionName", "client", "consumerPropertiesProvisionName", topic,
            "schemaType", "STRING", "relaySchema", "{@command{nodeUri:\"/plain/$value\","
                + "laneUri:text,value:\"$value\"},@command{nodeUri:\"/keys\",laneUri:key,"
                + "value:\"$key\"}}"));
    ProvisionLoader.loadProvision(topic, PropertiesProvision.class.getName(),
        properties("topicNames", topic, "subscriptionName", "plain"));
    final RecordingPatch<?> agent = host.open(RecordingPatch.class, "/ingest",
        Map.of("pulsarIngressConf", Text.from("plainSettings")));
    try (Producer<String> producer = producer(Schema.STRING, topic)) {
      producer.send("not json");
    }
    // The raw string is substituted into the node URI, while the body is the quoted Text.
    assertEquals("/plain/not json text \"not json\"", nextCommand());
    // The message was sent without a key, so the $key body prints as nothing after "key ".
    assertEquals("/keys key ", nextCommand());
    host.stop(agent);
  }

  @Test
  void missingOrUnusableConfIsAnIllegalArgument() {
    // The four confs are: nothing, a name with no loaded provision, a record with the wrong tag,
    // and a number. Each must be rejected with IllegalArgumentException, and conf.toString() names
    // the failing case.
    for (Value conf : new Value[] {Value.extant(), Text.from("noSuchProvision"),
        Recon.parse("@otherSettings{schemaType:string}"), Value.fromObject(7)}) {
      assertThrows(IllegalArgumentException.class,
          () -> PulsarAdapterUtils.evaluateIngressSettings(LOG, conf), conf.toString());
    }
  }

  @Test
  void failedMessagesAreNackedSkippedOrStopTheConsumer() throws Exception {
    final String jsonTopic = topic();
    // Three agents on separate topics cover three failure paths: bad JSON, a relay command with no
    // nodeUri, and a relay that throws.
    final RecordingPatch<?> json = open(RecordingPatch.class, jsonTopic,
        "schemaType:string,contentTypeOverride:json,"
            + "relaySchema:@command{nodeUri:\"/n\",laneUri:l,value:\"$value\"}");
    final String relayTopic = topic();
    final RecordingPatch<?> relay = open(RecordingPatch.class, relayTopic,
        "schemaType:string,relaySchema:@command{laneUri:l,value:\"$value\"}");
    final String fatalTopic = topic();
    final RecordingPatch<?> fatal = open(FatalPatch.class, fatalTopic, "schemaType:string,"
        + "relaySchema:@command{nodeUri:\"/n\",laneUri:l,value:\"$value\"}");
    try (Producer<String> jsonProducer = producer(Schema.STRING, jsonTopic);
         Producer<String> relayProducer = producer(Schema.STRING, relayTopic);
         Producer<String> fatalProducer = producer(Schema.STRING, fatalTopic)) {
      jsonProducer.send("{bad");
      jsonProducer.send("[1]");
      relayProducer.send("lost");
      fatalProducer.send("fatal");
    }
    // "{bad" fails JSON parsing. It is nacked, and then the failure propagates, yet the agent
    // keeps consuming: the next message "[1]" is acked.
    assertEquals("nack {bad", json.events.poll(30, TimeUnit.SECONDS));
    assertEquals("failed {bad", json.events.poll(30, TimeUnit.SECONDS));
    assertEquals("ack [1]", json.events.poll(30, TimeUnit.SECONDS));
    // The first event for the relay without a nodeUri is the failure, with no nack before it, so
    // the message is skipped.
    assertEquals("failed lost", relay.events.poll(30, TimeUnit.SECONDS));
    assertEquals("failed fatal", fatal.events.poll(30, TimeUnit.SECONDS));
    // The fatal agent reports through didFail, naming the message ID and saying that it is
    // stopping its consumer.
    final String failure = fatal.events.poll(30, TimeUnit.SECONDS);
    assertTrue(failure.startsWith("didFail /ingest: message with ID="), failure);
    assertTrue(failure.endsWith("stopping consumer"), failure);
    // Joins an empty task submitted to the agent's async stage. The assertion that follows relies
    // on that stage running this task after the cancel that was queued earlier.
    CompletableFuture.runAsync(() -> { }, fatal.asyncStage()).join(); // cancel has run
    assertNull(fatal.pulsarConsumer);
    // The JSON array [1] becomes the Recon record {1}. This is the only command from all three
    // topics.
    assertEquals("/n l {1}", nextCommand());
    host.stop(json);
    host.stop(relay);
    // The non-blocking poll returns null, which shows that "{bad", "lost" and "fatal" produced no
    // command.
    assertNull(host.commands.poll());
  }

  @Test
  void schemaForNameTakesListedNamesInAnyCase() {
    // Names are matched against a fixed list in any case: "String" gives STRING, "INTEGER" gives
    // INT32, "Auto" gives a schema, and "int" is not in the list, so it throws
    // NoSuchElementException.
    assertSame(Schema.STRING, PulsarAdapterUtils.schemaForName("String"));
    assertSame(Schema.INT32, PulsarAdapterUtils.schemaForName("INTEGER"));
    assertNotNull(PulsarAdapterUtils.schemaForName("Auto"));
    assertThrows(NoSuchElementException.class, () -> PulsarAdapterUtils.schemaForName("int"));
  }

  /** The fields in the order of the schema, which Pulsar's reflection sorts by name. */
  private static final String READING_STRUCTURE = "{counts:{a:3},history:{1,2},level:HIGH,"
      + "location:{name:roof},raw:%AQI=,sensor:s1,temperature:21.5}";

  @Test
  void autoSchemaRelaysAvroRecordsAsStructures() throws Exception {
    final String topic = topic();
    // With the auto schema, the agent decodes the Avro record from the topic's schema. The
    // expected structure shows the enum as text, the nested record, the list, the map, and the
    // bytes as Recon data.
    final RecordingPatch<?> agent = open(RecordingPatch.class, topic, "schemaType:auto,"
        + "relaySchema:@command{nodeUri:\"/reading\",laneUri:latest,value:\"$value\"}");
    try (Producer<Reading> producer = producer(Schema.AVRO(Reading.class), topic)) {
      producer.send(reading());
    }
    assertEquals("/reading latest " + READING_STRUCTURE, nextCommand());
    host.stop(agent);
  }

  @Test
  void avroContentIsDecodedWithTheSchemaOfTheConsumerProperties() throws Exception {
    final String topic = topic();
    final Schema<Reading> schema = Schema.AVRO(Reading.class);
    // The agent consumes raw bytes, so the Avro schema definition has to come from the consumer
    // property "value.avro.schema". The producer sends the encoded bytes through Schema.BYTES, and
    // the same structure is expected as with the auto schema.
    final RecordingPatch<?> agent = open(RecordingPatch.class, topic, "schemaType:bytearray,"
        + "contentTypeOverride:\"avro/binary\","
        + "relaySchema:@command{nodeUri:\"/reading\",laneUri:latest,value:\"$value\"}",
        "value.avro.schema", schema.getSchemaInfo().getSchemaDefinition());
    try (Producer<byte[]> producer = producer(Schema.BYTES, topic)) {
      producer.send(schema.encode(reading()));
    }
    assertEquals("/reading latest " + READING_STRUCTURE, nextCommand());
    host.stop(agent);
  }

  @Test
  void javaArraysAreMoldedOnlyWithABuiltinForm() throws Exception {
    // A primitive int array molds to {1,2}, but an Object array holding a String has no built-in
    // form and throws AssemblyException.
    assertEquals("{1,2}",
        AvroGenericRecordAssembler.genericObjectStructure(new int[] {1, 2}).toString());
    assertThrows(AssemblyException.class,
        () -> AvroGenericRecordAssembler.genericObjectStructure(new Object[] {"x"}));
  }

  @Test
  void jetValidationNegotiatesTheValueMolder() {
    final List<String> warnings = new ArrayList<>();
    // Collects warn messages so each case can count the warnings it causes.
    final Log log = new LabeledLog("JetValidation") {
      @Override
      public void warn(Object message) {
        warnings.add(message.toString());
      }
    };
    // These are the molders validation is expected to choose, written as Recon text for
    // comparison.
    final String gra = "@valueAssembler(\"nstream.adapter.pulsar.GenericRecordAssembler\")";
    final String saa = "@valueAssembler(\"nstream.adapter.avro.SwimAvroAssembler\"){schema:S}";
    // Stands for a user-given molder; its toString is the expected result whenever the molder is
    // kept.
    final Value other = Recon.parse("@valueAssembler(\"x.Y\")");
    // Worked rows: "auto-consume" with a user molder is overridden to GenericRecordAssembler with
    // one warning. bytearray with avro/binary and either schema key gets
    // SwimAvroAssembler{schema:S}. With no schema property the molder is null and one warning is
    // logged. A user molder is kept with one warning. string with json gets no molder and no
    // warning.
    final String[][] cases = {
        // schemaType, contentTypeOverride, valueMolder, avro schema property, result, warns
        {"AUTO", null, null, null, gra, "0"},
        {"auto-consume", "avro", "x.Y", "valueAvroSchema", gra, "1"},
        {"bytearray", "avro/binary", null, "valueAvroSchema", saa, "0"},
        {"bytearray", "avro/binary", null, "value.avro.schema", saa, "0"},
        {"bytearray", "avro/binary", null, null, "null", "1"},
        {"bytearray", "avro/binary", "x.Y", "valueAvroSchema", other.toString(), "1"},
        {"string", "json", null, "valueAvroSchema", "null", "0"}};
    for (String[] c : cases) {
      warnings.clear();
      final PulsarIngressSettings settings = JetValidation.validate(log,
          new PulsarIngressSettings("client", "consumer", c[0], c[1],
              c[2] == null ? null : other, Text.from("relay")),
          c[3] == null ? new Properties() : properties(c[3], "S"));
      // String.valueOf turns a null molder into "null", so it can match the expected column.
      assertEquals(c[4], String.valueOf(settings.valueMolder()), String.join(",", c));
      assertEquals(Integer.parseInt(c[5]), warnings.size(), String.join(",", c));
      // Validation changes only the molder; schemaType, override and relaySchema must come back
      // unchanged.
      assertEquals(c[0], settings.schemaType());
      assertEquals(c[1], settings.contentTypeOverride());
      assertEquals(Text.from("relay"), settings.relaySchema());
    }
  }

}
