/*
 * Makes two echo calls that succeed and one that fails through the registry client. It then checks
 * the RecordingMonitor bean once a second for up to 90 s. It waits for an echo record with from
 * equal to 1 that counts 2 successes and 1 failure under the service interface's name.
 */
package drametro.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.monitor.MonitorDataModel;
import drametro.thrift.test.EchoService;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MonitorJobTest {

    @Test
    public void servedCallsAreCountedAndSentToTheMonitor() throws Exception {
        ClassPathXmlApplicationContext context = EchoContext.start();
        try {
            EchoService.Iface client = (EchoService.Iface) context.getBean("registryClient");
            client.echo("a");
            client.echo("b");
            try {
                // EchoHandler throws on "fail", so this call ends in a ThriftException and counts
                // as a failure.
                client.echo("fail");
            } catch (ThriftException expected) {
            }
            RecordingMonitor monitor = context.getBean(RecordingMonitor.class);
            // The first send comes 60 s after the service started.
            for (int i = 0; i < 90; i++) {
                // received is a CopyOnWriteArrayList, so this loop walks a snapshot while collect
                // may add records on another thread.
                for (MonitorDataModel data : monitor.received) {
                    if (data.getFrom() == 1 && "echo".equals(data.getMethod())) {
                        assertEquals("drametro.thrift.test.EchoService$Iface", data.getServiceName());
                        assertEquals(2, data.getSuccess());
                        assertEquals(1, data.getFailure());
                        return;
                    }
                }
                // 90 tries of 1 s leave about 30 s past the first send.
                Thread.sleep(1000);
            }
            fail("no statistics of echo reached the monitor");
        } finally {
            context.close();
        }
    }
}
