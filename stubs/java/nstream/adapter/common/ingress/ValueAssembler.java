package nstream.adapter.common.ingress;

import swim.structure.Record;
import swim.structure.Value;

/**
 * Stand-in for the adapter library's value assembler: turns a raw value into a structure.
 */
public abstract class ValueAssembler<T> {

  protected final Value settings;

  public ValueAssembler(Value settings) {
    this.settings = settings;
  }

  public abstract Value assemble(T raw) throws AssemblyException;

  /**
   * A molder {@code @valueAssembler("class.Name")...} makes an assembler of that class, with the
   * whole molder as its settings. Any other molder, or none, gives null.
   */
  @SuppressWarnings("unchecked")
  public static <V> ValueAssembler<V> create(Value settings) {
    if (!(settings instanceof Record) || !"valueAssembler".equals(((Record) settings).tag())) {
      return null;
    }
    final String className = ((Record) settings).get("valueAssembler").stringValue();
    try {
      return (ValueAssembler<V>) Class.forName(className).getDeclaredConstructor(Value.class)
          .newInstance(settings);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Failed to create value assembler " + className, e);
    }
  }

}
