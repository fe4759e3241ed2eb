package swim.structure;

/**
 * Stand-in for swim's structure item: a plain value, or a field (attr or slot) of a record.
 */
public abstract class Item {

  /**
   * A value is itself; a field gives the value it holds.
   */
  public abstract Value toValue();

}
