/*
 * Parses dao-read elements exactly like dao elements, but builds the read DAO factory.
 */
package ctd.spring.parse.dao;

public class ReadDAOBeanDefinitionParser extends DAOBeanDefinitionParser{
	public ReadDAOBeanDefinitionParser(){
		this.beanClassName = "ctd.persistence.delegate.ReadDAOFactoryBean";
	}
}
