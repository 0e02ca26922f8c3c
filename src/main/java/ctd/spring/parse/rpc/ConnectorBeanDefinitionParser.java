/*
 * Turns a connector element into a server bean definition: the HTTP server class when the url
 * starts with "http", the socket server class otherwise. A static counter numbers each parsed
 * connector, and that number names the connector bean and every filter bean made for it. Child
 * filter elements become dispatcher filter beans, found by a predefined id, a class name or a bean
 * reference. One filter is wired straight in as dispatcherFilter; several are first wrapped in a
 * composite filter bean.
 */
package ctd.spring.parse.rpc;

import com.google.common.collect.ImmutableMap;

import ctd.spring.parse.utils.SpringParserUtils;
import ctd.util.ClassHelper;
import ctd.util.converter.ConversionUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RPC服务的网络连接器，一个URL对应一个连接器，
 * url以http开头时使用http协议服务器，否则使用Socket协议服务器
 * 比如：
 * <pre>
 *  &lt;svr:connector url='http://192.168.1.129:8383/svr/sys'&gt;
 * &lt;!-- 定义一个 dispatcherFilter，负责对HttpRequest 、HtppResponse解包、打包 --&gt;
 *        &lt;svr:filter id='json'/&gt;
 *        &lt;svr:filter id='urt'/&gt;
 *  &lt;/svr:connector&gt;
 *  &lt;svr:connector url='http://192.168.1.69:8080/svr/sys'&gt;
 *        &lt;svr:filter class='ctd.net.rpc.server.filter.support.JSONBytesPayloadFilter' /&gt;
 *        &lt;svr:filter  class='ctd.mixin.rpc.filter.UserTokenHeaderFilter' /&gt;
 *  &lt;/svr:connector&gt;
 * </pre>
 */
public class ConnectorBeanDefinitionParser implements BeanDefinitionParser {


    /**
     * http协议服务器
     */
    private static final String HTTPSVR = "ctd.net.rpc.transport.http.HttpServer";
    /**
     * Socket协议服务器
     */
    private static final String TCPSVR = "ctd.net.rpc.transport.sockect.SocketServer";
    /**
     * Bean class that wraps the filter list when a connector has more than one filter child.
     */
    private static final String COMP_FILTER = "ctd.net.rpc.server.filter.support.DefaultCompositeDispatcherFilter";

    /**
     * Maps short filter ids to filter class names; an id found here overrides the element's class
     * attribute.
     */
    private static final ImmutableMap<String, String> idFilters;

    static {

        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("json", "ctd.net.rpc.server.filter.support.JSONBytesPayloadFilter");
        builder.put("urt", "ctd.mixin.rpc.filter.UserTokenHeaderFilter");
        idFilters = builder.build();
    }

    /**
     * Shared by every parser instance, so connector numbers keep rising across all connector
     * elements and the generated names differ from connector to connector.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);


    /**
     * Example: the third connector parsed gets i = 2; with two filters it registers $DPF-2-0,
     * $DPF-2-1, $DPF-COMPOSITE-2 and $connector-2.
     */
    public BeanDefinition parse(Element el, ParserContext context) {
        // 连接器序号
        int i = counter.getAndIncrement();

        //获取连接器url
        String url = el.getAttribute("url");
        // getAttribute returns an empty string for an absent attribute, so this catches both a
        // missing and an empty url.
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("ssdev:connector must has [url] attribute");
        }
        String deployHost = el.getAttribute("deployHost");
        //动态选取根据URL协议头进行解析
        String clz = StringUtils.startsWith(url, "http") ? HTTPSVR : TCPSVR;
        //配置bean
        RootBeanDefinition def = new RootBeanDefinition();
        def.setBeanClassName(clz);
        def.setInitMethodName("start");
        def.setDestroyMethodName("shutdown");
        //添加bean的构造参数
        def.getConstructorArgumentValues().addGenericArgumentValue(url);

        // deployHost is passed only when set, so the server gets either one constructor argument
        // (url) or two (url, deployHost).
        if (!StringUtils.isEmpty(deployHost)) {
            def.getConstructorArgumentValues().addGenericArgumentValue(deployHost);
        }

        // threads and queues become properties only when the attribute is present, and their
        // values are converted to int at parse time.
        if (el.hasAttribute("threads")) {
            int threads = ConversionUtils.convert(el.getAttribute("threads"), int.class);
            def.getPropertyValues().add("threads", threads);
        }
        if (el.hasAttribute("queues")) {
            int queues = ConversionUtils.convert(el.getAttribute("queues"), int.class);
            def.getPropertyValues().add("queues", queues);
        }

        // 获取filter子节点
        XPath xPath = XPathFactory.newInstance().newXPath();
        try {
            // Selects direct child elements named filter whatever their namespace prefix, in
            // document order, which becomes the order of the filter list.
            NodeList ls = (NodeList) xPath.evaluate("*[local-name()='filter']", el, XPathConstants.NODESET);
            // With n = 0 no dispatcherFilter property is set at all; with n = 1 the single
            // reference is used directly, with no composite.
            int n = ls.getLength();
            List<RuntimeBeanReference> filters = new ManagedList();
            for (int ii = 0; ii < n; ii++) {
                Element fe = (Element) ls.item(ii);
                // The suffix "i-ii" ties each filter bean to its connector and position, e.g.
                // "1-0" for the first filter of connector 1.
                filters.add(createFilterRef(fe, i + "-" + ii, context));
            }
            //如果有多个filter，则配置为COMP_FILTER
            if (n > 1) {
                String cbid = "$DPF-COMPOSITE-" + i;
                //注册组合filter
                BeanDefinition cb = SpringParserUtils.registryBean(context, cbid, COMP_FILTER);
                cb.getPropertyValues().add("filters", filters);
                //添加 dispatcherFilter
                def.getPropertyValues().add("dispatcherFilter", new RuntimeBeanReference(cbid));
            } else if (n == 1)
                //只有一个dispatcherFilter
                def.getPropertyValues().add("dispatcherFilter", filters.get(0));
        } catch (XPathExpressionException e) {
            throw new IllegalStateException(e);
        }

        //注册bean
        context.getRegistry().registerBeanDefinition("$connector-" + i, def);

        return def;
    }




    /**
     * A known id or a class attribute registers a new bean named "$DPF-" + id; otherwise the ref
     * attribute points at an existing bean. Example: id='json' gives JSONBytesPayloadFilter even
     * if class is set, and id='x' with no class and ref='myFilter' returns a reference to
     * myFilter.
     */
    private RuntimeBeanReference createFilterRef(Element el, String id, ParserContext context) {
        String clz = el.getAttribute("class");

        String fid = el.getAttribute("id");
        //如果id匹配预定义的filter，则从idFilters获取类名，否则使用class属性
        if(StringUtils.isNotEmpty(fid) && idFilters.containsKey(fid)) {
            clz = idFilters.get(fid);
        }
        if (StringUtils.isEmpty(clz)) {
            String ref = el.getAttribute("ref");
            if (StringUtils.isNotEmpty(ref)) {
                return new RuntimeBeanReference(ref);
            } else {
                throw new IllegalStateException("dispatcherFilter must hava @class or @ref attribute.");
            }
        } else {
            try {
                // Loads the class now, so a misspelled class name fails while the XML is parsed,
                // not later.
                ClassHelper.forName(clz);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("dispatcherFilter class[ " + clz + "] not found.");
            }
            return SpringParserUtils.registryBeanAsRef(context, "$DPF-" + id, clz);
        }
    }
}
