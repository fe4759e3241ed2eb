package swim.structure;

import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for swim's binary data value; printed as {@code %} and its base64 form.
 */
final class Data extends Value {

  final byte[] bytes;

  Data(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Data && Arrays.equals(bytes, ((Data) other).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public String toString() {
    return "%" + Base64.getEncoder().encodeToString(bytes);
  }

}
