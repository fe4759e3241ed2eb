package nstream.adapter.common.provision;

import java.util.Properties;

import swim.util.Log;

/**
 * Stand-in for the adapter library's provision whose value is the properties it was loaded
 * with, e.g. the consumer properties that a pulsarIngressConf names.
 */
public class PropertiesProvision extends AbstractProvision<Properties> {

  @Override
  protected void loadValue(Log log, Properties properties) {
    value = properties;
  }

  @Override
  protected void unloadValue(Log log) {
    value = null;
  }

}
