package ctd.net.rpc.transport.sockect;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class SocketServer {
    private final String url;
    private String deployHost;

    public SocketServer(String url) { this.url = url; }
    public SocketServer(String url, String deployHost) { this.url = url; this.deployHost = deployHost; }

    private int threads;
    private int queues;
    private Object dispatcherFilter;

    public void setThreads(int threads) { this.threads = threads; }
    public void setQueues(int queues) { this.queues = queues; }
    public void setDispatcherFilter(Object dispatcherFilter) { this.dispatcherFilter = dispatcherFilter; }

    public void start() { }
    public void shutdown() { }
}
