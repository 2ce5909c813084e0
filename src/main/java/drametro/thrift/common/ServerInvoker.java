/*
 * Runs one call on the server side: it calls the method on the handler object by reflection and
 * maps the outcome to ThriftException codes. A null result from a non-void method whose interface
 * declaration lists ThriftException becomes code 1, which ClientInvoker turns back into a null
 * return. A ThriftException from the handler passes through unchanged, an access error becomes -1,
 * and any other failure becomes -2. host, port and monitorService are only stored and exposed
 * through accessors here.
 */
package drametro.thrift.common;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.monitor.MonitorService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInvoker implements Invoker {

    private static final Logger logger = LoggerFactory.getLogger(ServerInvoker.class);

    private String host;
    private int port;
    private Object handler;
    private Class<?> ifaceClass;
    private MonitorService.Iface monitorService;
    private java.lang.reflect.Method method;
    private Object[] args;

    public ServerInvoker(String host, int port, Object handler, Class<?> ifaceClass,
                         MonitorService.Iface monitorService, Method method, Object[] args) {
        this.host = host;
        this.port = port;
        this.handler = handler;
        this.ifaceClass = ifaceClass;
        this.monitorService = monitorService;
        this.method = method;
        this.args = args;
    }

    public Object getHandler() {
        return handler;
    }

    public void setHandler(Object handler) {
        this.handler = handler;
    }

    public Class<?> getIfaceClass() {
        return ifaceClass;
    }

    public void setIfaceClass(Class<?> ifaceClass) {
        this.ifaceClass = ifaceClass;
    }

    public MonitorService.Iface getMonitorService() {
        return monitorService;
    }

    public void setMonitorService(MonitorService.Iface monitorService) {
        this.monitorService = monitorService;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Object invoke() throws ThriftException {
        try {
            // Primitive results come back boxed, so the null check below only applies to methods
            // with a reference return type.
            Object result = method.invoke(handler, args);
            /**
             * 非void方法返回null，且接口方法声明了ThriftException时，
             * 抛出code为1的ThriftException表示请求的资源不存在
             */
            if (result == null && !method.getReturnType().equals(Void.TYPE)) {
                // The exception list is read from the interface method with the same name and
                // parameter types, because an implementing method may leave out its throws clause;
                // if no such interface method exists, NoSuchMethodException leads to code -2.
                Class<?>[] exceptions =
                        ifaceClass.getMethod(method.getName(), method.getParameterTypes()).getExceptionTypes();

                for (Class<?> c : exceptions) {
                    if (c.equals(ThriftException.class)) {
                        throw new ThriftException(1,
                                                  "return value is null, so i think, request resource not exists");
                    }
                }
            }
            return result;
        } catch (ThriftException e) {
            // Passes the code-1 exception built above through unchanged; without this clause the
            // Throwable catch would turn it into code -2.
            throw e;
        } catch (IllegalAccessException e) {
            logger.error("", e);
            throw new ThriftException(-1, e.getMessage());
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getTargetException();
            // If there is no target exception, the wrapper's own message is sent with code -2.
            if (t != null) {
                if (t instanceof ThriftException) {
                    throw ((ThriftException) t);
                } else {
                    logger.error("", t);
                    throw new ThriftException(-2, t.getMessage());
                }
            } else {
                logger.error("", ex);
                throw new ThriftException(-2, ex.getMessage());
            }
        } catch (Throwable t) {
            logger.error("", t);
            // Covers other failures of Method.invoke, such as IllegalArgumentException for
            // arguments that do not match or NullPointerException when handler is null.
            throw new ThriftException(-2, t.getMessage());
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

}
