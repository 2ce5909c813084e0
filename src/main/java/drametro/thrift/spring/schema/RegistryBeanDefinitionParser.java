/*
 * Maps a thrift registry XML element to a RegistryBean definition. It copies the address, rootPath
 * and timeout attributes that ServiceBean later uses to build its ZooKeeper client and paths.
 */
package drametro.thrift.spring.schema;

import drametro.thrift.spring.RegistryBean;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RegistryBeanDefinitionParser extends AbstractBeanDefinitionParser<RegistryBean> {

    @Override
    protected Class<RegistryBean> getBeanClass() {
        return RegistryBean.class;
    }

    @Override
    protected void doParse(Element element, RootBeanDefinition beanDefinition, ParserContext parserContext) {
        beanDefinition.getPropertyValues().addPropertyValue("address", element.getAttribute("address"));
        beanDefinition.getPropertyValues().addPropertyValue("rootPath", element.getAttribute("rootPath"));
        beanDefinition.getPropertyValues().addPropertyValue("timeout", element.getAttribute("timeout"));
    }
}
