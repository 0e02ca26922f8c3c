/*
 * Turns a reference element into a definition of the class named in REF, carrying the service id
 * and the interface name as properties. parse checks both attributes and passes the element id to
 * create as the bean name, so the bean is registered under the raw id while its id property may
 * gain the domain prefix. create reads the domain from AppContextHolder, so its result depends on
 * the applicationDomain element parsed before it.
 */
package ctd.spring.parse.rpc;

import ctd.spring.parse.utils.SpringParserUtils;
import ctd.util.AppContextHolder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ReferenceBeanDefinitionParser implements BeanDefinitionParser {

    public static final String REF = "ctd.net.rpc.beans.ReferenceBean";

    @Override
    public BeanDefinition parse(Element el, ParserContext context) {
        String id = el.getAttribute("id");
        String interfaceName = el.getAttribute("interface");
        if (StringUtils.isEmpty(id)) {
            throw new IllegalStateException("reference @id must not be null");
        }
        if (StringUtils.isEmpty(interfaceName)) {
            throw new IllegalStateException("reference[" + id + "] @interface must not be null");
        }
        create(id, interfaceName, id, context);
        // create returns only a reference, so the definition it just registered is read back from
        // the registry by name.
        return context.getRegistry().getBeanDefinition(id);
    }

    /**
     * 创建服务引用Bean。不带点的id指本应用域的服务 D.id，带点的id原样使用；
     * beanName为空时注册为 "$ref-" + 服务id
     */
    public static RuntimeBeanReference create(String id, String interfaceName, String beanName, ParserContext context) {
        // Example: with domain demo, id users becomes demo.users, while id other.orders already
        // has a dot and stays other.orders.
        String serviceId = id.contains(".") ? id : AppContextHolder.getName() + "." + id;
        if (StringUtils.isEmpty(beanName)) {
            // Example: service id demo.s1 with an empty bean name registers the bean as
            // $ref-demo.s1.
            beanName = "$ref-" + serviceId;
        }
        RootBeanDefinition def = SpringParserUtils.registryBean(context, beanName, REF);
        def.getPropertyValues().add("id", serviceId);
        def.getPropertyValues().add("interfaceName", interfaceName);
        return new RuntimeBeanReference(beanName);
    }
}
