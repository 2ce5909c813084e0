/*
 * Exposes a handler object as a Thrift service inside a Spring context, and optionally publishes
 * it in a ZooKeeper registry. Once its properties are set, it fills missing collaborators from the
 * context and builds a filter chain. It then starts a nonblocking Thrift server on one thread and,
 * when a registry is configured, registers the provider path on a second thread once the port
 * accepts connections. Each incoming call passes through a dynamic proxy of the interface into the
 * shared filter chain. The two threads coordinate only through the volatile startServerError and
 * server fields, and destroy undoes registration and server start in that order.
 */
package drametro.thrift.spring;

import drametro.thrift.common.Provider;
import drametro.thrift.common.ServerInvoker;
import drametro.thrift.common.utils.NetUtils;
import drametro.thrift.filter.FilterChain;
import drametro.thrift.filter.InvokeFilter;
import drametro.thrift.filter.MonitorFilter;
import drametro.thrift.monitor.MonitorService;
import drametro.thrift.registry.Registry;
import drametro.thrift.registry.zookeeper.ZookeeperRegistry;
import drametro.thrift.zookeeper.ZookeeperClient;
import drametro.thrift.zookeeper.zkclient.ZkclientZookeeperClient;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Map;

import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ServiceBean implements InitializingBean, ApplicationContextAware,
        DisposableBean {

    private transient ApplicationContext applicationContext;

    final static Logger LOG = LoggerFactory.getLogger(ServiceBean.class);

    private String host;
    private int port;
    /**
     * Number of worker threads handed to the selector server; it defaults to 32.
     */
    private int workThreadCount = 32;
    private Object handler;
    @SuppressWarnings("rawtypes")
    private Class<TBaseProcessor> processorClass;
    private Class<?> ifaceClass;
    private RegistryBean registryBean;
    private ApplicationBean applicationBean;
    private MonitorService.Iface monitorService;
    /**
     * One chain shared by every call on every worker thread. Filters are added in
     * afterPropertiesSet: a MonitorFilter first when a monitor service is found, then the
     * InvokeFilter last.
     */
    private FilterChain filterChain = new FilterChain();
    /**
     * Written by the server thread when startup or serving throws, and read by the registration
     * loop so it stops retrying; volatile makes the write visible across threads.
     */
    private volatile boolean startServerError;
    /**
     * Assigned on the server thread and read by destroy on the container thread; it stays null
     * until the server is built, in which case destroy skips the stop call.
     */
    private volatile TServer server;
    /**
     * Only created when a RegistryBean is available, so it is null exactly when registryBean is
     * null.
     */
    private Registry registry;
    private String id;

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

    public Object getHandler() {
        return handler;
    }

    public void setHandler(Object handler) {
        this.handler = handler;
    }

    @SuppressWarnings("rawtypes")
    public Class<TBaseProcessor> getProcessorClass() {
        return processorClass;
    }

    @SuppressWarnings("rawtypes")
    public void setProcessorClass(Class<TBaseProcessor> processorClass) {
        this.processorClass = processorClass;
    }

    public Class<?> getIfaceClass() {
        return ifaceClass;
    }

    public void setIfaceClass(Class<?> ifaceClass) {
        this.ifaceClass = ifaceClass;
    }

    public RegistryBean getRegistryBean() {
        return registryBean;
    }

    public void setRegistryBean(RegistryBean registryBean) {
        this.registryBean = registryBean;
    }

    /**
     * Resolves collaborators, validates the two required classes, builds the filter chain, then
     * starts the threads. The chain must be complete before the server thread starts, because
     * calls read it as soon as the server accepts them.
     */
    public void afterPropertiesSet() throws Exception {
        if (applicationBean == null) {
            applicationBean = applicationContext
                    .getBean(ApplicationBean.class);
        }
        if (applicationBean == null) {
            throw new RuntimeException("no applicationBean bean");
        }

        // When several RegistryBeans exist, the first one the context returns is used; when none
        // exists, the service runs without registration.
        if (registryBean == null) {
            Map<String, RegistryBean> map = applicationContext
                    .getBeansOfType(RegistryBean.class);
            if (map != null && map.size() > 0) {
                registryBean = map.values().iterator().next();
            }
        }

        // A null or empty host is replaced by the local address, which is used both for the
        // registration path and for the readiness probe socket.
        if (host == null || "".equals(host)) {
            host = NetUtils.getLocalHost();
        }

        if (ifaceClass == null) {
            throw new RuntimeException("no ifaceClass property");
        }

        if (processorClass == null) {
            throw new RuntimeException("no processorClass property");
        }

        if (monitorService == null) {
            Map<String, MonitorService.Iface> map = applicationContext
                    .getBeansOfType(MonitorService.Iface.class);
            if (map != null && map.size() > 0) {
                monitorService = map.values().iterator().next();
                if (monitorService != null) {
                    // The monitor filter is added only when the monitor service is found through
                    // this lookup; it is placed ahead of the InvokeFilter added next.
                    filterChain.addFilter(new MonitorFilter(1, monitorService));
                }
            }
        }
        // 加入默认filter
        filterChain.addFilter(new InvokeFilter());
        // serve() blocks until the server stops, so it runs on its own thread and this method
        // returns at once. Startup failures show up only as a log entry and the startServerError
        // flag.
        Thread startThread = new Thread(new ServiceStarter());
        startThread.start();
        if (registryBean != null) {
            ZookeeperClient zkClient = new ZkclientZookeeperClient(
                    registryBean.getAddress());
            registry = new ZookeeperRegistry(zkClient);
            Thread registryThread = new Thread(new RegisterHandle());
            registryThread.start();
        }

    }

    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Removes the provider path built from the same host, port and application as at registration,
     * so both paths match, then stops the server.
     */
    public void destroy() throws Exception {
        if (registryBean != null) {
            registry.unregister(getServicePath());
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds rootPath/ifaceName/providers/provider, where the provider part is the Provider's
     * toString of host, port and application name. For example, rootPath "/thrift" and interface
     * a.b.Foo give "/thrift/a.b.Foo/providers/" followed by that text.
     */
    private String getServicePath() {
        Provider providerInfo = new Provider();
        providerInfo.setHost(host);
        providerInfo.setPort(port);
        providerInfo.setApplication(applicationBean.getName());
        return registryBean.getRootPath() + "/" + ifaceClass.getName()
                + "/providers/" + providerInfo.toString();
    }

    class ServiceStarter implements Runnable {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void run() {
            // The proxy implements ifaceClass, so it fits the processor's constructor. The
            // processor class needs a public constructor taking exactly ifaceClass; otherwise
            // getConstructor throws and the catch below records the failure.
            Object handlerProxy = Proxy.newProxyInstance(
                    ServiceBean.class.getClassLoader(), new Class<?>[] { ifaceClass },
                    new ServiceInvocationHandler());
            try {
                Constructor<TBaseProcessor> constructor = processorClass.getConstructor(ifaceClass);
                TProcessor tprocessor = constructor.newInstance(handlerProxy);
                // Binds the configured port on all local addresses.
                TNonblockingServerSocket tnbSocketTransport = new TNonblockingServerSocket(
                        port);
                TThreadedSelectorServer.Args tnbArgs = new TThreadedSelectorServer.Args(tnbSocketTransport)
                        .workerThreads(workThreadCount);
                tnbArgs.processor(tprocessor);
                // Clients must use framed transport and the compact protocol to talk to this
                // server.
                tnbArgs.transportFactory(new TFramedTransport.Factory());
                tnbArgs.protocolFactory(new TCompactProtocol.Factory());
                server = new TThreadedSelectorServer(tnbArgs);
                server.serve();
            } catch (Throwable e) {
                startServerError = true;
                LOG.error("", e);
            }
        }
    }

    /**
     * Registers only after a plain TCP connect to host:port succeeds, which shows the server is
     * listening. It retries every 500 ms when either the connect or the register call throws, and
     * ends on success or when startServerError is set.
     */
    class RegisterHandle implements Runnable {
        public void run() {
            while (true) {
                if (startServerError) {
                    break;
                }
                Socket socket = null;
                try {
                    socket = new Socket(host, port);
                    registry.register(getServicePath());
                    LOG.info("registry service");
                    break;
                } catch (Throwable e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }
                } finally {
                    // The probe socket is closed on every attempt, whether registration succeeded
                    // or failed.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes each proxy call into the filter chain with a new ServerInvoker that carries the
     * handler, the called method and its arguments.
     */
    class ServiceInvocationHandler implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            ServerInvoker serverInvoker = new ServerInvoker(host, port, handler,
                    ifaceClass, monitorService, method, args);
            // The reset runs before every call, so per-thread chain state left by an earlier call
            // on the same worker thread does not carry over.
            filterChain.resetThreadLocal();
            return filterChain.invoke(serverInvoker);
        }
    }

    public int getWorkThreadCount() {
        return workThreadCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
