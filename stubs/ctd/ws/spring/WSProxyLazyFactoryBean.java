package ctd.ws.spring;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class WSProxyLazyFactoryBean {
    private String wsdl;

    public void setWsdl(String wsdl) { this.wsdl = wsdl; }
}
