/*
 * Gives the tests fixed outcomes to check, chosen by the text and the delay sent.
 */
package drametro.thrift;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.test.EchoService;

/**
 * The tests' handler: "null" returns null, "fail" fails, "code:N" throws ThriftException(N).
 */
public class EchoHandler implements EchoService.Iface {

    @Override
    public String echo(String text) throws ThriftException {
        if ("fail".equals(text)) {
            throw new IllegalStateException("echo failed");
        }
        // For "code:7" the code is 7 and the message is the whole text. A non-numeric rest throws
        // NumberFormatException, and a null text throws NullPointerException at startsWith.
        if (text.startsWith("code:")) {
            throw new ThriftException(Integer.parseInt(text.substring(5)), text);
        }
        return "null".equals(text) ? null : text;
    }

    @Override
    public String slow(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still returns normally.
            Thread.currentThread().interrupt();
        }
        return "slept " + millis;
    }
}
