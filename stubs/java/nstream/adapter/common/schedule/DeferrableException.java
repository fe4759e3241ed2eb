package nstream.adapter.common.schedule;

/**
 * Stand-in for the adapter library's deferrable failure: the current unit of work fails, and the
 * next one still goes on.
 */
public class DeferrableException extends Exception {

  public DeferrableException(String message, Throwable cause) {
    super(message, cause);
  }

}
