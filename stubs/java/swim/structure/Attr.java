package swim.structure;

/**
 * Stand-in for swim's attr: a named tag of a record, printed {@code @key} or {@code @key(value)}.
 */
public final class Attr extends Field {

  Attr(Value key, Value value) {
    super(key, value);
  }

  /**
   * A null value gives an attr with an extant value, a bare tag.
   */
  public static Attr of(String key, String value) {
    return new Attr(Text.from(key), Value.fromObject(value));
  }

  @Override
  public String toString() {
    return "@" + key.stringValue() + (value.isDistinct() ? "(" + value + ")" : "");
  }

}
