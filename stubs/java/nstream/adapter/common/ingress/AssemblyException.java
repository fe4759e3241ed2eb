package nstream.adapter.common.ingress;

/**
 * Stand-in for the adapter library's failure to turn raw content into a structure.
 */
public class AssemblyException extends Exception {

  public AssemblyException(String message) {
    super(message);
  }

}
