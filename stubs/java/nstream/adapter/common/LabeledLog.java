package nstream.adapter.common;

import swim.api.agent.AgentContext;
import swim.util.Log;

/**
 * Stand-in for the adapter library's labeled log: prints each line to standard output with its
 * level and a label, such as an agent's node URI or a provision's class.
 */
public class LabeledLog implements Log {

  private final String label;

  public LabeledLog(String label) {
    this.label = label;
  }

  public static Log forAgentContext(AgentContext context) {
    return new LabeledLog(context.nodeUri());
  }

  private void print(String level, Object message) {
    System.out.println("[" + level + "] " + label + ": " + message);
  }

  @Override
  public void trace(Object message) {
    print("TRACE", message);
  }

  @Override
  public void info(Object message) {
    print("INFO", message);
  }

  @Override
  public void warn(Object message) {
    print("WARN", message);
  }

  @Override
  public void error(Object message) {
    print("ERROR", message);
  }

}
