/*
 * Holds the registry element's settings as plain properties with getters and setters; nothing here
 * checks or converts them.
 */
package drametro.thrift.spring;

/**
 * The registry element: the ZooKeeper address and the root path that service nodes go under.
 */
public class RegistryBean {

    private String id;

    private String address;

    private String rootPath;

    /**
     * An int, so it reads 0 when it is never set.
     */
    private int timeout;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
