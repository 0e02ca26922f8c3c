/*
 * Helpers the parsers share to register a definition by class name and to read a property child
 * element. registryBean registers the definition first and then returns it, so callers such as
 * ReferenceBeanDefinitionParser.create add properties afterwards. The registryBeanAsRef forms
 * return a reference to the registered name instead.
 */
package ctd.spring.parse.utils;

import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpringParserUtils {

    /**
     * 按类名注册一个bean
     */
    public static RootBeanDefinition registryBean(ParserContext context, String id, String className) {
        RootBeanDefinition def = new RootBeanDefinition();
        def.setBeanClassName(className);
        context.getRegistry().registerBeanDefinition(id, def);
        return def;
    }

    public static RuntimeBeanReference registryBeanAsRef(ParserContext context, String id, String className) {
        registryBean(context, id, className);
        return new RuntimeBeanReference(id);
    }

    /**
     * 按元素的 id 和 class 属性注册一个bean
     */
    public static RuntimeBeanReference registryBeanAsRef(ParserContext context, Element el) {
        // DOM getAttribute yields an empty string for a missing attribute, so absent id or class
        // arrive as empty strings.
        return registryBeanAsRef(context, el.getAttribute("id"), el.getAttribute("class"));
    }

    /**
     * property子元素的值：value属性，否则ref属性，否则子元素(bean、list、map...)，否则文本内容
     */
    public static Object parsePropertyElement(Element p, ParserContext context) {
        // The checks run in a fixed order, so an element with both value and ref yields the value
        // string and the ref is ignored.
        if (p.hasAttribute("value")) {
            return p.getAttribute("value");
        }
        if (p.hasAttribute("ref")) {
            return new RuntimeBeanReference(p.getAttribute("ref"));
        }
        NodeList nodes = p.getChildNodes();
        // Only the first element child counts: text and whitespace nodes before it are skipped,
        // and any later elements are ignored.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                return context.getDelegate().parsePropertySubElement((Element) node, null);
            }
        }
        // Reached only when there is no element child. Example: a property element whose body is
        // text yields the string text.
        return p.getTextContent();
    }
}
