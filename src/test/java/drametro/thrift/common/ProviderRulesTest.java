/*
 * Two unit checks: a provider's node name parses back to an equal Provider, and a fixed provider
 * list rejects an entry that has a host but no port.
 */
package drametro.thrift.common;

import static org.junit.Assert.assertEquals;

import drametro.thrift.spring.ConnectionPoolConfig;

import java.util.Arrays;

import org.junit.Test;

public class ProviderRulesTest {

    @Test
    public void nodeNameReadsBackAsEqualProvider() {
        Provider provider = new Provider();
        provider.setHost("127.0.0.1");
        provider.setPort(7911);
        provider.setApplication("monitor");
        assertEquals(provider, Provider.fromString(provider.toString()));
    }

    @Test(expected = RuntimeException.class)
    public void fixedListRejectsEntryWithoutPort() {
        new ProviderConnectionManager(Arrays.asList("127.0.0.1"), null, Object.class,
                ConnectionPoolConfig.DEFAULT_CONNECTION_POOL_CONFIG);
    }
}
