/*
 * Stores the name attribute of an applicationDomain element in the static AppContextHolder, so
 * elements parsed after it build their service ids from that name. A missing or empty name throws
 * IllegalArgumentException, which the XML reader wraps in its own exception.
 */
package ctd.spring.parse.rpc;

import ctd.util.AppContextHolder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * 设置应用域名称，比如 &lt;ssdev:applicationDomain name='demo'/&gt;，
 * 同一文件中其后的标签以 demo.&lt;id&gt; 命名服务；不注册bean
 */
public class ApplicationDomainBeanDefinitionParser implements BeanDefinitionParser {

    @Override
    public BeanDefinition parse(Element el, ParserContext context) {
        String name = el.getAttribute("name");
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("ssdev:applicationDomain must has [name] attribute");
        }
        // The value is global to the JVM and stays until the next applicationDomain element
        // replaces it.
        AppContextHolder.setName(name);
        return null;
    }
}
