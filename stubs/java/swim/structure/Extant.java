package swim.structure;

/**
 * Stand-in for swim's extant: a value that is there but says nothing (e.g. a JSON null).
 */
final class Extant extends Value {

  static final Extant EXTANT = new Extant();

  private Extant() {
  }

  @Override
  public boolean isDistinct() {
    return false;
  }

  @Override
  public String toString() {
    return "";
  }

}
