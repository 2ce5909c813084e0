/*
 * One context serves the whole class. It is opened in @BeforeClass, closed in @AfterClass and
 * shared through static fields. Each test sends a text that makes EchoHandler return null, throw a
 * plain exception or throw its own ThriftException, and checks what the registry client gets.
 */
package drametro.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.test.EchoService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * ServerInvoker's codes as the registry client sees them.
 */
public class ServerInvokerCodesTest {

    /**
     * Static because JUnit calls the class setup and teardown as static methods and creates a new
     * instance for each test.
     */
    private static ClassPathXmlApplicationContext context;
    private static EchoService.Iface client;

    @BeforeClass
    public static void start() throws Exception {
        context = EchoContext.start();
        client = (EchoService.Iface) context.getBean("registryClient");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void nullResultComesBackAsNull() throws Exception {
        assertNull(client.echo("null"));
    }

    @Test
    public void handlerFailureIsCodeMinusTwo() throws Exception {
        // A plain IllegalStateException from the handler reaches the client as code -2.
        assertEquals(-2, codeOf("fail"));
    }

    @Test
    public void handlersOwnCodeIsKept() throws Exception {
        assertEquals(7, codeOf("code:7"));
    }

    /**
     * Returns the code of the ThriftException that the call throws. A call that returns normally
     * fails the test; the return 0 is never reached, since fail throws.
     */
    private static int codeOf(String text) throws Exception {
        try {
            client.echo(text);
        } catch (ThriftException e) {
            return e.getCode();
        }
        fail("no ThriftException for " + text);
        return 0;
    }
}
