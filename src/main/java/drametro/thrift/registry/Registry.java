/*
 * Contract for a service registry: register and unregister URL paths, subscribe listeners to them,
 * and look up the URLs under one.
 */
package drametro.thrift.registry;

import java.util.List;

public interface Registry {
  void register(String url);

  void unregister(String url);

  void subscribe(String url, NotifyListener listener);

  void unsubscribe(String url, NotifyListener listener);

  List<String> lookup(String url);
}
