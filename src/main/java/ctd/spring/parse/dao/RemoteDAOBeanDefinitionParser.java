/*
 * Builds a remote DAO factory bean definition from the class and remoteService attributes and
 * registers it under the element's id. Both values are stored as raw strings, and missing ones
 * become empty strings. It does not extend DAOBeanDefinitionParser, so property children and
 * service or serviceId attributes are not processed here.
 */
package ctd.spring.parse.dao;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RemoteDAOBeanDefinitionParser implements BeanDefinitionParser {
	protected String beanClassName = "ctd.persistence.delegate.RemoteDAOFactoryBean";
	
	public BeanDefinition parse(Element el,ParserContext context){
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName(beanClassName);
		def.setInitMethodName("init");
		
		MutablePropertyValues pv = def.getPropertyValues();
    
    String daoClass = el.getAttribute("class");
    pv.add("daoClassName",daoClass);
    
    String remoteService = el.getAttribute("remoteService");
    pv.add("remoteService",remoteService);
    
    String id = el.getAttribute("id");
    
    context.getRegistry().registerBeanDefinition(id, def);
    return def;
	}
}
