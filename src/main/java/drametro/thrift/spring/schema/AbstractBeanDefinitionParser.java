package drametro.thrift.spring.schema;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Registers one element as a bean of getBeanClass() under the element's id, or a generated name
 * where there is none, then hands its definition to doParse.
 */
public abstract class AbstractBeanDefinitionParser<T> implements BeanDefinitionParser {

    protected abstract Class<T> getBeanClass();

    protected abstract void doParse(Element element, RootBeanDefinition beanDefinition, ParserContext parserContext);

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        RootBeanDefinition beanDefinition = new RootBeanDefinition(getBeanClass());
        String id = element.getAttribute("id");
        // getAttribute gives an empty string, not null, for a missing attribute, so length zero
        // means no id.
        if (id.length() == 0) {
            id = parserContext.getReaderContext().generateBeanName(beanDefinition);
        }
        parserContext.getRegistry().registerBeanDefinition(id, beanDefinition);
        // The registry holds this same definition object, so properties added after registering
        // still apply. getBeanClass() must have an id property, since every definition gets one.
        beanDefinition.getPropertyValues().addPropertyValue("id", id);
        doParse(element, beanDefinition, parserContext);
        return beanDefinition;
    }
}
