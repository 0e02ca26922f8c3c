/*
 * Registers a broker bean under the element's required id and gives it a remoting reference. The
 * reference is either the bean named by the remoting attribute or a default websocket remoting
 * bean registered here under $rtm-remoting. Both beans are started through start and stopped
 * through shutdown.
 */
package ctd.spring.parse.rtm;

import ctd.spring.parse.utils.SpringParserUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RTMBrokerBeanDefinitionParser implements BeanDefinitionParser {

	private static final String BROKER = "ctd.rtm.support.DefaultRTMBroker";
	private static final String REMOTING  = "ctd.rtm.remoting.websocket.NettyRTMRemoting";
	public RTMBrokerBeanDefinitionParser(){
		
	}
	
	@Override
	public BeanDefinition parse(Element el, ParserContext context) {
		
		String id = el.getAttribute("id");
		if(StringUtils.isEmpty(id)) throw new IllegalArgumentException("ssdev:rtmBroker must has[id] attribute");
		
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName(BROKER);
		def.setInitMethodName("start");
		def.setDestroyMethodName("shutdown");
		RuntimeBeanReference reference;
		String remoting = el.getAttribute("remoting");
		// Every broker without @remoting registers the default under the same fixed name
		// $rtm-remoting.
		if(StringUtils.isEmpty(remoting)){
			String re = "$rtm-remoting";
			RootBeanDefinition rb = SpringParserUtils.registryBean(context, re, REMOTING);
			// The lifecycle methods are set on the definition returned by registryBean, after it
			// has been registered.
			rb.setInitMethodName("start");
			rb.setDestroyMethodName("shutdown");
			reference = new RuntimeBeanReference(re);
		}
		else reference = new RuntimeBeanReference(remoting);

		MutablePropertyValues pv = def.getPropertyValues();
		pv.add("remoting", reference);
		
		// The broker bean name is the id itself, with no prefix.
		context.getRegistry().registerBeanDefinition(id, def);
		return def;
	}

}
