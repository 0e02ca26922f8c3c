package ctd.spring.parse.broadcast;

import ctd.spring.parse.rpc.ServiceBeanDefinitionParser;
import ctd.util.AppContextHolder;
import ctd.util.converter.ConversionUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Builds a subscriber bean chosen by the type attribute and registers it under the element's id.
 * With "jvm", the in-process subscriber receives a qualified id, a service definition is also
 * created for the same id, and deploy runs at init. Every other type goes to setupNettySubscriber,
 * which mirrors the publisher's netty setup.
 */
public class SubscriberBeanDefinitionParser implements BeanDefinitionParser {
	private static final String SUB_NETTY_CLASS = "ctd.net.broadcast.netty.NettySubscriber";
	private static final String SUB_NETTY_LOCAL_CLASS = "ctd.net.broadcast.netty.local.NettyLocalSubscriber";
	private static final String SUB_JVM_CLASS = "ctd.net.broadcast.injvm.InjvmSubscriber";

	@Override
	public BeanDefinition parse(Element el, ParserContext context) {
		String id = el.getAttribute("id");

		RootBeanDefinition def = new RootBeanDefinition();
		String type = el.getAttribute("type");
		switch(type){
		case "jvm":
			def.setBeanClassName(SUB_JVM_CLASS);
			MutablePropertyValues pv = def.getPropertyValues();
			// The id property is the application name from AppContextHolder joined to the element
			// id. For example, application "app" and id "s1" give "app.s1".
			String domain = AppContextHolder.getName();
			String beanName = domain + "." + id;
			pv.addPropertyValue("id", beanName);
			// ServiceBeanDefinitionParser.create is given the plain element id, not the qualified
			// name set above.
			ServiceBeanDefinitionParser.create(id, context);
			def.setInitMethodName("deploy");
			break;
		case "netty":
		default:
			boolean local = false;
			if(el.hasAttribute("local")){
				local = ConversionUtils.convert(el.getAttribute("local"), boolean.class);
			}
			setupNettySubscriber(el, def, local);
			break;
		}
		context.getRegistry().registerBeanDefinition(id, def);
		return def;
	}

	/**
	 * local true selects the local netty class with no further settings. Otherwise the networked
	 * class is given init, shutdown and optional host and port, with the port converted to an int.
	 */
	public void setupNettySubscriber(Element el, RootBeanDefinition def, boolean local){
		// 本地模式
		if(local){
			def.setBeanClassName(SUB_NETTY_LOCAL_CLASS);
		}else{
			def.setBeanClassName(SUB_NETTY_CLASS);
			
			def.setInitMethodName("init");
			def.setDestroyMethodName("shutdown");
			
			MutablePropertyValues pv = def.getPropertyValues();
			
			String host = el.getAttribute("host");
			if (StringUtils.isNotEmpty(host)) {
				pv.add("host", host);
			}
			
			String port = el.getAttribute("port");
			if (StringUtils.isNotEmpty(port)) {
				pv.add("port", ConversionUtils.convert(port, int.class));
			}
		}
	}
}
