/*
 * Turns a broadcast element into one bean definition for the netty broadcast server. Spring calls
 * start after creating the bean and shutdown when the context closes. Host and port are copied
 * from the element when present. The bean is always registered as "$broadcast", and any id
 * attribute is ignored.
 */
package ctd.spring.parse.broadcast;

import ctd.util.converter.ConversionUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class BroadcastBeanDefinitionParser implements BeanDefinitionParser {

	@Override
	public BeanDefinition parse(Element el, ParserContext context) {
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName("ctd.net.broadcast.netty.remoting.BroadcastServer");
		
		def.setInitMethodName("start");
		def.setDestroyMethodName("shutdown");
		
		MutablePropertyValues pv = def.getPropertyValues();

		// getAttribute returns an empty string for a missing attribute, so an absent host or port
		// leaves the property unset and the server's own default stays.
		String host = el.getAttribute("host");
		if (StringUtils.isNotEmpty(host)) {
			pv.add("host", host);
		}

		String port = el.getAttribute("port");
		if (StringUtils.isNotEmpty(port)) {
			// The port text is converted to an int here, so the property already holds a number
			// when the bean is built.
			pv.add("port", ConversionUtils.convert(port, int.class));
		}

		context.getRegistry().registerBeanDefinition("$broadcast", def);
		return def;
	}

}
