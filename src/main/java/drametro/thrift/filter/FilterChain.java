/*
 * Runs an invocation through filters in the order they were added. A per-thread index picks the
 * next filter, so each filter that calls back into invoke reaches the following one.
 */
package drametro.thrift.filter;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.common.Invoker;

import java.util.ArrayList;
import java.util.List;

public class FilterChain {

  /**
   * This index is static, so every chain on a thread shares it. resetThreadLocal must run before
   * each top-level invoke, or the call starts where the previous one on that thread stopped.
   */
  private static final ThreadLocal<Integer> filterIndex = new ThreadLocal<Integer>();

  private List<Filter> filters = new ArrayList<Filter>();

  public void addFilter(Filter filter) {
    filters.add(filter);
  }

  public Object invoke(Invoker invoker) throws ThriftException {
    int index = getFilterIndex();
    // List.get throws IndexOutOfBoundsException once the index passes the last filter.
    Filter filter = filters.get(index);
    return filter.invoke(invoker, this);
  }

  public void resetThreadLocal() {
    filterIndex.set(0);
  }

  private int getFilterIndex() {
    Integer index = filterIndex.get();
    if (index == null)
      index = 0;
    filterIndex.set(index + 1);
    return index;
  }
}
