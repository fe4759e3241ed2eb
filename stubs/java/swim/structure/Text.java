/*
 * Wraps a string, printed bare when name-like and not true or false, else quoted and escaped.
 */
package swim.structure;

/**
 * Stand-in for swim's text value. Prints bare when it reads as a name, quoted otherwise.
 */
public final class Text extends Value {

  private final String string;

  private Text(String string) {
    this.string = string;
  }

  public static Text from(String string) {
    return new Text(string);
  }

  @Override
  public String stringValue() {
    return string;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Text && string.equals(((Text) other).string);
  }

  @Override
  public int hashCode() {
    return string.hashCode();
  }

  @Override
  public String toString() {
    if (string.matches("[A-Za-z_][A-Za-z0-9_-]*") && !"true".equals(string)
        && !"false".equals(string)) {
      return string;
    }
    return '"' + string.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
  }

}
