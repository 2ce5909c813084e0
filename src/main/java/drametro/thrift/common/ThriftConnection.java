package drametro.thrift.common;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;

/**
 * One open connection to a provider, with the framed transport and compact protocol that
 * ServiceBean serves, and the generated client on it.
 */
public class ThriftConnection {

    private final TSocket socket;

    private final TFramedTransport transport;

    private final TServiceClient serviceClient;

    public ThriftConnection(Class<TServiceClient> serviceClientClass, String host, int port, int timeout)
            throws Exception {
        // The timeout, in milliseconds, bounds both connecting and each read until setTimeout
        // changes it.
        socket = new TSocket(host, port, timeout);
        transport = new TFramedTransport(socket);
        transport.open();
        // The generated client class needs a public constructor taking one TProtocol.
        serviceClient = serviceClientClass.getConstructor(TProtocol.class).newInstance(new TCompactProtocol(transport));
    }

    public void setTimeout(int timeout) {
        // Applies to later reads on this same socket, not only to the next call.
        socket.setTimeout(timeout);
    }

    public TServiceClient getServiceClient() {
        return serviceClient;
    }

    public void disconnect() {
        transport.close();
    }

    /**
     * False once disconnected, so the pool's validation drops the connection.
     */
    public boolean isValidate() {
        return transport.isOpen();
    }
}
