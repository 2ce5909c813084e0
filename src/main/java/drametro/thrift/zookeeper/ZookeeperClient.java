package drametro.thrift.zookeeper;

import drametro.thrift.registry.NotifyListener;

import java.util.List;

/**
 * The ZooKeeper calls the registry makes.
 */
public interface ZookeeperClient {

    /**
     * Creates an ephemeral node, with persistent parents as needed.
     */
    void createEphemeral(String path);

    void delete(String path);

    /**
     * The children of path, empty when the path is not there.
     */
    List<String> getChildren(String path);

    /**
     * Passes each change of path's children to the listener as the full current list, empty when
     * the path goes away.
     */
    void addChildListener(String path, NotifyListener listener);

    /**
     * Matches the listener instance given to addChildListener; the path should be the same one.
     */
    void removeChildListener(String path, NotifyListener listener);
}
