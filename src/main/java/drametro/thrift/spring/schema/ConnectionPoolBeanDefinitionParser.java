/*
 * Maps a thrift connectionPool XML element to a ConnectionPoolConfig definition with its maxActive
 * and methodTimeout attributes.
 */
package drametro.thrift.spring.schema;

import drametro.thrift.spring.ConnectionPoolConfig;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ConnectionPoolBeanDefinitionParser  extends AbstractBeanDefinitionParser<ConnectionPoolConfig> {

    @Override
    protected Class<ConnectionPoolConfig> getBeanClass() {
        return ConnectionPoolConfig.class;
    }

    @Override
    protected void doParse(Element element, RootBeanDefinition beanDefinition, ParserContext parserContext) {
        // Values are passed as strings; Spring converts them to the property types when it creates
        // the bean.
        beanDefinition.getPropertyValues().addPropertyValue("maxActive", element.getAttribute("maxActive"));
        beanDefinition.getPropertyValues().addPropertyValue("methodTimeout", element.getAttribute("methodTimeout"));
    }
}
