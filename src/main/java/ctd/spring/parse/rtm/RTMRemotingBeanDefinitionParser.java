/*
 * Registers a websocket remoting bean under the element's required id, with optional connect url,
 * port and host properties. Its connectListener child and any messagelistener children become
 * listener bean references, each either a new bean from a class attribute or an existing bean from
 * ref. When service is true, the same bean is also exposed through ServiceBeanDefinitionParser.
 */
package ctd.spring.parse.rtm;

import ctd.spring.parse.rpc.ServiceBeanDefinitionParser;
import ctd.spring.parse.utils.SpringParserUtils;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.BooleanUtils;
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

public class RTMRemotingBeanDefinitionParser implements BeanDefinitionParser {

	private static final String REMOTING  = "ctd.rtm.remoting.websocket.NettyRTMRemoting";
	public RTMRemotingBeanDefinitionParser(){
		
	}
	
	@Override
	public BeanDefinition parse(Element el, ParserContext context) {
		
		String id = el.getAttribute("id");
		if(StringUtils.isEmpty(id)) throw new IllegalArgumentException("ssdev:rtmRemoting must has [id] attribute");
		
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName(REMOTING);
		def.setInitMethodName("start");
		def.setDestroyMethodName("shutdown");
		// Registered before the rest is parsed, because the service step below looks this
		// definition up by id to copy property children onto it.
		context.getRegistry().registerBeanDefinition(id, def);
		
		MutablePropertyValues pv = def.getPropertyValues();
		String url = el.getAttribute("url");
		if(StringUtils.isNotEmpty(url))
			pv.add("connectUrl", url);
		
		String port = el.getAttribute("port");
		// isNumeric rejects empty, signed or non-digit text, so port is silently left unset for
		// "-1" or "80a"; a digit string beyond int range would still make Integer.valueOf throw.
		if(StringUtils.isNumeric(port)){
			pv.add("port", Integer.valueOf(port));
		}
		
		String host = el.getAttribute("host");
		if(StringUtils.isNotEmpty(host)){
			pv.add("host", host);
		}
		// 获取监听器子节点
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// NODE returns only the first matching child, or null when there is none.
			Element ce = (Element) xPath.evaluate("*[local-name()='connectListener']", el, XPathConstants.NODE);
			if(ce!=null){
				// Listener bean names combine remoting id and position, e.g. "$RTMLS-rm-CL" and
				// "$RTMLS-rm-0", so each remoting keeps its own class listeners.
				pv.add("connectListener", createListenerRef(ce, id + "-CL", context));
			}
			// The local-name match is case-sensitive, so only lowercase messagelistener elements
			// are picked up.
			NodeList ls = (NodeList) xPath.evaluate("*[local-name()='messagelistener']", el, XPathConstants.NODESET);
			int n = ls.getLength();
			if(n>0){
				List<RuntimeBeanReference> mls = new ManagedList<RuntimeBeanReference>();
				for (int i = 0; i < n; i++) {
					Element fe = (Element) ls.item(i);
					mls.add(createListenerRef(fe,id + "-" + i,context));
				}
				pv.add("clientMessageListeners", mls);
			}
		} 
		catch (XPathExpressionException e) {
			throw new IllegalStateException(e);
		}
		
		if(el.hasAttribute("service") && BooleanUtils.toBoolean(el.getAttribute("service"))){
			// Passing id as both id and ref takes the ref branch of create, so the service wraps
			// this remoting bean and is named "<domain>.<id>".
			ServiceBeanDefinitionParser.create(id,id, null, el, context);
		}
		return def;
	}

	
	/**
	 * A class attribute wins over ref, and unlike connector filters the class is not checked here.
	 */
	private RuntimeBeanReference createListenerRef(Element el,String id,ParserContext context){
		String clz = el.getAttribute("class");
		
		if(StringUtils.isEmpty(clz)){
			String ref = el.getAttribute("ref");
			if(StringUtils.isNotEmpty(ref)){
				return new RuntimeBeanReference(ref);
			}
			else throw new IllegalStateException("dispatcherFilter must hava @class or @ref attribute.");
		}
		else return SpringParserUtils.registryBeanAsRef(context, "$RTMLS-" + id, clz);
		
	}
}
