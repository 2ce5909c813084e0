/*
 * Runs one Thrift call on the client side by reflection. It borrows a connection from the pool
 * that ProviderConnectionManager picks, sets the per-call timeout, calls the method on the
 * connection's service client, and hands the connection back to its pool in the finally block.
 * Failures become ThriftException with code -1. The exception is a remote ThriftException is
 * rethrown as is, or turned into a null result when its code is 1. getHost and getPort read the
 * provider the manager last chose on the calling thread.
 */
package drametro.thrift.common;

import drametro.core.thrift.base.ThriftException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientInvoker implements Invoker {

    final static Logger logger = LoggerFactory.getLogger(ClientInvoker.class);

    private final Class<?> ifaceClass;

    private Method method;

    private Object[] args;

    private int timeout;

    private ProviderConnectionManager providerConnectionManager;

    public ClientInvoker(ProviderConnectionManager providerConnectionManager,
                         @SuppressWarnings("rawtypes") Class<TServiceClient> serviceClientClass,
                         final Class<?> ifaceClass, Method method, Object[] args, int timeout) {
        this.providerConnectionManager = providerConnectionManager;
        this.ifaceClass = ifaceClass;
        this.method = method;
        this.args = args;
        this.timeout = timeout;
    }

    public Class<?> getIfaceClass() {
        return ifaceClass;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Reads the provider recorded by the manager's latest pool lookup on the calling thread, not a
     * value stored in this invoker, so it matches this call only after invoke on the same thread.
     */
    public String getHost() {
        return this.providerConnectionManager.getCurrentProvider().getHost();
    }

    public int getPort() {
        return this.providerConnectionManager.getCurrentProvider().getPort();
    }

    @Override
    public Object invoke() throws ThriftException {
        Object returnObj = null;
        GenericObjectPool<ThriftConnection> connectionPool = null;
        ThriftConnection connection = null;

        try {
            // Each call may go to a different, randomly chosen provider; the lookup also records
            // that provider for getHost and getPort.
            connectionPool = providerConnectionManager.getProviderConnectionPool();
            // The manager's pool tests connections on borrow and blocks up to 100 ms when
            // maxActive connections are out; if it then throws, the Throwable catch turns that
            // into code -1.
            connection = connectionPool.borrowObject();
            // The timeout is set on every borrow because pooled connections are reused by invokers
            // that may have different timeouts.
            connection.setTimeout(timeout);
            TServiceClient client = connection.getServiceClient();
            returnObj = method.invoke(client, args);
        } catch (IllegalAccessException e) {
            logger.error("", e);
            throw new ThriftException(-1, e.getMessage());
        } catch (InvocationTargetException e) {
            // The service client's own exception is wrapped by Method.invoke and unwrapped here.
            Throwable t = e.getTargetException();
            if (t instanceof TTransportException) {
                TTransportException tte = (TTransportException) t;
                System.out.println(tte.getMessage());
                // A disconnected connection still goes back to the pool, where validation on
                // borrow can reject it.
                if (tte.getMessage() != null && tte.getMessage().indexOf("Read timed out") >= 0) {
                    /**
                     * 读超时后断开连接
                     */
                    connection.disconnect();
                }
            }

            if (t instanceof ThriftException) {
                ThriftException thriftRemoteException = (ThriftException) t;
                // Code 1 is what ServerInvoker sends when a non-void method returned null, so the
                // caller gets null back instead of an exception.
                if (thriftRemoteException.getCode() == 1) {
                    return null;
                }
                throw thriftRemoteException;
            } else {
                logger.error("", t);
                throw new ThriftException(-1, t.getMessage());
            }

        } catch (Throwable e) {
            logger.error("", e);
            throw new ThriftException(-1, e.getMessage());
        } finally {
            try {
                // connection stays null when borrowing failed, so nothing is returned; once
                // returned, the pool validates it again and may discard it.
                if (connection != null && connectionPool != null)
                    connectionPool.returnObject(connection);
            } catch (Throwable e) {

                logger.error("return connection error", e);
            }
        }
        return returnObj;
    }

}
