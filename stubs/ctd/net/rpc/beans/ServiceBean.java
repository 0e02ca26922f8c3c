package ctd.net.rpc.beans;

import java.util.Map;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class ServiceBean {
    private String id;
    private String appDomain;
    private Object ref;
    private Map<String, Object> properties;

    public void setId(String id) { this.id = id; }
    public void setAppDomain(String appDomain) { this.appDomain = appDomain; }
    public void setRef(Object ref) { this.ref = ref; }
    public void setProperties(Map<String, Object> properties) { this.properties = properties; }

    public void deploy() { }
}
