/*
 * Registers one invocation-counter logger bean under the fixed name rpc-logger, started through
 * start and stopped through shutdown, with an optional log writer reference and check delay taken
 * from the element.
 */
package ctd.spring.parse.rpc;

import ctd.util.converter.ConversionUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class LoggerBeanDefinitionParser implements BeanDefinitionParser {

	@Override
	public BeanDefinition parse(Element el, ParserContext context) {
		RootBeanDefinition def = new RootBeanDefinition();
		def.setBeanClassName("ctd.net.rpc.logger.counter.InvokeCounterLogger");
		def.setInitMethodName("start");
		def.setDestroyMethodName("shutdown");
		MutablePropertyValues pv = def.getPropertyValues();
		String logWriter = el.getAttribute("logWriter");
		// logWriter names another bean; it is added as a reference, so it is resolved only when
		// the logger is created.
		if (!StringUtils.isEmpty(logWriter)) {
			RuntimeBeanReference reference = new RuntimeBeanReference(
					logWriter);
			pv.add("logWriter", reference);
		}
		String checkDelay = el.getAttribute("checkDelay");
		if (!StringUtils.isEmpty(checkDelay)) {
			pv.add("checkDelay",
					ConversionUtils.convert(checkDelay, int.class));
		}

		// The name is fixed, so every logger element registers under rpc-logger.
		String beanName = "rpc-logger";
		context.getRegistry().registerBeanDefinition(beanName, def);
		return def;
	}
}
