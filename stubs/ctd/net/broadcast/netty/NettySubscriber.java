package ctd.net.broadcast.netty;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class NettySubscriber {
    private String host;
    private int port;

    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }

    public void init() { }
    public void shutdown() { }
}
