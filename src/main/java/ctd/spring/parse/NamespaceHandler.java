/*
 * Maps each custom element name of this Spring XML namespace to the parser that turns that element
 * into bean definitions. Spring calls init before parsing any element of the namespace.
 * NamespaceHandlerSupport then looks up the element's local name among the registrations and hands
 * the element to that parser. The elements cover RPC setup, DAO factories, transactions, RTM,
 * broadcast messaging and web-service proxies.
 */
package ctd.spring.parse;

import ctd.spring.parse.broadcast.BroadcastBeanDefinitionParser;
import ctd.spring.parse.broadcast.PublisherBeanDefinitionParser;
import ctd.spring.parse.broadcast.SubscriberBeanDefinitionParser;
import ctd.spring.parse.dao.DAOBeanDefinitionParser;
import ctd.spring.parse.dao.ReadDAOBeanDefinitionParser;
import ctd.spring.parse.dao.RemoteDAOBeanDefinitionParser;
import ctd.spring.parse.dao.WriteDAOBeanDefinitionParser;
import ctd.spring.parse.rpc.ApplicationDomainBeanDefinitionParser;
import ctd.spring.parse.rpc.ConnectorBeanDefinitionParser;
import ctd.spring.parse.rpc.LoggerBeanDefinitionParser;
import ctd.spring.parse.rpc.ReferenceBeanDefinitionParser;
import ctd.spring.parse.rpc.ServiceBeanDefinitionParser;
import ctd.spring.parse.rtm.RTMBrokerBeanDefinitionParser;
import ctd.spring.parse.rtm.RTMRemotingBeanDefinitionParser;
import ctd.spring.parse.tx.TxBeanDefinitionParser;
import ctd.spring.parse.ws.WSProxyServiceBeanDefinitionParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * spring自定义标签解析
 */
public class NamespaceHandler extends NamespaceHandlerSupport {
  /**
   * Each key must equal the element's local name exactly; for example, an element named dao-write
   * goes to WriteDAOBeanDefinitionParser. One parser instance is kept per name and reused for
   * every element with that name.
   */
  public void init() {
    registerBeanDefinitionParser("applicationDomain",
        new ApplicationDomainBeanDefinitionParser());

    registerBeanDefinitionParser("service",
        new ServiceBeanDefinitionParser());

    registerBeanDefinitionParser("reference",
        new ReferenceBeanDefinitionParser());
    
    registerBeanDefinitionParser("logger",
        new LoggerBeanDefinitionParser());
    
    
    registerBeanDefinitionParser("connector",
        new ConnectorBeanDefinitionParser());
    
    // The dao, dao-write and dao-read elements share DAOBeanDefinitionParser's parsing and differ
    // only in the factory bean class they produce.
    registerBeanDefinitionParser("dao",
        new DAOBeanDefinitionParser());
    
    registerBeanDefinitionParser("dao-write",
        new WriteDAOBeanDefinitionParser());
    
    registerBeanDefinitionParser("dao-read",
        new ReadDAOBeanDefinitionParser());
    
    registerBeanDefinitionParser("dao-remote",
        new RemoteDAOBeanDefinitionParser());
    
    registerBeanDefinitionParser("tx",
        new TxBeanDefinitionParser());
    
    registerBeanDefinitionParser("rtm-remoting",
        new RTMRemotingBeanDefinitionParser());
    
    registerBeanDefinitionParser("rtm-broker",
        new RTMBrokerBeanDefinitionParser());
    
    // The broadcast server, publisher and subscriber elements are parsed independently. Each one
    // yields its own bean.
    registerBeanDefinitionParser("broadcast",
        new BroadcastBeanDefinitionParser());
    
    registerBeanDefinitionParser("publisher",
        new PublisherBeanDefinitionParser());
    
    registerBeanDefinitionParser("subscriber",
        new SubscriberBeanDefinitionParser());
    
    registerBeanDefinitionParser("wsProxyService",
        new WSProxyServiceBeanDefinitionParser());
  }
}
