package ctd.ws.spring;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class WSProxyServiceFactoryBean {
    private String id;
    private String appDomain;
    private Object ref;
    private String wsdl;

    public void setId(String id) { this.id = id; }
    public void setAppDomain(String appDomain) { this.appDomain = appDomain; }
    public void setRef(Object ref) { this.ref = ref; }
    public void setWsdl(String wsdl) { this.wsdl = wsdl; }

    public void deploy() { }
}
