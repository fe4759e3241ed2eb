package nstream.adapter.avro;

import java.nio.charset.StandardCharsets;

import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ValueAssembler;
import nstream.adapter.pulsar.GenericRecordAssembler;

import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.schema.GenericRecord;
import org.apache.pulsar.client.api.schema.GenericSchema;
import org.apache.pulsar.common.schema.SchemaInfo;
import org.apache.pulsar.common.schema.SchemaType;

import swim.structure.Record;
import swim.structure.Value;

/**
 * Stand-in for the adapter library's Avro assembler: decodes Avro binary content with the record
 * schema in the settings' {@code schema} slot (Avro's JSON form). Decoding is handed to Pulsar's
 * generic Avro schema, and the decoded record is structured by {@link GenericRecordAssembler}.
 */
public class SwimAvroAssembler extends ValueAssembler<byte[]> {

  private final GenericSchema<GenericRecord> schema;

  private final GenericRecordAssembler records;

  public SwimAvroAssembler(Value settings) {
    super(settings);
    final String avroSchema = ((Record) settings).get("schema").stringValue();
    this.schema = Schema.generic(SchemaInfo.builder().name("value").type(SchemaType.AVRO)
        .schema(avroSchema.getBytes(StandardCharsets.UTF_8)).build());
    this.records = new GenericRecordAssembler(settings);
  }

  @Override
  public Value assemble(byte[] raw) throws AssemblyException {
    try {
      return records.assemble(schema.decode(raw));
    } catch (RuntimeException e) {
      throw new AssemblyException("Invalid Avro content: " + e.getMessage());
    }
  }

}
