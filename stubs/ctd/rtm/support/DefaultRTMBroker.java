package ctd.rtm.support;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class DefaultRTMBroker {
    private Object remoting;

    public void setRemoting(Object remoting) { this.remoting = remoting; }

    public void start() { }
    public void shutdown() { }
}
