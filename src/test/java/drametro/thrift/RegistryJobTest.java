package drametro.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.spring.ServiceBean;
import drametro.thrift.test.EchoService;
import drametro.thrift.zookeeper.zkclient.ZkclientZookeeperClient;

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

            context.getBean("echoService", ServiceBean.class).destroy();
            assertTrue(zookeeper.getChildren(providers).isEmpty());
            for (int i = 0; i < 50; i++) {
                try {
                    client.echo("hello");
                    Thread.sleep(100);
                } catch (ThriftException e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith("no providers"));
                    return;
                }
            }
            fail("the client still calls a provider that left the registry");
        } finally {
            context.close();
        }
    }
}
