/*
 * Wraps a boxed number or boolean; equality and printing defer to it.
 */
package swim.structure;

/**
 * Stand-in for swim's number and boolean values.
 */
final class Literal extends Value {

  final Object value;

  Literal(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Literal && value.equals(((Literal) other).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

}
