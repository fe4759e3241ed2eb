package nstream.adapter.common.provision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Stand-in for the adapter library's provision registry: what the server does with the
 * provisions in its configuration, by name, class name and properties.
 */
public final class ProvisionLoader {

  private static final Map<String, Provision<?>> PROVISIONS =
      Collections.synchronizedMap(new LinkedHashMap<>());

  private ProvisionLoader() {
  }

  /**
   * Creates a provision of the named class, loads it, and keeps it under the name once loaded.
   */
  public static Provision<?> loadProvision(String name, String className, Properties properties)
      throws ReflectiveOperationException {
    final Provision<?> provision = (Provision<?>) Class.forName(className)
        .getDeclaredConstructor().newInstance();
    provision.load(properties);
    PROVISIONS.put(name, provision);
    return provision;
  }

  public static Provision<?> getProvision(String name) {
    final Provision<?> provision = PROVISIONS.get(name);
    if (provision == null) {
      throw new NoSuchElementException("No provision named " + name);
    }
    return provision;
  }

  /**
   * Unloads every provision, the last loaded first, so a producer closes before its client.
   */
  public static void unloadAll() {
    final List<Provision<?>> loaded;
    synchronized (PROVISIONS) {
      loaded = new ArrayList<>(PROVISIONS.values());
      PROVISIONS.clear();
    }
    Collections.reverse(loaded);
    for (Provision<?> provision : loaded) {
      provision.unload();
    }
  }

}
