package swim.api.agent;

import java.util.concurrent.Executor;

import swim.structure.Value;
import swim.util.Log;

/**
 * Stand-in for swim's agent context: what the host gives an agent. Its log lines carry the
 * agent's node URI.
 */
public interface AgentContext extends Log {

  String nodeUri();

  Value getProp(String key);

  /**
   * Runs the agent's tasks one at a time, off the caller's thread.
   */
  Executor stage();

  /**
   * Sends a command with this body to the lane at this node.
   */
  void command(String nodeUri, String laneUri, Value body);

}
