package nstream.adapter.common;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ContentAssembler;
import nstream.adapter.common.ingress.JsonAssembler;
import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.common.schedule.DeferrableException;

import swim.api.agent.AgentContext;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.Log;

/**
 * Stand-in for the adapter library's shared helpers: settings from an agent's conf, content
 * assembly, and the relay of ingested messages to commands.
 */
public final class AdapterUtils {

  private static final ContentAssembler JSON = new JsonAssembler(Value.extant());

  private static final Pattern REFERENCE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

  private AdapterUtils() {
  }

  /**
   * A record headed {@code @tag} goes through cast; a text names a provision holding Properties,
   * which go through fromProperties; anything else gives null.
   */
  public static <S> S settingsFromConf(Log log, String name, String tag, Value conf,
                                       Function<Properties, S> fromProperties,
                                       Function<Value, S> cast) {
    if (conf instanceof Record && tag.equals(((Record) conf).tag())) {
      return cast.apply(conf);
    } else if (conf instanceof Text) {
      try {
        return fromProperties.apply(
            (Properties) ProvisionLoader.getProvision(conf.stringValue()).value());
      } catch (NoSuchElementException e) {
        log.error("No provision " + conf + " holds the properties of " + name);
        return null;
      }
    }
    log.error(name + " conf must be @" + tag + "{...} or a properties provision name, not "
        + conf);
    return null;
  }

  /**
   * No content type gives the plain value; a JSON content type parses the content.
   */
  public static Value assembleContent(Object content, String contentType)
      throws AssemblyException {
    if (contentType == null) {
      return Value.fromObject(content);
    } else if (contentType.toLowerCase(Locale.ROOT).contains("json")) {
      return assembleContent(content, JSON);
    }
    throw new AssemblyException("Unsupported content type " + contentType);
  }

  /**
   * Hands the content to the assembler as text; bytes are read as UTF-8.
   */
  public static Value assembleContent(Object content, ContentAssembler assembler)
      throws AssemblyException {
    return assembler.assemble(content instanceof byte[]
        ? new String((byte[]) content, StandardCharsets.UTF_8) : String.valueOf(content));
  }

  /**
   * Sends a command for each {@code @command{nodeUri, laneUri, value}} of the schema, which is
   * one such record or a record of them. In their texts, {@code $name} stands for the message's
   * slot {@code name}: the whole text {@code "$value"} gives that slot's structure, and inside a
   * longer text its string form.
   */
  public static void ingressDslRelay(Value relaySchema, AgentContext context, Value message)
      throws DeferrableException {
    if (!(relaySchema instanceof Record)) {
      throw new DeferrableException("Unusable relay schema " + relaySchema, null);
    }
    final Record schema = (Record) relaySchema;
    for (Item item : "command".equals(schema.tag()) ? Record.create(1).item(schema) : schema) {
      if (!(item instanceof Record) || !"command".equals(((Record) item).tag())) {
        throw new DeferrableException("Relay schema item is not a @command: " + item, null);
      }
      final Record command = (Record) item;
      context.command(fill(command, "nodeUri", message).stringValue(),
          fill(command, "laneUri", message).stringValue(), fill(command, "value", message));
    }
  }

  private static Value fill(Record command, String key, Value message)
      throws DeferrableException {
    final Value template = command.get(key);
    if (template == null) {
      throw new DeferrableException("@command has no " + key + ": " + command, null);
    } else if (!(template instanceof Text)) {
      return template;
    }
    final Matcher matcher = REFERENCE.matcher(template.stringValue());
    if (matcher.matches()) {
      return slot(message, matcher.group(1));
    }
    matcher.reset();
    final StringBuilder filled = new StringBuilder();
    while (matcher.find()) {
      matcher.appendReplacement(filled,
          Matcher.quoteReplacement(slot(message, matcher.group(1)).stringValue()));
    }
    matcher.appendTail(filled);
    return Text.from(filled.toString());
  }

  private static Value slot(Value message, String name) throws DeferrableException {
    final Value value = message instanceof Record ? ((Record) message).get(name) : null;
    if (value == null) {
      throw new DeferrableException("Message has no slot " + name + ": " + message, null);
    }
    return value;
  }

}
