/*
 * Keeps the list of providers for one Thrift service, builds a connection pool per provider on
 * demand, and gives ClientInvoker the pool of a randomly chosen provider. The registry constructor
 * fills the list from a lookup and subscribes, so each change notification closes pools of
 * providers that disappeared and swaps in the new list. The list constructor takes fixed
 * "host:port" entries that are never updated. The provider list is guarded by a read/write lock,
 * pools sit in a concurrent map keyed by Provider, and each thread's latest pick is kept in a
 * thread-local for getCurrentProvider.
 */
package drametro.thrift.common;

import drametro.thrift.registry.NotifyListener;
import drametro.thrift.registry.Registry;
import drametro.thrift.spring.ConnectionPoolConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.TServiceClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装ConnectionPool，管理Provider，向Invoker提供客户端引用
 */
public class ProviderConnectionManager {

    final static Logger logger = LoggerFactory.getLogger(ProviderConnectionManager.class);
    /**
     * 使用ThreadLocal方式保存当前线程正在访问的provider
     */
    private final static ThreadLocal<Provider> currentProvider = new ThreadLocal<Provider>();

    private Registry registry;

    /**
     * Replaced as a whole under the write lock and read under the read lock when a provider is
     * picked.
     */
    private List<Provider> providers = new ArrayList<Provider>();

    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Keys match by Provider equality; an entry is created on the first pick of a provider and
     * removed when a notification drops it.
     */
    private ConcurrentHashMap<Provider, GenericObjectPool<ThriftConnection>> connectionPoolMap =
            new ConcurrentHashMap<Provider, GenericObjectPool<ThriftConnection>>();

    private Class<TServiceClient> serviceClientClass;
    private ConnectionPoolConfig poolConfig;

    private final Class<?> ifaceClass;

    public ProviderConnectionManager(Registry registry,
                                     final String path,
                                     Class<TServiceClient> serviceClientClass,
                                     final Class<?> ifaceClass,
                                     ConnectionPoolConfig poolConfig) {
        this.serviceClientClass = serviceClientClass;
        this.poolConfig = poolConfig;
        this.ifaceClass = ifaceClass;
        // Only the initial list; after subscribe, every notification replaces it completely.
        List<String> providerList = registry.lookup(path);
        logger.info("lookup providers: " + providerList);
        for (String providerInfo : providerList) {
            providers.add(Provider.fromString(providerInfo));
        }
        this.registry = registry;
        // Each notification is treated as the full current provider list, not a change set,
        // because the whole list is replaced with it.
        registry.subscribe(path, new NotifyListener() {
            @Override
            public void notify(List<String> pathList) {
                logger.debug(path + " changed " + pathList);
                // The set drops duplicate entries, so a provider listed twice in pathList is
                // picked with the same odds as the others.
                Set<Provider> set = new HashSet<Provider>(pathList.size());
                for (String providerInfo : pathList) {
                    Provider p = Provider.fromString(providerInfo);
                    set.add(p);
                }

                // This loop reads the provider list without the lock while other threads may pick
                // from it. A removed pool is closed, and connections still borrowed from it are
                // closed when they come back.
                for (Provider p : providers) {
                    if (!set.contains(p)) {
                        if (connectionPoolMap.containsKey(p)) {
                            try {
                                // remove returns the pool that was just found, and close discards
                                // its idle connections.
                                connectionPoolMap.remove(p).close();
                            } catch (Exception e) {
                                logger.error("close connection pool error", e);
                            }
                        }
                    }
                }

                // Added providers get no pool here; one is built the first time a caller picks
                // them.
                replaceAllProviders(set);
            }
        });
    }

    public ProviderConnectionManager(List<String> providerList,
                                     Class<TServiceClient> serviceClientClass,
                                     final Class<?> ifaceClass,
                                     ConnectionPoolConfig poolConfig) {
        // An empty list fails at construction rather than at the first call.
        if (providerList == null || providerList.size() == 0) {
            throw new RuntimeException("providerList can not bu null");
        }
        this.serviceClientClass = serviceClientClass;
        this.poolConfig = poolConfig;
        this.ifaceClass = ifaceClass;
        for (String providerInfo : providerList) {
            // "localhost:9090" splits into host "localhost" and port 9090; an entry without a
            // colon or with more than one splits into a different count and is rejected.
            String[] hostAndPort = providerInfo.split(":");
            if (hostAndPort.length != 2) {
                throw new RuntimeException("");
            }
            Provider p = new Provider();
            p.setHost(hostAndPort[0]);
            // A non-numeric port makes Integer.valueOf throw NumberFormatException.
            p.setPort(Integer.valueOf(hostAndPort[1]));
            providers.add(p);
        }
    }

    public GenericObjectPool<ThriftConnection> getProviderConnectionPool() {
        final Provider provider = this.getProvidersRandom();
        logger.debug("from " + provider.getHost() + ":" + provider.getPort());
        GenericObjectPool<ThriftConnection> connectionPool = connectionPoolMap.get(provider);
        // The map is checked again inside the lock before a pool is built; the result is stored in
        // the map after the lock is released.
        if (connectionPool == null) {
            synchronized (this) {
                connectionPool = connectionPoolMap.get(provider);
                if (connectionPool == null) {
                    // Pool settings: at most maxActive connections, callers block up to 100 ms
                    // when all are borrowed, and connections are validated both on borrow and on
                    // return, with failing ones destroyed.
                    connectionPool = new GenericObjectPool<ThriftConnection>(
                                                                             new BasePoolableObjectFactory<ThriftConnection>() {
                                                                                 @Override
                                                                                 public ThriftConnection makeObject() throws Exception {
                                                                                     // Each connection targets the provider captured for
                                                                                     // this pool and starts with the config's method
                                                                                     // timeout; ClientInvoker overrides the timeout on
                                                                                     // every borrow.
                                                                                     return new ThriftConnection(
                                                                                                                 serviceClientClass,
                                                                                                                 provider.getHost(),
                                                                                                                 provider.getPort(),
                                                                                                                 poolConfig.getMethodTimeout());
                                                                                 }

                                                                                 public void destroyObject(ThriftConnection o)
                                                                                                                              throws Exception {
                                                                                     // Called when the pool discards a connection, for
                                                                                     // example after failed validation or when the pool
                                                                                     // is closed.
                                                                                     o.disconnect();
                                                                                 }

                                                                                 @Override
                                                                                 public boolean validateObject(ThriftConnection obj) {
                                                                                     // The pool uses this on borrow and on return to
                                                                                     // decide whether to keep the connection.
                                                                                     return obj.isValidate();
                                                                                 }
                                                                             },
                                                                             poolConfig.getMaxActive(),
                                                                             GenericObjectPool.WHEN_EXHAUSTED_BLOCK,
                                                                             100L, true, true);
                }
            }// end synchronized(this)
            connectionPoolMap.put(provider, connectionPool);
        }
        return connectionPool;
    }

    /**
     * Returns null on a thread that has not yet picked a provider.
     */
    public Provider getCurrentProvider() {
        return currentProvider.get();
    }

    /**
     * 随机选择一个provider进行连接
     */
    private Provider getProvidersRandom() {
        // The read lock lets many callers pick at once and only waits while a notification is
        // replacing the list.
        lock.readLock().lock();
        try {
            // For example, if the registry reported no providers, this fails with the interface
            // name before any pool is touched.
            if (providers.size() == 0) {
                throw new RuntimeException("no providers for " + ifaceClass.getName());
            }
            Random random = new Random();
            // nextInt(n) yields 0 to n-1, so with three providers each is chosen with probability
            // 1/3.
            int index = random.nextInt(providers.size());
            Provider provider = providers.get(index);
            // Recorded so ClientInvoker.getHost and getPort can report the endpoint this thread
            // used.
            currentProvider.set(provider);
            return provider;
        } finally {
            lock.readLock().unlock();
        }
    }

    private void replaceAllProviders(Collection<Provider> providers) {
        // Clearing and refilling under the write lock means pickers never see a half-filled list.
        lock.writeLock().lock();
        try {
            this.providers.clear();
            this.providers.addAll(providers);
        } finally {
            lock.writeLock().unlock();
        }
    }

}
