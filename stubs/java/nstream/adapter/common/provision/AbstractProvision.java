package nstream.adapter.common.provision;

import java.util.Properties;

import nstream.adapter.common.LabeledLog;

import swim.util.Log;

/**
 * Stand-in for the adapter library's provision base: load and unload hand the provision's log to
 * the loadValue and unloadValue hooks, which set and release {@link #value}.
 */
public abstract class AbstractProvision<T> implements Provision<T> {

  protected T value;

  protected Log log = new LabeledLog(getClass().getName());

  @Override
  public T value() {
    return value;
  }

  @Override
  public void load(Properties properties) {
    loadValue(log, properties);
  }

  @Override
  public void unload() {
    unloadValue(log);
  }

  protected void loadValue(Log log, Properties properties) {
  }

  protected void unloadValue(Log log) {
  }

}
