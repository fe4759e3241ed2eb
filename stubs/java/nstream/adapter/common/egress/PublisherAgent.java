package nstream.adapter.common.egress;

import swim.api.agent.AbstractAgent;
import swim.structure.Value;

/**
 * Stand-in for the adapter library's publishing agent base.
 */
public abstract class PublisherAgent<S, V> extends AbstractAgent {

  protected abstract S parseEgressSettings(Value prop);

  protected abstract void stagePublication();

  protected void execute(Runnable task) {
    asyncStage().execute(task);
  }

}
