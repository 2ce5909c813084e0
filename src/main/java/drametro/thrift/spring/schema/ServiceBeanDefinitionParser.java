/*
 * Maps a thrift service XML element to a ServiceBean definition. It copies host, port and the
 * interface and processor class names as strings, and wires the handler as a reference to another
 * bean by id.
 */
package drametro.thrift.spring.schema;

import drametro.thrift.spring.ServiceBean;

import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ServiceBeanDefinitionParser extends AbstractBeanDefinitionParser<ServiceBean> {

    @Override
    protected Class<ServiceBean> getBeanClass() {
        return ServiceBean.class;
    }

    @Override
    protected void doParse(Element element, RootBeanDefinition beanDefinition, ParserContext parserContext) {
        beanDefinition.getPropertyValues().addPropertyValue("host", element.getAttribute("host"));
        beanDefinition.getPropertyValues().addPropertyValue("port", element.getAttribute("port"));
        // Class names stay strings here; Spring converts them to Class objects when it sets the
        // properties.
        beanDefinition.getPropertyValues().addPropertyValue("ifaceClass", element.getAttribute("ifaceClass"));
        beanDefinition.getPropertyValues().addPropertyValue("processorClass", element.getAttribute("processorClass"));
        // A reference to the handler bean, so the service gets that singleton wherever the XML
        // defines it.
        String handlerId = element.getAttribute("handler");
        beanDefinition.getPropertyValues().addPropertyValue("handler", new RuntimeBeanReference(handlerId));
    }
}
