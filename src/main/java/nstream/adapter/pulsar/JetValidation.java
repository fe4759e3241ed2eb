/*
 * Reconciles Pulsar ingress settings with the value schema they declare. The settings are molded
 * into a Record, and the valueMolder entry is checked against the schema type, the content type
 * and an Avro schema read from consumer properties. Slots without a distinct value are then
 * dropped, and the Record is cast back into settings, with inferences and overrides reported to
 * the given log.
 */
package nstream.adapter.pulsar;

import java.util.Locale;
import java.util.Properties;

import nstream.adapter.common.ext.PulsarIngressSettings;

import swim.structure.Attr;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Slot;
import swim.structure.Value;
import swim.util.Log;

final class JetValidation {

  private static final  String VALUE_AVRO_SCHEMA_CAMEL = "valueAvroSchema";

  private static final  String VALUE_AVRO_SCHEMA_DOT = "value.avro.schema";

  private JetValidation() {
  }

  static PulsarIngressSettings validate(Log log,
                                        PulsarIngressSettings settings,
                                        Properties consumerProperties) {
    Value mold = PulsarIngressSettings.form().mold(settings).toValue();
    // A mold that is not a Record becomes an empty Record, so every later step works on a Record.
    Record moldRecord = mold instanceof Record ? (Record) mold : Record.create();

    return PulsarIngressSettings.form().cast(negotiateSchemas(log, settings, moldRecord, consumerProperties));

  }

  static Record negotiateSchemas(Log log,
                                 PulsarIngressSettings settings,
                                 Record mold,
                                 Properties consumerProperties) {
    // The camelCase key wins over the dotted key. If neither is set the result is an empty string,
    // which validateAvro treats as no schema.
    mold = validateAvro(log,
        settings.schemaType(),
        settings.contentTypeOverride(),
        settings.valueMolder(),
        consumerProperties.getProperty(VALUE_AVRO_SCHEMA_CAMEL, consumerProperties.getProperty(VALUE_AVRO_SCHEMA_DOT, "")),
        mold);

    return strip(mold);
  }

  private static Record validateAvro(Log log,
                                     String schema,
                                     String contentType,
                                     Value assembler,
                                     String avroSchema,
                                     Record settingsMold) {
    // The match ignores case, so a schema type such as AUTO_CONSUME takes this branch and the
    // content type is then not consulted.
    if (schema.toLowerCase(Locale.ROOT).contains("auto")) {
      Attr graAttr = Attr.of("valueAssembler", "nstream.adapter.pulsar.GenericRecordAssembler");
      if (!(assembler instanceof Record)) {
        log.info("Inferred valueMolder as GenericRecordAssembler");
        settingsMold.updatedSlot("valueMolder", Record.create(1).item(graAttr));
      } else if (!assembler.head().equals(graAttr)) {
        log.warn("Replaced valueMolder as GenericRecordAssembler from " + assembler.head()
            + " due to incompatibility with schema " + schema);
        settingsMold.updatedSlot("valueMolder", Record.create(1).item(graAttr));
      }
    } else if (contentType != null && contentType.contains("avro")) {
      // Without schema text no SwimAvroAssembler record can be built, so the mold is returned as
      // it came.
      if (avroSchema == null || avroSchema.isEmpty()) {
        log.warn("No avro schema found despite declared avro content type");
        return settingsMold;
      }
      Record saaRecord = Record.create(2)
          .attr("valueAssembler", "nstream.adapter.avro.SwimAvroAssembler")
          .slot("schema", avroSchema);
      // A molder is inferred only when none is given as a Record; an explicit Record molder is
      // kept and only warned about.
      if (!(assembler instanceof Record)) {
        log.info("Inferred valueMolder as " + saaRecord);
        settingsMold.updatedSlot("valueMolder", saaRecord);
      } else {
        log.warn("Explicit valueAssembler "+ assembler +" overrides schema " + saaRecord);
      }
    }
    return settingsMold;
  }


  private static Record strip(Record input) {
    Record result = Record.create(input.length());
    for (Item i : input) {
      // Slots whose value is not distinct, such as absent or extant, are removed, while attrs and
      // bare values are copied in order.
      if (i instanceof Slot && !i.toValue().isDistinct()) {
        // drop slots without a distinct value
      } else {
        result.add(i);
      }
    }
    return result;
  }


}
