package nstream.adapter.common.provision;

import java.util.Properties;

/**
 * Stand-in for the adapter library's provision: a named resource (a client, a producer, a
 * configuration) that is loaded once from properties and shared by agents.
 */
public interface Provision<T> {

  T value();

  void load(Properties properties);

  void unload();

}
