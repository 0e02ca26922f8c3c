/*
 * Maps a tx element to a DataSourceTransactionManager definition registered under the element's
 * id, with its dataSource property pointing to the bean named by the dataSource attribute.
 */
package ctd.spring.parse.tx;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.w3c.dom.Element;

/**
 * 事务管理器，比如 &lt;ssdev:tx id='txManager' dataSource='ds'/&gt;
 */
public class TxBeanDefinitionParser implements BeanDefinitionParser {

    @Override
    public BeanDefinition parse(Element el, ParserContext context) {
        RootBeanDefinition def = new RootBeanDefinition(DataSourceTransactionManager.class);
        // Only the bean name is stored, so the data source may be defined elsewhere in the context
        // and is looked up when the manager is created.
        def.getPropertyValues().add("dataSource", new RuntimeBeanReference(el.getAttribute("dataSource")));
        context.getRegistry().registerBeanDefinition(el.getAttribute("id"), def);
        return def;
    }
}
