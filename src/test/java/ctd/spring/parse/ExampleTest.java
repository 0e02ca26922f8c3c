/*
 * Starts a full application context from the example XML and checks that the bean demo.greeting
 * exists and that at least one bean matches each listed class, one per custom element kind.
 * Class.forName throws if a listed class is not on the test classpath, which fails the test.
 */
package ctd.spring.parse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

class ExampleTest {

    @Test
    void exampleContextStartsWithABeanOfEachElement() throws ClassNotFoundException {
        // FileSystemXmlApplicationContext resolves the plain path against the working directory,
        // so the test must run from the project root.
        try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("example/example.xml")) {
            assertTrue(context.containsBean("demo.greeting"));
            for (String name : new String[] {"ctd.net.rpc.beans.ServiceBean", "ctd.net.rpc.beans.ReferenceBean",
                    "ctd.net.rpc.logger.counter.InvokeCounterLogger", "ctd.net.rpc.transport.http.HttpServer",
                    "ctd.net.rpc.transport.sockect.SocketServer", "ctd.persistence.delegate.DAOFactoryBean",
                    "ctd.persistence.delegate.WriteDAOFactoryBean", "ctd.persistence.delegate.ReadDAOFactoryBean",
                    "ctd.persistence.delegate.RemoteDAOFactoryBean",
                    "org.springframework.jdbc.datasource.DataSourceTransactionManager",
                    "ctd.rtm.remoting.websocket.NettyRTMRemoting", "ctd.rtm.support.DefaultRTMBroker",
                    "ctd.net.broadcast.netty.remoting.BroadcastServer", "ctd.net.broadcast.injvm.InjvmPublisher",
                    "ctd.net.broadcast.netty.NettyPublisher", "ctd.net.broadcast.injvm.InjvmSubscriber",
                    "ctd.net.broadcast.netty.NettySubscriber", "ctd.ws.spring.WSProxyServiceFactoryBean"}) {
                // getBeansOfType also matches subclasses. The class name is the failure message,
                // so a failing check names the missing type.
                assertFalse(context.getBeansOfType(Class.forName(name)).isEmpty(), name);
            }
        }
    }
}
