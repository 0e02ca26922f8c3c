package ctd.net.broadcast.injvm;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class InjvmSubscriber {
    private String id;

    public void setId(String id) { this.id = id; }

    public void deploy() { }
}
