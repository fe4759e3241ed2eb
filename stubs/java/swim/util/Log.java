package swim.util;

/**
 * Stand-in for swim's logging interface: the four levels that this adapter writes to.
 */
public interface Log {

  void trace(Object message);

  void info(Object message);

  void warn(Object message);

  void error(Object message);

}
