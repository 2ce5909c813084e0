/*
 * Binds each element name in the thrift XML namespace to the parser that turns it into a bean
 * definition.
 */
package drametro.thrift.spring.schema;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class ThriftNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        // Spring calls init before parsing, so these five element names are the ones that
        // namespace recognizes.
        registerBeanDefinitionParser("application", new ApplicationBeanDefinitionParser());
        registerBeanDefinitionParser("client", new ClientBeanDefinitionParser());
        registerBeanDefinitionParser("connectionPool", new ConnectionPoolBeanDefinitionParser());
        registerBeanDefinitionParser("registry", new RegistryBeanDefinitionParser());
        registerBeanDefinitionParser("service", new ServiceBeanDefinitionParser());
    }
}
