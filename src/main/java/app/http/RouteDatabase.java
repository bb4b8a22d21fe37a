/*
 * Keeps the set of routes marked failed: markFailed adds, markSuccess removes and isFailed checks,
 * each synchronized on the instance.
 */
package app.http;

import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Route;

public final class RouteDatabase {
    /**
     * Insertion-ordered; marking a route twice stores it once.
     */
    private final Set failedRoutes = new LinkedHashSet();

    public synchronized void markSuccess(Route route) {
        this.failedRoutes.remove(route);
    }

    public synchronized void markFailed(Route route) {
        this.failedRoutes.add(route);
    }

    public synchronized boolean isFailed(Route route) {
        return this.failedRoutes.contains(route);
    }
}
