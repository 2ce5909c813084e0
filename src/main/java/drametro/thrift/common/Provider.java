/*
 * Stores one provider endpoint as a value. toString joins host, port and application with colons,
 * and fromString splits that name back into the fields. equals and hashCode compare all three
 * fields, so a provider parsed from its own node name equals the provider that wrote it.
 */
package drametro.thrift.common;

import java.util.Objects;

/**
 * A service provider; its toString is the node name under .../providers/ that fromString reads
 * back.
 */
public class Provider {

    private String host;

    private int port;

    private String application;

    /**
     * Reads a node name written by toString: "host:port:application".
     */
    public static Provider fromString(String str) {
        String[] parts = str.split(":", 3);
        Provider provider = new Provider();
        provider.setHost(parts[0]);
        provider.setPort(Integer.parseInt(parts[1]));
        provider.setApplication(parts[2]);
        return provider;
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

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Provider)) {
            return false;
        }
        Provider other = (Provider) o;
        // Objects.equals lets a null host or application match null.
        return port == other.port && Objects.equals(host, other.host)
                && Objects.equals(application, other.application);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, application);
    }

    @Override
    public String toString() {
        return host + ":" + port + ":" + application;
    }
}
