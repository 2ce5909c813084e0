/*
 * Fits zkclient's ZkClient to the ZookeeperClient calls. The constructor opens one ZkClient, and
 * every method shares it. Each NotifyListener is wrapped in a zkclient child listener, and the
 * wrapper is kept in a map so that removeChildListener can find it to unsubscribe.
 */
package drametro.thrift.zookeeper.zkclient;

import drametro.thrift.registry.NotifyListener;
import drametro.thrift.zookeeper.ZookeeperClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNoNodeException;

/**
 * ZookeeperClient on zkclient's ZkClient.
 */
public class ZkclientZookeeperClient implements ZookeeperClient {

    private final ZkClient client;

    /**
     * Keyed by the caller's listener. Adding the same listener twice replaces the stored wrapper,
     * so only the later wrapper can be unsubscribed.
     */
    private final ConcurrentMap<NotifyListener, IZkChildListener> childListeners =
            new ConcurrentHashMap<NotifyListener, IZkChildListener>();

    public ZkclientZookeeperClient(String address) {
        client = new ZkClient(address);
    }

    @Override
    public void createEphemeral(String path) {
        // For "/root/svc/providers/node", this creates "/root/svc/providers" and any missing
        // ancestors as persistent nodes. When the only slash is at index 0, the parent is the root
        // and this step is skipped.
        int i = path.lastIndexOf('/');
        if (i > 0) {
            client.createPersistent(path.substring(0, i), true);
        }
        client.createEphemeral(path);
    }

    @Override
    public void delete(String path) {
        client.delete(path);
    }

    @Override
    public List<String> getChildren(String path) {
        try {
            return client.getChildren(path);
        } catch (ZkNoNodeException e) {
            // A missing path reads as an empty list rather than an exception.
            return Collections.emptyList();
        }
    }

    @Override
    public void addChildListener(String path, final NotifyListener listener) {
        IZkChildListener childListener = new IZkChildListener() {
            @Override
            public void handleChildChange(String parentPath, List<String> currentChilds) {
                // A null child list becomes an empty list, which keeps the interface's rule for a
                // path that goes away.
                listener.notify(currentChilds == null ? Collections.<String>emptyList() : currentChilds);
            }
        };
        childListeners.put(listener, childListener);
        client.subscribeChildChanges(path, childListener);
    }

    @Override
    public void removeChildListener(String path, NotifyListener listener) {
        // remove returns null for a listener that was never added or was already removed; then
        // nothing is unsubscribed.
        IZkChildListener childListener = childListeners.remove(listener);
        if (childListener != null) {
            client.unsubscribeChildChanges(path, childListener);
        }
    }
}
