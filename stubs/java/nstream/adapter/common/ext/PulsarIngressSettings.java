package nstream.adapter.common.ext;

import java.util.Properties;

import swim.recon.Recon;
import swim.structure.Form;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Value;
import swim.util.Log;

/**
 * Stand-in for the adapter library's Pulsar ingress settings, written as
 * {@code @pulsarIngressSettings{clientProvisionName, consumerPropertiesProvisionName, schemaType,
 * contentTypeOverride, valueMolder, relaySchema}}.
 */
public class PulsarIngressSettings {

  private final String clientProvisionName;

  private final String consumerPropertiesProvisionName;

  private final String schemaType;

  private final String contentTypeOverride;

  private final Value valueMolder;

  private final Value relaySchema;

  public PulsarIngressSettings(String clientProvisionName, String consumerPropertiesProvisionName,
                               String schemaType, String contentTypeOverride, Value valueMolder,
                               Value relaySchema) {
    this.clientProvisionName = clientProvisionName;
    this.consumerPropertiesProvisionName = consumerPropertiesProvisionName;
    this.schemaType = schemaType;
    this.contentTypeOverride = contentTypeOverride;
    this.valueMolder = valueMolder;
    this.relaySchema = relaySchema;
  }

  public String clientProvisionName() {
    return clientProvisionName;
  }

  public String consumerPropertiesProvisionName() {
    return consumerPropertiesProvisionName;
  }

  public String schemaType() {
    return schemaType;
  }

  public String contentTypeOverride() {
    return contentTypeOverride;
  }

  public Value valueMolder() {
    return valueMolder;
  }

  public Value relaySchema() {
    return relaySchema;
  }

  public static Form<PulsarIngressSettings> form() {
    return FORM;
  }

  /**
   * Reads the same names from properties; valueMolder and relaySchema are written in Recon.
   */
  public static PulsarIngressSettings moldFromProperties(Log log, Properties properties) {
    final PulsarIngressSettings settings = new PulsarIngressSettings(
        properties.getProperty("clientProvisionName"),
        properties.getProperty("consumerPropertiesProvisionName"),
        properties.getProperty("schemaType"), properties.getProperty("contentTypeOverride"),
        recon(properties, "valueMolder"), recon(properties, "relaySchema"));
    log.info("Read " + FORM.mold(settings) + " from properties");
    return settings;
  }

  private static Value recon(Properties properties, String key) {
    final String recon = properties.getProperty(key);
    return recon == null ? null : Recon.parse(recon);
  }

  private static final Form<PulsarIngressSettings> FORM = new Form<PulsarIngressSettings>() {

    @Override
    public Item mold(PulsarIngressSettings settings) {
      return Record.create(7).attr("pulsarIngressSettings", null)
          .slot("clientProvisionName", settings.clientProvisionName)
          .slot("consumerPropertiesProvisionName", settings.consumerPropertiesProvisionName)
          .slot("schemaType", settings.schemaType)
          .slot("contentTypeOverride", settings.contentTypeOverride)
          .slot("valueMolder", Value.fromObject(settings.valueMolder))
          .slot("relaySchema", Value.fromObject(settings.relaySchema));
    }

    /**
     * Missing or extant slots are left unset (null).
     */
    @Override
    public PulsarIngressSettings cast(Item item) {
      if (!(item instanceof Record)) {
        return null;
      }
      final Record record = (Record) item;
      return new PulsarIngressSettings(text(record, "clientProvisionName"),
          text(record, "consumerPropertiesProvisionName"), text(record, "schemaType"),
          text(record, "contentTypeOverride"), value(record, "valueMolder"),
          value(record, "relaySchema"));
    }

    private Value value(Record record, String key) {
      final Value value = record.get(key);
      return value == null || !value.isDistinct() ? null : value;
    }

    private String text(Record record, String key) {
      final Value value = value(record, key);
      return value == null ? null : value.stringValue();
    }

  };

}
