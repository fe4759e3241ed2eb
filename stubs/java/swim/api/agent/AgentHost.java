package swim.api.agent;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nstream.adapter.common.LabeledLog;

import swim.structure.Value;

/**
 * Plain stand-in for the swim server that hosts agents. It opens an agent of a given class at a
 * node URI with its props, runs its callbacks and tasks on a stage of the agent's own, and prints
 * every command that an agent sends. It routes no command to a lane: that part of the server is
 * not rebuilt here.
 */
public class AgentHost {

  /**
   * Creates the agent and runs its didStart on its stage; returns once didStart has ended. A
   * failure in didStart goes to the agent's didFail.
   */
  public <A extends AbstractAgent> A open(Class<A> type, String nodeUri, Map<String, Value> props)
      throws ReflectiveOperationException {
    final A agent = type.getDeclaredConstructor().newInstance();
    agent.context = new Context(nodeUri, props);
    run(agent, agent::didStart);
    return agent;
  }

  /**
   * Runs the agent's willStop on its stage, then ends the stage.
   */
  public void stop(AbstractAgent agent) {
    run(agent, agent::willStop);
    ((Context) agent.context).stage.shutdown();
  }

  /**
   * Where a command sent by an agent arrives.
   */
  protected void command(String nodeUri, String laneUri, Value body) {
    System.out.println("command node=" + nodeUri + " lane=" + laneUri + " body=" + body);
  }

  private static void run(AbstractAgent agent, Runnable callback) {
    try {
      CompletableFuture.runAsync(callback, agent.asyncStage()).join();
    } catch (CompletionException e) {
      agent.didFail(e.getCause());
    }
  }

  private final class Context extends LabeledLog implements AgentContext {

    private final String nodeUri;

    private final Map<String, Value> props;

    private final ExecutorService stage = Executors.newSingleThreadExecutor();

    Context(String nodeUri, Map<String, Value> props) {
      super(nodeUri);
      this.nodeUri = nodeUri;
      this.props = props;
    }

    @Override
    public String nodeUri() {
      return nodeUri;
    }

    @Override
    public Value getProp(String key) {
      return props.getOrDefault(key, Value.extant());
    }

    @Override
    public ExecutorService stage() {
      return stage;
    }

    @Override
    public void command(String nodeUri, String laneUri, Value body) {
      AgentHost.this.command(nodeUri, laneUri, body);
    }

  }

}
