/*
 * Turns an Avro generic record, as carried inside Pulsar's shaded Avro library, into a swim
 * structure Value. It walks the record's schema fields and converts each field value recursively.
 * genericRecordStructureHeadless builds one slot per field. genericObjectStructure dispatches on
 * each value's runtime type, calling back into the record builder for nested records and into the
 * mold helpers for arrays and maps, which recurse in turn. GenericRecordAssembler reuses INSTANCE
 * for Avro-backed Pulsar records.
 */
package nstream.adapter.pulsar;

import java.util.Map;

import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ValueAssembler;

import org.apache.pulsar.shade.org.apache.avro.Schema;
import org.apache.pulsar.shade.org.apache.avro.generic.GenericArray;
import org.apache.pulsar.shade.org.apache.avro.generic.GenericEnumSymbol;
import org.apache.pulsar.shade.org.apache.avro.generic.GenericFixed;
import org.apache.pulsar.shade.org.apache.avro.generic.GenericRecord;

import swim.structure.Form;
import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;

/**
 * Isn't meant to be used on its own, just needed to provide generic records.
 */
class AvroGenericRecordAssembler extends ValueAssembler<GenericRecord> {

    /**
     * Shared instance with extant settings; GenericRecordAssembler hands Avro-native records to
     * it.
     */
    static final AvroGenericRecordAssembler INSTANCE = new AvroGenericRecordAssembler();

    AvroGenericRecordAssembler() {
        this(Value.extant());
    }

    AvroGenericRecordAssembler(Value settings) {
        super(settings);
    }

    @Override
    public Value assemble(GenericRecord raw) throws AssemblyException {
        return genericRecordStructureHeadless(raw);
    }

    /**
     * Headless means the Record holds only name-to-value slots and no attribute header. Slots
     * follow schema field order, and capacity is preset to the field count.
     */
    static Record genericRecordStructureHeadless(GenericRecord record) throws AssemblyException {
        Schema schema = record.getSchema();
        Record result = Record.create(schema.getFields().size());

        for (Schema.Field field : schema.getFields()) {
            String name = field.name();
            result.slot(name, genericObjectStructure(record.get(name)));
        }

        return result;
    }

    static Value genericObjectStructure(Object obj) throws AssemblyException {

        // Checked before the isArray test, so byte arrays stay whole blobs instead of being molded
        // element by element.
        if (obj == null || obj instanceof byte[]) {
            return Value.fromObject(obj);
        }

        if (obj instanceof GenericRecord) {
            return genericRecordStructureHeadless((GenericRecord) obj);
        }

        // Avro strings may arrive as CharSequence types other than String, and enum symbols are
        // objects; both become Text of their printed form.
        if (obj instanceof GenericEnumSymbol || obj instanceof CharSequence) {
            return Text.from(obj.toString());
        }

        // Reached only for arrays other than byte[], for example an int[]. Such arrays need a
        // built-in Form for their component type, or assembly fails.
        if (obj.getClass().isArray()) {
            return moldSimpleArray(obj, obj.getClass().getComponentType());
        }

        if (obj instanceof GenericArray) {
            return moldGenericArray((GenericArray<?>) obj);
        }

        if (obj instanceof Map) {
            return moldMap((Map<?, ?>) obj);
        }

        // Fixed-size values keep only their raw bytes, like byte[] above.
        if (obj instanceof GenericFixed) {
            return Value.fromObject(((GenericFixed) obj).bytes());
        }

        return Value.fromObject(obj);
    }


    /*
        MOLDS
     */

    private static Value moldSimpleArray(Object array, Class<?> componentType) throws AssemblyException {
        Form<?> componentForm = Form.forBuiltin(componentType);
        if (componentForm != null) {
            return Form.forArray(componentType, componentForm).mold(array).toValue();
        } else {
            throw new AssemblyException("Cannot mold array of type " + componentType);
        }
    }

    private static Value moldGenericArray(GenericArray<?> array) throws AssemblyException {
        Record result = Record.create(array.size());

        for (Object element : array) {
            result = result.item(genericObjectStructure(element));
        }

        return result;
    }

    private static Value moldMap(Map<?,?> map) throws AssemblyException {
        Record result = Record.create(map.size());

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are converted as well, so a map with Utf8 keys yields Text keys rather than
            // opaque objects.
            result = result.slot(
                genericObjectStructure(entry.getKey()),
                genericObjectStructure(entry.getValue())
            );
        }

        return result;
    }


}
