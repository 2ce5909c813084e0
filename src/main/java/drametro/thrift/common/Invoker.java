/*
 * Common contract for the client-side and server-side calls: the target interface, method and
 * endpoint, and one call that reports failure as ThriftException.
 */
package drametro.thrift.common;

import drametro.core.thrift.base.ThriftException;

import java.lang.reflect.Method;

public interface Invoker {

    Class<?> getIfaceClass();

    Method getMethod();

    String getHost();

    int getPort();

    Object invoke() throws ThriftException;
}
