package swim.api.agent;

import java.util.concurrent.Executor;

import swim.structure.Value;
import swim.util.Log;

/**
 * Stand-in for swim's agent base. The host sets {@link #context} before it calls the lifecycle
 * callbacks, and the agent logs through it.
 */
public abstract class AbstractAgent implements Log {

  protected AgentContext context;

  public AgentContext agentContext() {
    return context;
  }

  public String nodeUri() {
    return context.nodeUri();
  }

  public Value getProp(String key) {
    return context.getProp(key);
  }

  public Executor asyncStage() {
    return context.stage();
  }

  public void didStart() {
  }

  public void willStop() {
  }

  public void didFail(Throwable error) {
    error(error);
    error.printStackTrace(System.out);
  }

  @Override
  public void trace(Object message) {
    context.trace(message);
  }

  @Override
  public void info(Object message) {
    context.info(message);
  }

  @Override
  public void warn(Object message) {
    context.warn(message);
  }

  @Override
  public void error(Object message) {
    context.error(message);
  }

}
