/*
 * Builds a service bean definition that wraps a target bean and is deployed through its deploy
 * init method. The target comes from one of three attribute combinations: ref alone, id with ref,
 * or id with class, where the last registers a new bean from the element. The service bean's name
 * joins the application domain name and the id. Child property elements are copied onto the target
 * bean's definition, except three mvc_ settings. String-valued ones are also collected into the
 * service bean's properties map.
 */
package ctd.spring.parse.rpc;

import ctd.spring.parse.utils.SpringParserUtils;
import ctd.util.AppContextHolder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceBeanDefinitionParser implements BeanDefinitionParser {

    public static final String SVR = "ctd.net.rpc.beans.ServiceBean";

    @Override
    public BeanDefinition parse(Element el, ParserContext context) {

        String id = el.getAttribute("id");
        String ref = el.getAttribute("ref");
        String clz = el.getAttribute("class");
        return create(id, ref, clz, el, context);
    }

    /**
     * 创建服务Bean
     */
    public static BeanDefinition create(String id, String ref, String clz, Element el, ParserContext context) {
        // localBeanId names the target bean whose definition receives the child properties; it
        // differs from id when ref is used.
        String localBeanId = id;
        RuntimeBeanReference reference;
        if (StringUtils.isEmpty(id)) {
            if (StringUtils.isEmpty(ref)) {
                throw new IllegalStateException("service @id not defined,@ref must not be null");
            }
            // Example: ref='userDao' with no id names the service "<domain>.userDao" and targets
            // userDao.
            id = ref;
            localBeanId = ref;
            reference = new RuntimeBeanReference(ref);
        } else if (StringUtils.isEmpty(clz)) {
            if (StringUtils.isEmpty(ref)) {
                throw new IllegalStateException("service[" + id + "] @ref not defined,@class must not be null");
            }
            localBeanId = ref;
            reference = new RuntimeBeanReference(ref);
        } else {
            reference = SpringParserUtils.registryBeanAsRef(context, el);
        }

        // Example: domain "app" and id "order" give the bean name "app.order", which is also
        // stored as the id property.
        String domain = AppContextHolder.getName();
        String beanName = domain + "." + id;

        RootBeanDefinition def = new RootBeanDefinition();
        def.setBeanClassName(SVR);
        def.setInitMethodName("deploy");
        context.getRegistry().registerBeanDefinition(beanName, def);

        MutablePropertyValues pvs = def.getPropertyValues();

        pvs.add("id", beanName);
        pvs.add("appDomain", domain);
        pvs.add("ref", reference);

        // el is null when called through create(ref, context), which skips all property handling.
        NodeList nodeList = el == null ? null : el.getChildNodes();
        // 解析子property元素
        if (nodeList != null && nodeList.getLength() > 0) {
            ManagedMap map = new ManagedMap(nodeList.getLength());


            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node instanceof Element && node.getLocalName().equals("property")) {
                    Element p = (Element) node;
                    String name = p.getAttribute("name");
                    // The check is against the service bean's own properties, so a child named id,
                    // appDomain or ref throws here.
                    if (def.getPropertyValues().contains(name)) {
                        throw new IllegalStateException("Multiple 'property' definitions for property '" + name + "'");
                    }

                    Object value = SpringParserUtils.parsePropertyElement(p, context);
                    // 权限相关的mvc_属性不设置到引用的bean上
                    if (!name.equals("mvc_authentication") && !name.equals("mvc_auth_method_exclude")
                            && !name.equals("mvc_expires")) {
                        PropertyValue pv = new PropertyValue(name, value);
                        pv.setSource(context.extractSource(p));
                        // Looks up the target definition in the registry, so with ref the
                        // referenced bean must already be registered when this element is parsed,
                        // or Spring throws NoSuchBeanDefinitionException.
                        MutablePropertyValues mpv = context.getRegistry().getBeanDefinition(localBeanId).getPropertyValues();
                        mpv.addPropertyValue(pv);
                    }

                    // Only plain String values enter the map, so an mvc_ setting given as a string
                    // still reaches the service bean here, though it is skipped on the target.
                    if (value.getClass() == String.class) {
                        map.put(name, value);
                    }
                }
            }
            // Set whenever the element has any child nodes, even if no property element was found,
            // which gives an empty map.
            PropertyValue pv = new PropertyValue("properties", map);
            pvs.addPropertyValue(pv);
        }
        return def;
    }


    /**
     * 根据引用的bean创建服务Bean
     */
    public static BeanDefinition create(String ref, ParserContext context) {
        return create(null, ref, null, null, context);
    }
}
