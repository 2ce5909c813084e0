package drametro.thrift.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

    /**
     * This host's address; the loopback address when the host name does not resolve.
     */
    public static String getLocalHost() {
        try {
            // This can itself be a loopback address when the host name maps to one.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
