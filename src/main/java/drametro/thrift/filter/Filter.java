/*
 * One filter step: handles an invocation and may pass it along the given chain.
 */
package drametro.thrift.filter;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.common.Invoker;

public interface Filter {

  Object invoke(Invoker invoker, FilterChain filterChain) throws ThriftException;

}
