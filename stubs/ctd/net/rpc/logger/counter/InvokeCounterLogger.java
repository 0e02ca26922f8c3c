package ctd.net.rpc.logger.counter;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class InvokeCounterLogger {
    private Object logWriter;
    private int checkDelay;

    public void setLogWriter(Object logWriter) { this.logWriter = logWriter; }
    public void setCheckDelay(int checkDelay) { this.checkDelay = checkDelay; }

    public void start() { }
    public void shutdown() { }
}
