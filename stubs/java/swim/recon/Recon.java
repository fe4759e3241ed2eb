package swim.recon;

import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;

/**
 * Stand-in for swim's Recon reader, enough for settings written as text: records {@code {...}}
 * of items parted by commas, semicolons or newlines; attrs {@code @name} and
 * {@code @name(text)}, which head the record or value that follows them; slots
 * {@code key: value}; quoted strings, bare names, numbers and booleans. It reads what
 * {@link Value#toString()} prints, but for data.
 */
public final class Recon {

  private final String input;

  private int index;

  private Recon(String input) {
    this.input = input;
  }

  public static Value parse(String input) {
    final Recon reader = new Recon(input);
    final Record block = reader.block();
    if (reader.index < input.length()) {
      throw reader.error("unexpected character");
    }
    return single(block);
  }

  /**
   * A block of one plain value is that value.
   */
  private static Value single(Record block) {
    return block.length() == 1 && block.head() instanceof Value ? (Value) block.head() : block;
  }

  private Record block() {
    final Record record = Record.create();
    skipBlank(true);
    while (index < input.length() && "})".indexOf(peek()) < 0) {
      final Value key = value();
      skipBlank(false);
      if (index < input.length() && peek() == ':') {
        index += 1;
        skipBlank(false);
        record.slot(key, atItemEnd() ? Value.extant() : value());
      } else {
        record.add(key);
      }
      skipBlank(false);
      if (index < input.length() && ",;\n".indexOf(peek()) >= 0) {
        index += 1;
      }
      skipBlank(true);
    }
    return record;
  }

  private Value value() {
    if (peek() != '@') {
      return primary();
    }
    final Record record = Record.create();
    while (index < input.length() && peek() == '@') {
      index += 1;
      final String name = name();
      String attrValue = null;
      if (index < input.length() && peek() == '(') {
        index += 1;
        attrValue = single(groupRecord(')')).stringValue();
      }
      record.attr(name, attrValue);
      skipBlank(false);
    }
    if (index < input.length() && peek() == '{') {
      index += 1;
      for (Item item : groupRecord('}')) {
        record.add(item);
      }
    } else if (!atItemEnd() && peek() != ':') {
      record.add(primary());
    }
    return record;
  }

  private boolean atItemEnd() {
    return index == input.length() || ",;\n})".indexOf(peek()) >= 0;
  }

  private Value primary() {
    final char c = peek();
    if (c == '{') {
      index += 1;
      return groupRecord('}');
    } else if (c == '"') {
      return Text.from(string());
    } else if (c == '-' || Character.isDigit(c)) {
      return number();
    } else if (Character.isLetter(c) || c == '_') {
      final String name = name();
      return "true".equals(name) || "false".equals(name)
          ? Value.fromObject(Boolean.valueOf(name)) : Text.from(name);
    }
    // A selector such as $value, which swim's Recon reads as an expression, throws here in this
    // stub, and so does a # comment, which swim's Recon skips. A template has to be written as a
    // quoted string like "$value" to come through as text.
    throw error("unexpected character");
  }

  private Record groupRecord(char close) {
    final Record group = block();
    if (index == input.length() || peek() != close) {
      throw error("expected " + close);
    }
    index += 1;
    return group;
  }

  private String name() {
    final int start = index;
    while (index < input.length()
        && (Character.isLetterOrDigit(peek()) || "_-.".indexOf(peek()) >= 0)) {
      index += 1;
    }
    if (start == index) {
      throw error("expected a name");
    }
    return input.substring(start, index);
  }

  private String string() {
    final StringBuilder string = new StringBuilder();
    index += 1;
    while (index < input.length() && peek() != '"') {
      char c = input.charAt(index++);
      if (c == '\\' && index < input.length()) {
        c = input.charAt(index++);
        // Only \n and \t are translated here. Any other escaped character stands for itself, so \r
        // gives a plain r in this stub, where swim's Recon gives a carriage return.
        c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
      }
      string.append(c);
    }
    if (index == input.length()) {
      throw error("unclosed string");
    }
    index += 1;
    return string.toString();
  }

  private Value number() {
    final int start = index;
    index += 1;
    while (index < input.length() && (Character.isDigit(peek()) || ".eE+-".indexOf(peek()) >= 0)) {
      index += 1;
    }
    final String number = input.substring(start, index);
    try {
      if (number.matches("-?\\d+")) {
        final long value = Long.parseLong(number);
        return Value.fromObject(value == (int) value ? (Object) (int) value : (Object) value);
      }
      return Value.fromObject(Double.parseDouble(number));
    } catch (NumberFormatException e) {
      throw error("malformed number " + number);
    }
  }

  private void skipBlank(boolean newlines) {
    while (index < input.length() && (peek() == ' ' || peek() == '\t' || peek() == '\r'
        || (newlines && peek() == '\n'))) {
      index += 1;
    }
  }

  private char peek() {
    return input.charAt(index);
  }

  private IllegalArgumentException error(String what) {
    return new IllegalArgumentException("Recon: " + what + " at " + index + " in " + input);
  }

}
