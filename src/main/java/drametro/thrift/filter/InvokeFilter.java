/*
 * Ends a chain by calling the invoker directly and returning its result. It never calls the chain
 * again, so it must be the last filter.
 */
package drametro.thrift.filter;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.common.Invoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokeFilter implements Filter {

  private static final Logger logger = LoggerFactory.getLogger(InvokeFilter.class);

  @Override
  public Object invoke(Invoker invoker, FilterChain filterChain) throws ThriftException {
    return invoker.invoke();
  }

}
