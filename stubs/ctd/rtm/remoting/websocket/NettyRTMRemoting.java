package ctd.rtm.remoting.websocket;

import java.util.List;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class NettyRTMRemoting {
    private String connectUrl;
    private int port;
    private String host;
    private Object connectListener;
    private List<?> clientMessageListeners;

    public void setConnectUrl(String connectUrl) { this.connectUrl = connectUrl; }
    public void setPort(int port) { this.port = port; }
    public void setHost(String host) { this.host = host; }
    public void setConnectListener(Object connectListener) { this.connectListener = connectListener; }
    public void setClientMessageListeners(List<?> clientMessageListeners) { this.clientMessageListeners = clientMessageListeners; }

    public void start() { }
    public void shutdown() { }
}
