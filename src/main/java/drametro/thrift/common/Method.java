package drametro.thrift.common;

/**
 * A client method's own timeout in milliseconds, from a method element of the client.
 */
public class Method {

    private String name;

    /**
     * In milliseconds; left unset, the int stays 0.
     */
    private int timeout;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
