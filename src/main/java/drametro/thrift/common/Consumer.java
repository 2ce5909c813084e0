package drametro.thrift.common;

/**
 * A service consumer; its toString is the node name under .../consumers/.
 */
public class Consumer {

    private String host;

    private String application;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    @Override
    public String toString() {
        // Gives "host:application"; a null field shows as the text "null", e.g. "null:app".
        return host + ":" + application;
    }
}
