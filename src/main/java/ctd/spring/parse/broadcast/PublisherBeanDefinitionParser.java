package ctd.spring.parse.broadcast;

import ctd.spring.parse.rpc.ReferenceBeanDefinitionParser;
import ctd.util.converter.ConversionUtils;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds a publisher bean whose class depends on the type attribute and registers it under the
 * element's id. "jvm" gives an in-process publisher that is wired to subscriber references listed
 * as child elements. Every other type, including a missing one, gives a netty publisher. The local
 * attribute then picks the local variant or the networked one with host, port and lifecycle
 * methods.
 */
public class PublisherBeanDefinitionParser implements BeanDefinitionParser {
	private static final String PUB_NETTY_CLASS = "ctd.net.broadcast.netty.NettyPublisher";
	private static final String PUB_NETTY_LOCAL_CLASS = "ctd.net.broadcast.netty.local.NettyLocalPublisher";
	private static final String PUB_JVM_CLASS = "ctd.net.broadcast.injvm.InjvmPublisher";
	private static final String SUB_JVM_INTERFACE = "ctd.net.broadcast.injvm.InjvmSubscriberInterface";
	
	
	@Override
	public BeanDefinition parse(Element el, ParserContext context) {
		String type = el.getAttribute("type");
		String id = el.getAttribute("id");
		RootBeanDefinition def = new RootBeanDefinition();
		// A missing type attribute is an empty string, not null, so the switch falls through to
		// the netty branch instead of failing.
		switch (type) {
		case "jvm":
			setupJvmPublisher(el, def, context);
			break;
		case "netty":
		default:
			boolean local = false;
			// local defaults to false, so only an explicit value converted to true selects the
			// local netty publisher.
			if(el.hasAttribute("local")){
				local = ConversionUtils.convert(el.getAttribute("local"), boolean.class);
			}
			setupNettyPublisher(el, def, local);
		}
		
		context.getRegistry().registerBeanDefinition(id, def);
		return def;
	}
	
	/**
	 * Each child subscriber element must carry an id. An empty id stops parsing with an
	 * IllegalStateException.
	 */
	private void setupJvmPublisher(Element el, RootBeanDefinition def, ParserContext context){
		def.setBeanClassName(PUB_JVM_CLASS);
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// The local-name match finds subscriber children whatever namespace prefix the XML
			// uses.
			NodeList ls = (NodeList) xPath.evaluate(
					"*[local-name()='subscriber']",
					el, XPathConstants.NODESET);
			int n = ls.getLength();
			// ManagedList lets Spring resolve each RuntimeBeanReference in the list when it
			// populates the subscribers property.
			List<RuntimeBeanReference> subs = new ManagedList<RuntimeBeanReference>();
			for (int i = 0; i < n; i++) {
				Element re = (Element) ls.item(i);
				String id = re.getAttribute("id");
				if (StringUtils.isEmpty(id)) {
					throw new IllegalStateException("subscriber id is empty.");
				}
				// Each subscriber becomes a bean reference built by
				// ReferenceBeanDefinitionParser.create against the in-jvm subscriber interface.
				// The third argument is passed as null.
				subs.add(ReferenceBeanDefinitionParser.create(id, SUB_JVM_INTERFACE, null, context));
			}
			MutablePropertyValues pv = def.getPropertyValues();
			pv.addPropertyValue("subscribers", subs);
		} catch (XPathExpressionException e) {
			throw new IllegalStateException(e);
		}
	}
	
	private void setupNettyPublisher(Element el, RootBeanDefinition def, boolean local){
		// 本地模式
		if(local){
			def.setBeanClassName(PUB_NETTY_LOCAL_CLASS);
		}else{
			def.setBeanClassName(PUB_NETTY_CLASS);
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
