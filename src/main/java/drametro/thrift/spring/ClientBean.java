/*
 * Spring factory bean that exposes a Thrift service interface as a dynamic proxy; each call goes
 * through a filter chain to remote providers. afterPropertiesSet fills in missing collaborators
 * from the application context and builds the chain: an optional MonitorFilter, then InvokeFilter.
 * It then creates a ProviderConnectionManager from either a fixed provider list or a ZooKeeper
 * provider path, and in the second case registers this consumer. Each proxy call builds a
 * ClientInvoker with the chosen timeout and starts the chain from its first filter. destroy
 * unregisters the consumer path when a registry was created.
 */
package drametro.thrift.spring;

import drametro.thrift.common.ClientInvoker;
import drametro.thrift.common.Consumer;
import drametro.thrift.common.Invoker;
import drametro.thrift.common.Method;
import drametro.thrift.common.Provider;
import drametro.thrift.common.ProviderConnectionManager;
import drametro.thrift.common.ThriftConnection;
import drametro.thrift.common.utils.NetUtils;
import drametro.thrift.filter.FilterChain;
import drametro.thrift.filter.InvokeFilter;
import drametro.thrift.filter.MonitorFilter;
import drametro.thrift.monitor.MonitorService;
import drametro.thrift.registry.Registry;
import drametro.thrift.registry.zookeeper.ZookeeperRegistry;
import drametro.thrift.zookeeper.ZookeeperClient;
import drametro.thrift.zookeeper.zkclient.ZkclientZookeeperClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.TServiceClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ClientBean implements FactoryBean, ApplicationContextAware, InitializingBean, DisposableBean {

  static final Logger logger = LoggerFactory.getLogger(ServiceBean.class);

  private transient ApplicationContext applicationContext;

  private Class<TServiceClient> serviceClientClass;

  private Class<?> ifaceClass;

  private RegistryBean registryConfig;

  private ApplicationBean applicationBean;

  private Registry registry;

  private ConnectionPoolConfig poolConfig;

  private List<String> providers;

  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  private MonitorService.Iface monitorService;

  /**
   * Shared by every proxy call. Filters run in the order afterPropertiesSet adds them.
   */
  private FilterChain filterChain = new FilterChain();

  private ProviderConnectionManager providerConnectionManager;

  private List<Method> methods;

  /**
   * Per-method timeout overrides keyed by method name only, so overloaded methods share one entry.
   * A later entry with the same name replaces an earlier one.
   */
  private Map<String, Integer> timeoutMap = new HashMap<String, Integer>();

  private ConcurrentHashMap<Provider, GenericObjectPool<ThriftConnection>> connectionPoolMap = new ConcurrentHashMap<Provider, GenericObjectPool<ThriftConnection>>();
  private String id;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Override
  public void destroy() throws Exception {
    // registry is set only on the registry branch of afterPropertiesSet. With fixed providers
    // nothing is unregistered, even if a registryConfig was found.
    if (registryConfig != null && registry != null) {
      registry.unregister(getPath());
      logger.info("unregistry consumer");
    }
  }

  @Override
  public Object getObject() throws Exception {
    // Each getObject call creates a new proxy. Spring caches the first one because isSingleton
    // returns true.
    return Proxy.newProxyInstance(ClientBean.class.getClassLoader(), new Class[] { ifaceClass },
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            // For example, with a default of 3000 and a methods entry naming "get" with 500, get
            // uses 500 and every other method uses 3000.
            int timeout = poolConfig.getMethodTimeout();
            if (timeoutMap.containsKey(method.getName()))
              timeout = timeoutMap.get(method.getName());
            Invoker invoker = new ClientInvoker(providerConnectionManager, serviceClientClass, ifaceClass, method,
                args, timeout);
            // Must come before invoke. The filter index is per thread and outlives the previous
            // call, which left it past InvokeFilter, so the chain would otherwise start out of
            // range.
            filterChain.resetThreadLocal();
            return filterChain.invoke(invoker);
          }
        });
  }

  @Override
  public Class<?> getObjectType() {
    return getIfaceClass();
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    if (applicationBean == null) {
      // getBean(Class) throws when no single matching bean exists.
      applicationBean = applicationContext.getBean(ApplicationBean.class);
    }
    if (applicationBean == null) {
      throw new RuntimeException("no applicationBean bean");
    }

    if (registryConfig == null) {
      Map<String, RegistryBean> map = applicationContext.getBeansOfType(RegistryBean.class);
      if (map != null && map.size() > 0) {
        // When several registry beans exist, the first one the map yields is used.
        registryConfig = map.values().iterator().next();
      }
    }
    // At least one provider source is required: a registry or an explicit provider list.
    if (registryConfig == null && (providers == null || providers.size() == 0)) {
      throw new RuntimeException("not set registryConfig or providers");
    }

    if (monitorService == null) {
      Map<String, MonitorService.Iface> map = applicationContext.getBeansOfType(MonitorService.Iface.class);
      if (map != null && map.size() > 0) {
        monitorService = map.values().iterator().next();
        if (monitorService != null) {
          // Added before InvokeFilter so its timing and counts cover the actual remote call.
          filterChain.addFilter(new MonitorFilter(0, monitorService));
        }
      }
    }

    if (poolConfig == null) {
      Map<String, ConnectionPoolConfig> map = applicationContext.getBeansOfType(ConnectionPoolConfig.class);
      if (map != null && map.size() > 0) {
        poolConfig = map.values().iterator().next();
      } else {
        // The shared default instance: maxActive 1, methodTimeout 3000.
        poolConfig = ConnectionPoolConfig.DEFAULT_CONNECTION_POOL_CONFIG;
      }
    }
    // Must be added last, because it ends the chain without calling it further.
    filterChain.addFilter(new InvokeFilter());

    // Explicit providers win over the registry, in which case no registry or consumer registration
    // is created.
    if (providers != null && providers.size() > 0) {
      providerConnectionManager = new ProviderConnectionManager(providers, serviceClientClass, ifaceClass, poolConfig);
    } else {
      // For example, root "/rpc" and interface "a.B" give "/rpc/a.B/providers".
      String providerPath = registryConfig.getRootPath() + "/" + ifaceClass.getName() + "/providers";
      ZookeeperClient zkClient = new ZkclientZookeeperClient(registryConfig.getAddress());
      registry = new ZookeeperRegistry(zkClient);
      providerConnectionManager = new ProviderConnectionManager(registry, providerPath, serviceClientClass,
          ifaceClass, poolConfig);
      // Registers under the sibling "consumers" node; destroy removes the same path.
      registry.register(getPath());
      logger.info("registry consumer");
    }

    if (methods != null) {
      for (Method method : methods) {
        timeoutMap.put(method.getName(), method.getTimeout());
      }
    }

  }

  /**
   * Builds "<root>/<iface>/consumers/<consumer>", where the consumer text comes from the local
   * host and application name. It needs registryConfig to be non-null.
   */
  private String getPath() {
    Consumer consumer = new Consumer();
    consumer.setHost(NetUtils.getLocalHost());
    consumer.setApplication(applicationBean.getName());
    return registryConfig.getRootPath() + "/" + ifaceClass.getName() + "/consumers/" + consumer.toString();
  }

  public Class<TServiceClient> getServiceClientClass() {
    return serviceClientClass;
  }

  public void setServiceClientClass(Class<TServiceClient> serviceClientClass) {
    this.serviceClientClass = serviceClientClass;
  }

  public Class<?> getIfaceClass() {
    return ifaceClass;
  }

  public void setIfaceClass(Class<?> ifaceClass) {
    this.ifaceClass = ifaceClass;
  }

  public RegistryBean getRegistryConfig() {
    return registryConfig;
  }

  public void setRegistryConfig(RegistryBean registryConfig) {
    this.registryConfig = registryConfig;
  }

  public ConnectionPoolConfig getPoolConfig() {
    return poolConfig;
  }

  public void setPoolConfig(ConnectionPoolConfig poolConfig) {
    this.poolConfig = poolConfig;
  }

  public void setProviders(List<String> providers) {
    this.providers = providers;
  }

  public void setMethods(List<Method> methods) {
    this.methods = methods;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

}
