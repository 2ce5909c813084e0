/*
 * Follows one provider from start to destroy. After start, the providers node lists exactly this
 * service, the registry client reaches it, and the ServiceBean holds the echoHandler bean. After
 * destroy, the node is gone, client calls fail with a "no providers" message, and the port stops
 * taking connections.
 */
package drametro.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.spring.ServiceBean;
import drametro.thrift.test.EchoService;
import drametro.thrift.zookeeper.zkclient.ZkclientZookeeperClient;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RegistryJobTest {

    @Test
    public void serviceIsFoundThroughTheRegistryUntilItsDestroy() throws Exception {
        ClassPathXmlApplicationContext context = EchoContext.start();
        try {
            String providers = "/test/drametro.thrift.test.EchoService$Iface/providers";
            ZkclientZookeeperClient zookeeper = new ZkclientZookeeperClient(EchoContext.zookeeperAddress);
            assertEquals(Arrays.asList("127.0.0.1:" + System.getProperty("service.port") + ":test"),
                    zookeeper.getChildren(providers));
            EchoService.Iface client = (EchoService.Iface) context.getBean("registryClient");
            assertEquals("hello", client.echo("hello"));

            ServiceBean service = context.getBean("echoService", ServiceBean.class);
            assertSame(context.getBean("echoHandler"), service.getHandler());

            service.destroy();
            // Expects the node to be gone by the time destroy returns.
            assertTrue(zookeeper.getChildren(providers).isEmpty());
            // Calls fail on the closed connection until the registry's notice empties the list.
            String failure = "";
            // Up to 50 tries 100 ms apart, about 5 s; the loop ends at the first "no providers"
            // message.
            for (int i = 0; i < 50 && !failure.startsWith("no providers"); i++) {
                try {
                    client.echo("hello");
                } catch (ThriftException e) {
                    // Adding to "" turns a null message into "null", so startsWith is never called
                    // on null.
                    failure = "" + e.getMessage();
                }
                Thread.sleep(100);
            }
            assertTrue("the client still calls a provider that left the registry", failure.startsWith("no providers"));
            for (int i = 0; ; i++) {
                // Each connect that succeeds means the port still listens. After 50 of them the
                // assertion fails, and a ConnectException ends the loop.
                try (Socket socket = new Socket("127.0.0.1", service.getPort())) {
                    assertTrue("the destroyed service still accepts connections", i < 50);
                    Thread.sleep(100);
                } catch (ConnectException e) {
                    break;
                }
            }
        } finally {
            context.close();
        }
    }
}
