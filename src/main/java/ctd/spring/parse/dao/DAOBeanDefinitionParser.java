/*
 * Turns a DAO element into a DAO factory bean definition and can also create a service for it.
 * Property children become bean properties, then the definition is registered under the element's
 * id. The service step runs only after registration. Subclasses reuse all of this and change only
 * the factory class.
 */
package ctd.spring.parse.dao;

import ctd.spring.parse.rpc.ServiceBeanDefinitionParser;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DAOBeanDefinitionParser implements BeanDefinitionParser {
	/**
	 * Subclass constructors replace this before parse runs, which is how dao-read and dao-write
	 * get their own factory classes.
	 */
	protected String beanClassName = "ctd.persistence.delegate.DAOFactoryBean";
	
	public BeanDefinition parse(Element el,ParserContext context){
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName(beanClassName);
		def.setInitMethodName("init");
		
		MutablePropertyValues pv = def.getPropertyValues();
    
    String daoClass = el.getAttribute("class");
    // A missing class attribute is stored as an empty string rather than being skipped.
    pv.add("daoClassName",daoClass);
    
    String id = el.getAttribute("id");
    
    NodeList propEls;
    try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			propEls = (NodeList) xPath.evaluate(
					"*[local-name()='property']", 
					el, XPathConstants.NODESET);
			
		} catch (XPathExpressionException e) {
			throw new IllegalStateException(e);
		}
    
    int n = propEls.getLength();
    for(int i = 0 ; i < n;i++){
    	Element p = (Element) propEls.item(i);
    	String nm = p.getAttribute("name");
    	Object val = null;
    	// The value attribute wins over ref, and ref wins over text content. For example, a child
    	// with both value="1" and ref="x" yields the string "1".
    	if(p.hasAttribute("value")){
    		val = p.getAttribute("value");
    	}else if(p.hasAttribute("ref")){
    		String ref = p.getAttribute("ref");
    		val = new RuntimeBeanReference(ref);
    	}else{
    		String c = p.getTextContent();
    		// A property child with no value, no ref and empty text fails with an
    		// IllegalStateException that names the DAO id.
    		if(StringUtils.isEmpty(c)){
    			throw new IllegalStateException("dao[" + id + "] must has attr[value|ref].");
    		}
    		val = c;
    	}
    	pv.add(nm, val);
    }
    
    // Registered before the service, which applies the property children to this definition.
    context.getRegistry().registerBeanDefinition(id, def);
    
    // When a service attribute is present, serviceId is never read. For example, service="false"
    // with serviceId="s" creates no service. BooleanUtils.toBoolean accepts values such as "true",
    // "yes" or "on".
    if(el.hasAttribute("service")){
    	if(BooleanUtils.toBoolean(el.getAttribute("service"))){
    		// With service true, the service is created under the DAO's own id.
    		ServiceBeanDefinitionParser.create(id,id,null,el,context);
    	}
    }else if(el.hasAttribute("serviceId")){
    	String sid = el.getAttribute("serviceId");
    	// An empty serviceId creates no service.
    	if(StringUtils.isNotEmpty(sid)){
    		ServiceBeanDefinitionParser.create(sid,id,null,el,context);
    	}
    }
    return def;
	}
}
