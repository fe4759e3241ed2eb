package nstream.adapter.common.ingress;

import nstream.adapter.common.schedule.DeferrableException;

import swim.api.agent.AbstractAgent;
import swim.structure.Value;

/**
 * Stand-in for the adapter library's ingesting agent base: it stages reception when the agent
 * starts, ingests each message on the agent's stage, and cancels reception when the agent stops.
 * It keeps no metrics here.
 */
public abstract class IngestorMetricsAgent<S, M> extends AbstractAgent {

  protected S ingressSettings;

  protected void loadSettings(String prop) {
    ingressSettings = parseIngressSettings(getProp(prop));
  }

  protected abstract S parseIngressSettings(Value prop);

  protected abstract void stageReception();

  protected abstract void ingest(M message) throws DeferrableException;

  protected abstract void didFailIngest(M message, Exception e);

  /**
   * Ends reception: called when the agent stops, and after a fatal ingest failure.
   */
  protected abstract void cancel();

  /**
   * A deferrable failure is logged and the next message goes on; any other failure goes to
   * didFailIngest and reception stops.
   */
  protected void ingestOrContinue(M message) {
    try {
      ingest(message);
    } catch (DeferrableException e) {
      warn(e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
    } catch (Exception e) {
      didFailIngest(message, e);
      cancel();
    }
  }

  protected void executeNonblocking(Runnable task) {
    asyncStage().execute(task);
  }

  @Override
  public void didStart() {
    stageReception();
  }

  @Override
  public void willStop() {
    cancel();
  }

}
