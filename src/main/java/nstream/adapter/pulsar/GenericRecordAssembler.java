package nstream.adapter.pulsar;

import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ValueAssembler;

import org.apache.pulsar.client.api.schema.GenericRecord;

import swim.structure.Text;
import swim.structure.Value;

/**
 * Structured output based on {@link GenericRecord}, supporting various concrete implementations thereof.
 */
public class GenericRecordAssembler extends ValueAssembler<GenericRecord> {

    public GenericRecordAssembler(Value settings) {
        super(settings);
    }

    @Override
    public Value assemble(GenericRecord raw) throws AssemblyException {
        // Only a native object that is a shaded Avro GenericRecord is delegated to the Avro
        // assembler.
        Object unwrapped = raw.getNativeObject();
        if (!(unwrapped instanceof org.apache.pulsar.shade.org.apache.avro.generic.GenericRecord)) {
            // current subclass implementation only making use of `AvroGenericRecordAssembler.genericRecordStructureHeadless`
            // so if `raw` isn't providing a genericrecord-like as `unwrapped`, we'll just need a more general approach
            if (raw.getFields().isEmpty()) {
                // A record with no fields is assembled straight from its native object.
                return genericObjectStructure(unwrapped);
            }
            throw new UnsupportedOperationException(
                    "Assembly of pulsar.GenericRecord with native type " + unwrapped.getClass() + " not yet implemented"
            );
        }
        // The cast is guaranteed by the instanceof check above.
        return AvroGenericRecordAssembler.INSTANCE.assemble((org.apache.pulsar.shade.org.apache.avro.generic.GenericRecord) unwrapped);
    }

    /**
     * Handles only null, byte[] and CharSequence specially, without the record, array and map
     * handling of the Avro version; anything else goes to Value.fromObject.
     */
    static Value genericObjectStructure(Object unwrapped) {
        if (unwrapped == null || unwrapped instanceof byte[]) {
            return Value.fromObject(unwrapped);
        }
        if (unwrapped instanceof CharSequence) {
            return Text.from(unwrapped.toString());
        }
        return Value.fromObject(unwrapped);
    }

}
