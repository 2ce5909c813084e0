/*
 * The first start builds one embedded ZooKeeper server in a temp directory, and later starts reuse
 * it. Each start puts the ZooKeeper address and a newly picked port into system properties before
 * it loads the context. It then calls slow(0) through the registry client until a call succeeds.
 */
package drametro.thrift;

import drametro.thrift.test.EchoService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts echo-context.xml as Main starts its contexts: against an embedded ZooKeeper server on a
 * free loopback port, with the echo service on another, once the registry client reaches it.
 */
final class EchoContext {

    /**
     * Null until the first start. Tests in one JVM therefore share one server and its nodes.
     */
    static String zookeeperAddress;

    static ClassPathXmlApplicationContext start() throws Exception {
        if (zookeeperAddress == null) {
            File dir = Files.createTempDirectory("zookeeper").toFile();
            // Port 0 lets the OS choose a free port; 60 is the maximum number of client
            // connections.
            ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
            factory.startup(new ZooKeeperServer(dir, dir, 2000));
            zookeeperAddress = "127.0.0.1:" + factory.getLocalPort();
        }
        System.setProperty("zk.address", zookeeperAddress);
        // The socket closes right away, so the port is only likely to be free still when the
        // service binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("service.port", String.valueOf(socket.getLocalPort()));
        }
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("echo-context.xml");
        EchoService.Iface client = (EchoService.Iface) context.getBean("registryClient");
        // Retries up to 101 calls 100 ms apart, about 10 s in all, then rethrows the last failure.
        for (int i = 0; ; i++) {
            try {
                client.slow(0);
                return context;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
