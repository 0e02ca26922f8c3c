package ctd.net.broadcast.netty.remoting;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class BroadcastServer {
    private String host;
    private int port;

    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }

    public void start() { }
    public void shutdown() { }
}
