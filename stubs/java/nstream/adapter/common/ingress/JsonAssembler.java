package nstream.adapter.common.ingress;

import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;

/**
 * Stand-in for the adapter library's JSON content assembler: objects become records of slots,
 * arrays records of items, null extant.
 */
public class JsonAssembler extends ContentAssembler {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  public JsonAssembler(Value settings) {
    super(settings);
  }

  @Override
  public Value assemble(String raw) throws AssemblyException {
    try {
      return structure(MAPPER.readTree(raw));
    } catch (JsonProcessingException e) {
      throw new AssemblyException("Invalid JSON content: " + e.getOriginalMessage());
    }
  }

  private static Value structure(JsonNode node) {
    if (node.isObject()) {
      final Record record = Record.create(node.size());
      final Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
      while (fields.hasNext()) {
        final Map.Entry<String, JsonNode> field = fields.next();
        record.slot(field.getKey(), structure(field.getValue()));
      }
      return record;
    } else if (node.isArray()) {
      final Record record = Record.create(node.size());
      for (JsonNode element : node) {
        record.add(structure(element));
      }
      return record;
    } else if (node.isTextual()) {
      return Text.from(node.textValue());
    } else if (node.isNumber()) {
      return Value.fromObject(node.numberValue());
    } else if (node.isBoolean()) {
      return Value.fromObject(node.booleanValue());
    }
    return Value.extant();
  }

}
