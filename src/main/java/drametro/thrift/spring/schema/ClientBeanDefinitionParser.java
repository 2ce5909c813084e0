/*
 * Maps a thrift client XML element to a ClientBean definition. It copies the interface and client
 * class names, then collects the provider texts and per-method timeouts from its child elements.
 */
package drametro.thrift.spring.schema;

import drametro.thrift.common.Method;
import drametro.thrift.spring.ClientBean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientBeanDefinitionParser extends AbstractBeanDefinitionParser<ClientBean> {

    @Override
    protected Class<ClientBean> getBeanClass() {
        return ClientBean.class;
    }

    @Override
    protected void doParse(Element element, RootBeanDefinition beanDefinition, ParserContext parserContext) {
        System.out.println(element);
        beanDefinition.getPropertyValues().addPropertyValue("ifaceClass", element.getAttribute("ifaceClass"));
        beanDefinition.getPropertyValues().addPropertyValue("serviceClientClass", element.getAttribute("serviceClientClass"));
        List<String> providers = new ArrayList<String>();
        List<Method> methods = new ArrayList<Method>();
        NodeList nodeList = element.getChildNodes();
        Node n = null;
        // Children are matched by their literal qualified name, so they must use the "thrift"
        // prefix; text and other nodes are skipped.
        for (int i = 0; i < nodeList.getLength(); i++) {
            n = nodeList.item(i);
            if ("thrift:provider".equals(n.getNodeName())) {
                // Takes the value of the element's first child node as the provider string.
                providers.add(n.getChildNodes().item(0).getNodeValue());
            }
            if ("thrift:method".equals(n.getNodeName())) {
                Method m = new Method();
                m.setName(n.getAttributes().getNamedItem("name").getNodeValue());
                // A missing timeout attribute throws a NullPointerException here, and a
                // non-numeric one throws NumberFormatException.
                m.setTimeout(Integer.parseInt(n.getAttributes().getNamedItem("timeout").getNodeValue()));
                methods.add(m);
            }
        }
        // Lists are set only when non-empty, so a client with no such children leaves those
        // properties unset.
        if (providers.size() > 0) {
            beanDefinition.getPropertyValues().addPropertyValue("providers", providers);
        }
        if (methods.size() > 0) {
            beanDefinition.getPropertyValues().addPropertyValue("methods", methods);
        }
    }
}
