/*
 * Maps a thrift application XML element to an ApplicationBean definition, copying only its name
 * attribute.
 */
package drametro.thrift.spring.schema;

import drametro.thrift.spring.ApplicationBean;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ApplicationBeanDefinitionParser extends AbstractBeanDefinitionParser<ApplicationBean> {

    @Override
    protected Class<ApplicationBean> getBeanClass() {
        return ApplicationBean.class;
    }

    @Override
    protected void doParse(Element element, RootBeanDefinition beanDefinition, ParserContext parserContext) {
        // An absent attribute comes back from DOM as an empty string, not null.
        beanDefinition.getPropertyValues().addPropertyValue("name", element.getAttribute("name"));
    }
}
