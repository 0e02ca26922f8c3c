/*
 * Turns one XML service element into bean definitions. It registers a lazy proxy factory under the
 * plain id, holding the wsdl. It registers a heartbeat service and its factory under id plus
 * Heartbeat. It registers the service factory under domain.id, which points at the lazy proxy and
 * is returned. Child property elements are copied onto the lazy proxy. parse must store wsdl in
 * the shared field before create reads it.
 */
package ctd.spring.parse.ws;

import ctd.spring.parse.utils.SpringParserUtils;
import ctd.util.AppContextHolder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSProxyServiceBeanDefinitionParser implements BeanDefinitionParser{

	// ws的实际service代理工厂类
	private static final String SVR = "ctd.ws.spring.WSProxyServiceFactoryBean";
	//ws的服务端实际代理工厂类
	private static final String SVR_CONNECT = "ctd.ws.spring.WSProxyHeartBeatServiceFactoryBean";
	private static final Logger logger = LoggerFactory.getLogger(WSProxyServiceBeanDefinitionParser.class);
	/**
	 * Shared between parse and create and overwritten per element; while it is still empty, create
	 * throws.
	 */
	private String wsdl = "";

	public BeanDefinition create(String id, String ref, String clz, Element el, ParserContext context) {
		String localBeanId = id ;
		if(StringUtils.isEmpty(id)){
			throw new IllegalStateException("service @id must be defined.");
		}
		if(StringUtils.isEmpty(wsdl)){
			throw new IllegalStateException("service["+id+"] @wsdl must be defined.");
		}
		// 先生成ws懒加载代理类
		RuntimeBeanReference reference = registryWsProxyLazyBean(context,id,wsdl);
		String domain = AppContextHolder.getName();
		// For domain app and id userWs this gives app.userWs, the name the returned definition is
		// registered under.
		String beanName = domain + "." + id;
		// 生成ws的服务端心跳类
		registerWSProxyConnect(context,domain,id );
		// 生成ws的实际service代理类
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName(SVR);
		def.setInitMethodName("deploy");
		// Being lazy, deploy runs only when this bean is first requested, not at context startup.
		def.setLazyInit(true);
		context.getRegistry()
		.registerBeanDefinition(beanName, def);
		MutablePropertyValues pvs = def.getPropertyValues();
		pvs.add("id", beanName);
		pvs.add("appDomain", domain);
		// The reference resolves to the lazy proxy bean, so the service factory receives that
		// proxy rather than a raw endpoint.
		pvs.add("ref", reference);
		pvs.add("wsdl", wsdl);
		NodeList nodeList = el.getChildNodes();
		// An element with no children skips the loop and leaves the lazy proxy with only its wsdl.
		if (nodeList != null && nodeList.getLength()!=0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// The instanceof check skips text and comment nodes between property elements.
				if (node instanceof Element && node.getLocalName().equals("property")) {
					Element p = (Element) node;
					String name = p.getAttribute("name");
					if (context.getRegistry().getBeanDefinition(localBeanId).getPropertyValues().contains(name)) {
						throw new IllegalStateException(
								"Multiple 'property' definitions for property '"+name+"'");
					}
					Object value = SpringParserUtils.parsePropertyElement(p,context);
					PropertyValue pv = new PropertyValue(name, value);
					pv.setSource(context.extractSource(p));
					// Child property values go onto the bean registered under the plain id, the
					// lazy proxy, not onto def. The duplicate check above looks at the same bean,
					// so a repeated name or a child property named wsdl throws.
					context.getRegistry().getBeanDefinition(localBeanId).getPropertyValues().addPropertyValue(pv);
				}

			}
		}
		return def;
	}

	private void registerWSProxyConnect(ParserContext context, String domain,String id){
		// For id userWs this registers userWsHeartbeat as the service and app.userWsHeartbeat as
		// its factory.
		String connect = "Heartbeat";
		RootBeanDefinition connectBeanDef = new RootBeanDefinition();
		connectBeanDef.setBeanClassName("ctd.ws.spring.WSProxyHeartBeatService");
		context.getRegistry().registerBeanDefinition(id+connect, connectBeanDef);
		RuntimeBeanReference reference = new RuntimeBeanReference(id+connect);
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName(SVR_CONNECT);
		// Unlike the main service factory this one is not marked lazy-init.
		def.setInitMethodName("deploy");
		String beanName = domain + "." + id+connect;
		context.getRegistry()
		.registerBeanDefinition(beanName, def);
		MutablePropertyValues pvs = def.getPropertyValues();
		pvs.add("id", beanName);
		pvs.add("appDomain", domain);
		pvs.add("ref", reference);
		logger.info("["+beanName+"] ws proxy heartbeat service init successfully.");
	}


	@Override
	public BeanDefinition parse(Element el, ParserContext context) {
		String id = el.getAttribute("id");
		String ref = el.getAttribute("ref");
		String clz = el.getAttribute("class");
		// Stored in the field rather than passed, so create sees the wsdl of the element currently
		// being parsed.
		wsdl = el.getAttribute("wsdl");
		return create(id, ref, clz, el, context);
	}

	private RuntimeBeanReference registryWsProxyLazyBean(ParserContext context,String id, String wsdl){
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName("ctd.ws.spring.WSProxyLazyFactoryBean");
		def.setLazyInit(true);
		context.getRegistry()
		.registerBeanDefinition(id, def);
		// The wsdl parameter shadows the field but carries the same value at this call.
		PropertyValue pv = new PropertyValue("wsdl", wsdl);
		// The source is taken from the new definition itself, not from the XML element.
		pv.setSource(context.extractSource(def));
		context.getRegistry().getBeanDefinition(id).getPropertyValues().addPropertyValue(pv);
		RuntimeBeanReference reference = new RuntimeBeanReference(id);
		logger.info("["+AppContextHolder.getName() +"."+id+"]"+ "["+ wsdl+ "] ws proxy lazy service init successfully.");
		return reference;
	}

}
