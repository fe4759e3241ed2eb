package swim.structure;

/**
 * Stand-in for swim's slot: a keyed value in a record, printed {@code key:value}.
 */
public final class Slot extends Field {

  Slot(Value key, Value value) {
    super(key, value);
  }

  @Override
  public String toString() {
    return key + ":" + value;
  }

}
