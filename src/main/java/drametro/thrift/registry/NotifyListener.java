/*
 * Callback that receives a list of URL strings from a registry subscription.
 */
package drametro.thrift.registry;

import java.util.List;

public interface NotifyListener {

  void notify(List<String> urls);

}
