/*
 * Parses dao-write elements exactly like dao elements, but builds the write DAO factory.
 */
package ctd.spring.parse.dao;

public class WriteDAOBeanDefinitionParser extends DAOBeanDefinitionParser {
	
	public WriteDAOBeanDefinitionParser(){
		this.beanClassName = "ctd.persistence.delegate.WriteDAOFactoryBean";
	}
	
}
