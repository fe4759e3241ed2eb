package swim.structure;

import java.nio.ByteBuffer;

/**
 * Stand-in for swim's structure value: extant, text, number, boolean, data or record.
 */
public abstract class Value extends Item {

  @Override
  public Value toValue() {
    return this;
  }

  /**
   * The first item of a record; a plain value is its own head.
   */
  public Item head() {
    return this;
  }

  /**
   * False only for extant, the value that stands for "nothing given".
   */
  public boolean isDistinct() {
    return true;
  }

  /**
   * The value as plain text: the string of a text, the printed form of anything else.
   */
  public String stringValue() {
    return toString();
  }

  public static Value extant() {
    return Extant.EXTANT;
  }

  public static Value fromObject(Object object) {
    if (object == null) {
      return extant();
    } else if (object instanceof Value) {
      return (Value) object;
    } else if (object instanceof String || object instanceof Character) {
      return Text.from(object.toString());
    } else if (object instanceof Number || object instanceof Boolean) {
      return new Literal(object);
    } else if (object instanceof byte[]) {
      return new Data((byte[]) object);
    } else if (object instanceof ByteBuffer) {
      final ByteBuffer buffer = ((ByteBuffer) object).duplicate();
      final byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      return new Data(bytes);
    }
    throw new IllegalArgumentException("No structure for " + object.getClass().getName());
  }

}
