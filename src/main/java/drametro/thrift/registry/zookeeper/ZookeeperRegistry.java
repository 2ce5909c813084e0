/*
 * Passes each Registry call straight to one ZookeeperClient call and uses the url as the ZooKeeper
 * path. register creates the node, unregister deletes it, subscribe and unsubscribe add and remove
 * a child listener, and lookup lists the children.
 */
package drametro.thrift.registry.zookeeper;

import drametro.thrift.registry.NotifyListener;
import drametro.thrift.registry.Registry;
import drametro.thrift.zookeeper.ZookeeperClient;

import java.util.List;

/**
 * Registry on ZooKeeper: a registered url is an ephemeral node, so it goes with its process.
 */
public class ZookeeperRegistry implements Registry {

    private final ZookeeperClient zkClient;

    public ZookeeperRegistry(ZookeeperClient zkClient) {
        this.zkClient = zkClient;
    }

    @Override
    public void register(String url) {
        zkClient.createEphemeral(url);
    }

    @Override
    public void unregister(String url) {
        zkClient.delete(url);
    }

    @Override
    public void subscribe(String url, NotifyListener listener) {
        // The client keys the listener by its NotifyListener object, so unsubscribe must pass that
        // same object.
        zkClient.addChildListener(url, listener);
    }

    @Override
    public void unsubscribe(String url, NotifyListener listener) {
        zkClient.removeChildListener(url, listener);
    }

    @Override
    public List<String> lookup(String url) {
        return zkClient.getChildren(url);
    }
}
