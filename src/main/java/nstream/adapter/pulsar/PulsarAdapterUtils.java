/*
 * Reads agent configuration into Pulsar ingress settings, maps a schema name to a Pulsar Schema,
 * and reshapes each consumed message into a record with key and value slots. The ingesting agents
 * call evaluateIngressSettings when loading settings, schemaForName when building a consumer, and
 * assembleConsumerMessage for each message. SCHEMA_LOOKUP is a fixed, immutable table that every
 * call to schemaForName reads.
 */
package nstream.adapter.pulsar;

import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.ext.PulsarIngressSettings;
import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ContentAssembler;
import nstream.adapter.common.ingress.ValueAssembler;
import nstream.adapter.common.provision.ProvisionLoader;

import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.Schema;

import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.Log;

public final class PulsarAdapterUtils {

  /**
   * Utilize {@link AdapterUtils#settingsFromConf} to populate settings, then translate them
   * against the consumer properties provision they name.
   */
  public static PulsarIngressSettings evaluateIngressSettings(Log log, Value conf) {
    PulsarIngressSettings evaluated = AdapterUtils.settingsFromConf(log, "PulsarIngressSettings",
        "pulsarIngressSettings", conf,
        properties -> PulsarIngressSettings.moldFromProperties(log, properties),
        PulsarIngressSettings.form()::cast);
    // A null result means the conf yielded no settings, so this fails at once and puts the
    // offending conf in the message instead of passing null on.
    if (evaluated == null) {
      throw new IllegalArgumentException("Failed to generate PulsarIngressSettings from conf "
          + conf);
    } else {
      // The settings name a consumer-properties provision, and its value is cast to Properties
      // here, so a provision holding any other type fails with ClassCastException.
      return JetValidation.validate(log, evaluated,
          (Properties) ProvisionLoader.getProvision(evaluated.consumerPropertiesProvisionName())
          .value());
    }
  }

  /**
   * Lookup ignores case because the name is lowercased with Locale.ROOT, so "String" and "STRING"
   * both give Schema.STRING whatever the default locale. An unknown name throws a message-less
   * NoSuchElementException, and a null name throws NullPointerException from toLowerCase.
   */
  public static <V> Schema<V> schemaForName(String name) {
    // Unchecked cast: the caller's V is not checked against the schema's real type, so a mismatch
    // only shows up later when values are used.
    @SuppressWarnings("unchecked")
    Schema<V> result = (Schema<V>) SCHEMA_LOOKUP.get(name.toLowerCase(Locale.ROOT));
    if (result == null) {
      throw new NoSuchElementException();
    } else {
      return result;
    }
  }

  private static <V> Value assembleComponent(V component, ValueAssembler<V> assembler)
      throws AssemblyException {
    // ContentAssembler instances are handed to AdapterUtils.assembleContent rather than having
    // their own assemble called; every other assembler is called directly.
    if (assembler instanceof ContentAssembler) {
      return AdapterUtils.assembleContent(component, (ContentAssembler)assembler);
    } else {
      return assembler.assemble(component);
    }
  }

  /**
   * Structures a consumed message as a record with {@code key} and {@code value} slots.
   */
  public static <V> Value assembleConsumerMessage(Message<V> msg,
      ValueAssembler<V> valueAssembler, String valueContentType) throws AssemblyException {
    // A keyless message gets Extant in the key slot, so the record always has both slots; with a
    // null assembler the value is assembled by content type instead.
    return Record.create(2)
        .slot("key", msg.hasKey() ? Text.from(msg.getKey()) : Value.extant())
        .slot("value",
            valueAssembler == null
                ? AdapterUtils.assembleContent(msg.getValue(), valueContentType)
                : assembleComponent(msg.getValue(), valueAssembler));
  }

  /**
   * Both "auto" and "avro" give AUTO_CONSUME. Keys must be lowercase to be reachable, and
   * Map.ofEntries rejects duplicate keys when the class initializes.
   */
  private static final Map<String, Schema<?>> SCHEMA_LOOKUP = Map.ofEntries(
      Map.entry("auto", Schema.AUTO_CONSUME()),
      Map.entry("avro", Schema.AUTO_CONSUME()),
      Map.entry("bytearray", Schema.BYTES),
      Map.entry("bytebuffer", Schema.BYTEBUFFER),
      Map.entry("double", Schema.DOUBLE),
      Map.entry("float", Schema.FLOAT),
      Map.entry("integer", Schema.INT32),
      Map.entry("long", Schema.INT64),
      Map.entry("short", Schema.INT16),
      Map.entry("string", Schema.STRING));

  private PulsarAdapterUtils() {
  }

}
