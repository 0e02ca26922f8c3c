package ctd.net.rpc.server.filter.support;

import java.util.List;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class DefaultCompositeDispatcherFilter {
    private List<?> filters;

    public void setFilters(List<?> filters) { this.filters = filters; }
}
