package ctd.net.rpc.beans;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class ReferenceBean {
    private String id;
    private String interfaceName;

    public void setId(String id) { this.id = id; }
    public void setInterfaceName(String interfaceName) { this.interfaceName = interfaceName; }
}
