package ctd.net.broadcast.injvm;

import java.util.List;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class InjvmPublisher {
    private List<?> subscribers;

    public void setSubscribers(List<?> subscribers) { this.subscribers = subscribers; }
}
