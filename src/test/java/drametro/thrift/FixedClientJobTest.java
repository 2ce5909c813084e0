/*
 * Checks the fixedClient bean. A plain echo answers, a call that the server holds for 1000 ms
 * fails with code -1, and a later echo on the same client still answers, so the method timeout
 * breaks only the call that ran over.
 */
package drametro.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.test.EchoService;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class FixedClientJobTest {

    @Test
    public void fixedProviderAnswersAndMethodTimeoutFailsOnlyThatCall() throws Exception {
        ClassPathXmlApplicationContext context = EchoContext.start();
        try {
            EchoService.Iface client = (EchoService.Iface) context.getBean("fixedClient");
            assertEquals("hello", client.echo("hello"));
            try {
                client.slow(1000);
                fail("slow outlived its 200 ms timeout");
            } catch (ThriftException e) {
                assertEquals(-1, e.getCode());
            }
            assertEquals("again", client.echo("again"));
        } finally {
            context.close();
        }
    }
}
