/*
 * Loads short XML snippets into a fresh bean factory and checks only the definitions the parsers
 * register; no bean is created. load stores the new factory in a field that def and the tests
 * read, and def also asserts the bean class. assertFails checks error paths through the root cause
 * of the store exception.
 */
package ctd.spring.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

/**
 * Each XML goes through Spring's XmlBeanDefinitionReader, so spring.handlers, the XSD and
 * NamespaceHandler are on the path; the application domain is demo unless a test sets another.
 */
class NamespaceHandlerTest {

    /**
     * The applicationDomain element in the header runs first on every load, so the static domain
     * left by an earlier test, such as app, never leaks into the next one.
     */
    private static final String HEADER = """
            <beans xmlns="http://www.springframework.org/schema/beans"
                   xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                   xmlns:ssdev="http://ctd/schema/ssdev"
                   xsi:schemaLocation="http://www.springframework.org/schema/beans
                       http://www.springframework.org/schema/beans/spring-beans.xsd
                       http://ctd/schema/ssdev http://ctd/schema/ssdev/ssdev.xsd">
              <ssdev:applicationDomain name="demo"/>
            """;

    /**
     * Replaced by each load call, including a failing one, so after several loads only the last
     * factory is visible.
     */
    private DefaultListableBeanFactory factory;

    private DefaultListableBeanFactory load(String body) {
        factory = new DefaultListableBeanFactory();
        // Example: a tx body becomes HEADER, the body, then the closing beans tag, read from
        // memory as UTF-8; a parser exception aborts loading with a BeanDefinitionStoreException.
        byte[] xml = (HEADER + body + "</beans>").getBytes(StandardCharsets.UTF_8);
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ByteArrayResource(xml));
        return factory;
    }

    /**
     * Fetches and asserts the class in one step, so a wrong class fails before any property is
     * checked; an unknown name makes getBeanDefinition throw.
     */
    private BeanDefinition def(String name, String className) {
        BeanDefinition def = factory.getBeanDefinition(name);
        assertEquals(className, def.getBeanClassName());
        return def;
    }

    /**
     * Returns the value as the parser stored it, such as a String, an Integer, a
     * RuntimeBeanReference or a List, or null if never added.
     */
    private static Object prop(BeanDefinition def, String name) {
        return def.getPropertyValues().get(name);
    }

    private static String ref(Object value) {
        return ((RuntimeBeanReference) value).getBeanName();
    }

    private static void assertLifecycle(BeanDefinition def, String init, String destroy) {
        assertEquals(init, def.getInitMethodName());
        assertEquals(destroy, def.getDestroyMethodName());
    }

    /**
     * The root cause must have exactly the given class, and its message must contain the text,
     * which is also shown when the check fails.
     */
    private void assertFails(String body, Class<? extends Throwable> type, String message) {
        BeanDefinitionStoreException e = assertThrows(BeanDefinitionStoreException.class, () -> load(body));
        Throwable cause = ExceptionUtils.getRootCause(e);
        assertEquals(type, cause.getClass());
        assertTrue(cause.getMessage().contains(message), cause.getMessage());
    }

    @Test
    void applicationDomainNamesTheServicesAfterIt() {
        load("""
                <ssdev:service ref="a"/>
                <ssdev:applicationDomain name="app"/>
                <ssdev:service ref="b"/>
                """);
        // a is parsed while demo is set, so its service keeps appDomain demo; b comes after the
        // switch and gets the id app.b.
        assertEquals("demo", prop(def("demo.a", "ctd.net.rpc.beans.ServiceBean"), "appDomain"));
        assertEquals("app.b", prop(def("app.b", "ctd.net.rpc.beans.ServiceBean"), "id"));
        assertFails("<ssdev:applicationDomain/>", IllegalArgumentException.class,
                "ssdev:applicationDomain must has [name] attribute");
    }

    @Test
    void serviceByRefAndByClass() {
        // target exists so the ref service can point at it; clock names a class instead, so the
        // parser creates that bean itself.
        load("""
                <bean id="target" class="java.lang.Object"/>
                <ssdev:service id="api" ref="target"/>
                <ssdev:service id="clock" class="java.util.Date">
                  <ssdev:property name="time" value="0"/>
                  <ssdev:property name="other" ref="target"/>
                  <ssdev:property name="mvc_expires" value="60"/>
                  <ssdev:property name="tags"><list><value>a</value></list></ssdev:property>
                </ssdev:service>
                """);
        BeanDefinition api = def("demo.api", "ctd.net.rpc.beans.ServiceBean");
        assertEquals("deploy", api.getInitMethodName());
        assertEquals("demo.api", prop(api, "id"));
        assertEquals("target", ref(prop(api, "ref")));

        BeanDefinition clock = def("demo.clock", "ctd.net.rpc.beans.ServiceBean");
        // For a class service the target is registered under the raw id clock, the service under
        // demo.clock, and ref points at clock.
        assertEquals("clock", ref(prop(clock, "ref")));
        // Only the value properties reach the service's properties map; the ref and list
        // properties do not.
        assertEquals(Map.of("time", "0", "mvc_expires", "60"), prop(clock, "properties"));
        BeanDefinition target = def("clock", "java.util.Date");
        assertEquals("0", prop(target, "time"));
        assertEquals("target", ref(prop(target, "other")));
        // mvc_expires stays in the service map but is not set on the target, while time, other and
        // tags are.
        assertFalse(target.getPropertyValues().contains("mvc_expires"));
        assertEquals(1, ((List<?>) prop(target, "tags")).size());
    }

    @Test
    void serviceErrors() {
        assertFails("<ssdev:service/>", IllegalStateException.class,
                "service @id not defined,@ref must not be null");
        assertFails("<ssdev:service id=\"api\"/>", IllegalStateException.class,
                "service[api] @ref not defined,@class must not be null");
    }

    @Test
    void referenceToAServiceOfThisOrAnotherDomain() {
        load("""
                <ssdev:reference id="users" interface="x.Users"/>
                <ssdev:reference id="other.orders" interface="x.Orders"/>
                """);
        BeanDefinition users = def("users", "ctd.net.rpc.beans.ReferenceBean");
        // users has no dot, so the domain is prefixed; other.orders keeps its id, and both are
        // registered under their raw ids.
        assertEquals("demo.users", prop(users, "id"));
        assertEquals("x.Users", prop(users, "interfaceName"));
        assertEquals("other.orders", prop(def("other.orders", "ctd.net.rpc.beans.ReferenceBean"), "id"));
        assertFails("<ssdev:reference id=\"users\"/>", IllegalStateException.class,
                "reference[users] @interface must not be null");
    }

    @Test
    void logger() {
        load("<ssdev:logger logWriter=\"writer\" checkDelay=\"30\"/>");
        // The logger element has no id and is registered under the name rpc-logger.
        BeanDefinition def = def("rpc-logger", "ctd.net.rpc.logger.counter.InvokeCounterLogger");
        assertLifecycle(def, "start", "shutdown");
        assertEquals("writer", ref(prop(def, "logWriter")));
        // checkDelay is stored as the Integer 30, not the string, so the parser converts the
        // attribute.
        assertEquals(30, prop(def, "checkDelay"));
    }

    @Test
    void connectorsWithOneOrSeveralFilters() {
        load("""
                <ssdev:connector url="http://localhost:8383/svr" threads="4" queues="8">
                  <ssdev:filter id="json"/>
                  <ssdev:filter id="urt"/>
                </ssdev:connector>
                <ssdev:connector url="tcp://localhost:9393" deployHost="host1">
                  <ssdev:filter ref="myFilter"/>
                </ssdev:connector>
                """);
        // Connector names are generated, so they are found by prefix; the factory keeps names in
        // registration order, so index 0 is the HTTP connector.
        List<String> names = Arrays.stream(factory.getBeanDefinitionNames())
                .filter(n -> n.startsWith("$connector-")).toList();
        assertEquals(2, names.size());

        BeanDefinition http = def(names.get(0), "ctd.net.rpc.transport.http.HttpServer");
        assertLifecycle(http, "start", "shutdown");
        // The url is the only constructor argument here; the TCP connector also passes deployHost,
        // giving two.
        assertEquals(1, http.getConstructorArgumentValues().getArgumentCount());
        assertEquals(4, prop(http, "threads"));
        assertEquals(8, prop(http, "queues"));
        // Example: for a bean named $connector-X, n is X, the composite is $DPF-COMPOSITE-X and
        // the filters are $DPF-X-0 and $DPF-X-1.
        String n = names.get(0).substring("$connector-".length());
        assertEquals("$DPF-COMPOSITE-" + n, ref(prop(http, "dispatcherFilter")));
        List<?> filters = (List<?>) prop(def("$DPF-COMPOSITE-" + n,
                "ctd.net.rpc.server.filter.support.DefaultCompositeDispatcherFilter"), "filters");
        // With several filters the connector references a composite whose list holds one reference
        // per filter, in element order.
        assertEquals(List.of("$DPF-" + n + "-0", "$DPF-" + n + "-1"), filters.stream().map(f -> ref(f)).toList());
        def("$DPF-" + n + "-0", "ctd.net.rpc.server.filter.support.JSONBytesPayloadFilter");
        def("$DPF-" + n + "-1", "ctd.mixin.rpc.filter.UserTokenHeaderFilter");

        BeanDefinition tcp = def(names.get(1), "ctd.net.rpc.transport.sockect.SocketServer");
        assertEquals(2, tcp.getConstructorArgumentValues().getArgumentCount());
        // A single ref filter is wired straight to the connector, with no composite in between.
        assertEquals("myFilter", ref(prop(tcp, "dispatcherFilter")));
    }

    @Test
    void connectorErrors() {
        // Messages are matched as substrings, so each must match the parser's text exactly,
        // spacing included.
        assertFails("<ssdev:connector/>", IllegalArgumentException.class,
                "ssdev:connector must has [url] attribute");
        assertFails("<ssdev:connector url=\"http://h\"><ssdev:filter/></ssdev:connector>",
                IllegalStateException.class, "dispatcherFilter must hava @class or @ref attribute.");
        // A filter class that cannot be loaded fails during parsing, not when beans are created.
        assertFails("<ssdev:connector url=\"http://h\"><ssdev:filter class=\"x.Missing\"/></ssdev:connector>",
                IllegalStateException.class, "dispatcherFilter class[ x.Missing] not found.");
    }

    @Test
    void daoFactoriesWithPropertyChildren() {
        // The property children set one value each by value attribute, by ref and by text content.
        load("""
                <ssdev:dao id="d" class="x.D">
                  <ssdev:property name="a" value="1"/>
                  <ssdev:property name="b" ref="r"/>
                  <ssdev:property name="c">text</ssdev:property>
                </ssdev:dao>
                <ssdev:dao-write id="w" class="x.W"/>
                <ssdev:dao-read id="r" class="x.R"/>
                """);
        // The bean class is the factory, the dao's own class goes into daoClassName, and each
        // property child becomes a factory property.
        BeanDefinition d = def("d", "ctd.persistence.delegate.DAOFactoryBean");
        assertEquals("init", d.getInitMethodName());
        assertEquals("x.D", prop(d, "daoClassName"));
        assertEquals("1", prop(d, "a"));
        assertEquals("r", ref(prop(d, "b")));
        assertEquals("text", prop(d, "c"));
        assertEquals("x.W", prop(def("w", "ctd.persistence.delegate.WriteDAOFactoryBean"), "daoClassName"));
        assertEquals("init", def("r", "ctd.persistence.delegate.ReadDAOFactoryBean").getInitMethodName());
        // A property with neither attribute nor content is rejected, unlike c above, which carries
        // text.
        assertFails("<ssdev:dao id=\"d\" class=\"x.D\"><ssdev:property name=\"a\"/></ssdev:dao>",
                IllegalStateException.class, "dao[d] must has attr[value|ref].");
    }

    @Test
    void daoPublishedAsAService() {
        load("""
                <ssdev:dao id="userDao" class="x.UserDao" service="true">
                  <ssdev:property name="entityName" value="User"/>
                </ssdev:dao>
                <ssdev:dao id="orderDao" class="x.OrderDao" serviceId="orders">
                  <ssdev:property name="entityName" value="Order"/>
                </ssdev:dao>
                <ssdev:dao id="itemDao" class="x.ItemDao" service="false" serviceId="items"/>
                """);
        assertEquals("User", prop(def("userDao", "ctd.persistence.delegate.DAOFactoryBean"), "entityName"));
        // service=true publishes the dao as demo.userDao, with ref pointing at the dao bean and
        // its value properties copied into properties.
        BeanDefinition svc = def("demo.userDao", "ctd.net.rpc.beans.ServiceBean");
        assertEquals("userDao", ref(prop(svc, "ref")));
        assertEquals(Map.of("entityName", "User"), prop(svc, "properties"));
        // serviceId alone also publishes, under the domain plus the serviceId.
        assertEquals("orderDao", ref(prop(def("demo.orders", "ctd.net.rpc.beans.ServiceBean"), "ref")));
        // service=false wins over serviceId, so no service is registered for itemDao.
        assertFalse(factory.containsBeanDefinition("demo.items"));
    }

    @Test
    void remoteDao() {
        load("<ssdev:dao-remote id=\"rd\" class=\"x.D\" remoteService=\"other.d\"/>");
        BeanDefinition def = def("rd", "ctd.persistence.delegate.RemoteDAOFactoryBean");
        assertEquals("init", def.getInitMethodName());
        assertEquals("x.D", prop(def, "daoClassName"));
        assertEquals("other.d", prop(def, "remoteService"));
    }

    @Test
    void txManager() {
        load("<ssdev:tx id=\"txManager\" dataSource=\"ds\"/>");
        BeanDefinition def = def("txManager", "org.springframework.jdbc.datasource.DataSourceTransactionManager");
        assertEquals("ds", ref(prop(def, "dataSource")));
    }

    @Test
    void rtmRemotingWithListenersPublishedAsAService() {
        // rm sets every attribute and all three listener kinds; rm2 shows that an id and a connect
        // listener are enough for a definition.
        load("""
                <ssdev:rtm-remoting id="rm" url="ws://localhost/rtm" port="8787" host="localhost" service="true">
                  <ssdev:connectListener class="x.Connect"/>
                  <ssdev:messagelistener ref="m1"/>
                  <ssdev:messagelistener class="x.M2"/>
                </ssdev:rtm-remoting>
                <ssdev:rtm-remoting id="rm2">
                  <ssdev:connectListener class="x.Connect2"/>
                </ssdev:rtm-remoting>
                """);
        BeanDefinition def = def("rm", "ctd.rtm.remoting.websocket.NettyRTMRemoting");
        assertLifecycle(def, "start", "shutdown");
        // The url attribute lands in connectUrl, and port is converted to the Integer 8787.
        assertEquals("ws://localhost/rtm", prop(def, "connectUrl"));
        assertEquals(8787, prop(def, "port"));
        assertEquals("localhost", prop(def, "host"));
        // A listener given by class becomes its own definition; its generated name is read from
        // the reference and then checked for class x.Connect.
        def(ref(prop(def, "connectListener")), "x.Connect");
        // Message listeners keep element order: m1 by ref first, then the bean made for x.M2.
        List<?> listeners = (List<?>) prop(def, "clientMessageListeners");
        assertEquals("m1", ref(listeners.get(0)));
        def(ref(listeners.get(1)), "x.M2");
        def(ref(prop(factory.getBeanDefinition("rm2"), "connectListener")), "x.Connect2");
        assertEquals("rm", ref(prop(def("demo.rm", "ctd.net.rpc.beans.ServiceBean"), "ref")));
    }

    @Test
    void rtmBrokerWithItsOwnOrTheDefaultRemoting() {
        load("""
                <ssdev:rtm-broker id="b1" remoting="rm"/>
                <ssdev:rtm-broker id="b2"/>
                """);
        BeanDefinition b1 = def("b1", "ctd.rtm.support.DefaultRTMBroker");
        assertLifecycle(b1, "start", "shutdown");
        assertEquals("rm", ref(prop(b1, "remoting")));
        // Without a remoting attribute the broker references $rtm-remoting, and a NettyRTMRemoting
        // with start and shutdown is registered under that name.
        assertEquals("$rtm-remoting", ref(prop(def("b2", "ctd.rtm.support.DefaultRTMBroker"), "remoting")));
        assertLifecycle(def("$rtm-remoting", "ctd.rtm.remoting.websocket.NettyRTMRemoting"), "start", "shutdown");
    }

    @Test
    void rtmErrors() {
        assertFails("<ssdev:rtm-remoting/>", IllegalArgumentException.class,
                "ssdev:rtmRemoting must has [id] attribute");
        assertFails("<ssdev:rtm-broker/>", IllegalArgumentException.class,
                "ssdev:rtmBroker must has[id] attribute");
        assertFails("<ssdev:rtm-remoting id=\"rm\"><ssdev:connectListener/></ssdev:rtm-remoting>",
                IllegalStateException.class, "must hava @class or @ref attribute.");
    }

    @Test
    void broadcast() {
        load("<ssdev:broadcast host=\"localhost\" port=\"8989\"/>");
        // The broadcast element has no id and is registered as $broadcast; port becomes the
        // Integer 8989.
        BeanDefinition def = def("$broadcast", "ctd.net.broadcast.netty.remoting.BroadcastServer");
        assertLifecycle(def, "start", "shutdown");
        assertEquals("localhost", prop(def, "host"));
        assertEquals(8989, prop(def, "port"));
    }

    @Test
    void jvmPublisherAndItsSubscribersInOneFile() {
        // The subscriber nested in the publisher is a reference to a service, while the top-level
        // subscriber with the same id defines that service.
        load("""
                <ssdev:publisher id="pub" type="jvm">
                  <ssdev:subscriber id="s1"/>
                </ssdev:publisher>
                <ssdev:subscriber id="s1" type="jvm"/>
                """);
        List<?> subs = (List<?>) prop(def("pub", "ctd.net.broadcast.injvm.InjvmPublisher"), "subscribers");
        // The list holds a reference to $ref-demo.s1, the name
        // ReferenceBeanDefinitionParser.create builds for service id demo.s1 and an empty bean
        // name.
        assertEquals("$ref-demo.s1", ref(subs.get(0)));
        BeanDefinition reference = def("$ref-demo.s1", "ctd.net.rpc.beans.ReferenceBean");
        assertEquals("demo.s1", prop(reference, "id"));
        assertEquals("ctd.net.broadcast.injvm.InjvmSubscriberInterface", prop(reference, "interfaceName"));

        // The top-level subscriber is registered under its raw id, carries the prefixed id with
        // deploy as init, and is published as demo.s1.
        BeanDefinition sub = def("s1", "ctd.net.broadcast.injvm.InjvmSubscriber");
        assertEquals("deploy", sub.getInitMethodName());
        assertEquals("demo.s1", prop(sub, "id"));
        assertEquals("s1", ref(prop(def("demo.s1", "ctd.net.rpc.beans.ServiceBean"), "ref")));
        assertFails("<ssdev:publisher id=\"pub\" type=\"jvm\"><ssdev:subscriber/></ssdev:publisher>",
                IllegalStateException.class, "subscriber id is empty.");
    }

    @Test
    void nettyAndLocalPublishersAndSubscribers() {
        // pub has no type yet becomes a NettyPublisher, and local=true picks the local classes.
        load("""
                <ssdev:publisher id="pub" host="localhost" port="9595"/>
                <ssdev:publisher id="localPub" local="true"/>
                <ssdev:subscriber id="sub" type="netty" host="localhost" port="9595"/>
                <ssdev:subscriber id="localSub" local="true"/>
                """);
        // Publisher and subscriber get the same checks: init and shutdown, host, and port
        // converted to 9595.
        for (String[] c : new String[][] {{"pub", "NettyPublisher"}, {"sub", "NettySubscriber"}}) {
            BeanDefinition def = def(c[0], "ctd.net.broadcast.netty." + c[1]);
            assertLifecycle(def, "init", "shutdown");
            assertEquals("localhost", prop(def, "host"));
            assertEquals(9595, prop(def, "port"));
        }
        assertNull(def("localPub", "ctd.net.broadcast.netty.local.NettyLocalPublisher").getInitMethodName());
        assertNull(def("localSub", "ctd.net.broadcast.netty.local.NettyLocalSubscriber").getInitMethodName());
    }

    @Test
    void wsProxyService() {
        // One element yields at least four definitions: the proxy, a heartbeat bean, the
        // heartbeat's service and the proxy's service.
        load("""
                <ssdev:wsProxyService id="weather" wsdl="http://localhost/weather?wsdl">
                  <ssdev:property name="timeout" value="5"/>
                </ssdev:wsProxyService>
                """);
        BeanDefinition lazy = def("weather", "ctd.ws.spring.WSProxyLazyFactoryBean");
        assertTrue(lazy.isLazyInit());
        assertEquals("http://localhost/weather?wsdl", prop(lazy, "wsdl"));
        assertEquals("5", prop(lazy, "timeout"));
        // The heartbeat bean's name is the id plus Heartbeat, and it is published as
        // demo.weatherHeartbeat with ref to it.
        def("weatherHeartbeat", "ctd.ws.spring.WSProxyHeartBeatService");
        BeanDefinition heartbeat = def("demo.weatherHeartbeat", "ctd.ws.spring.WSProxyHeartBeatServiceFactoryBean");
        assertEquals("deploy", heartbeat.getInitMethodName());
        assertEquals("weatherHeartbeat", ref(prop(heartbeat, "ref")));
        BeanDefinition svc = def("demo.weather", "ctd.ws.spring.WSProxyServiceFactoryBean");
        assertTrue(svc.isLazyInit());
        assertEquals("deploy", svc.getInitMethodName());
        assertEquals("weather", ref(prop(svc, "ref")));
        assertEquals("http://localhost/weather?wsdl", prop(svc, "wsdl"));

        assertFails("<ssdev:wsProxyService wsdl=\"http://localhost/w\"/>", IllegalStateException.class,
                "service @id must be defined.");
        assertFails("<ssdev:wsProxyService id=\"w\"/>", IllegalStateException.class,
                "service[w] @wsdl must be defined.");
    }
}
