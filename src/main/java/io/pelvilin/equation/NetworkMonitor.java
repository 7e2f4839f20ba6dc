/*
 * Holds the last reported reachability and calls listeners only when a report changes it.
 */
package io.pelvilin.equation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

// Whether the service is reachable: NetworkAPI reports each request's outcome, listeners hear the changes.
public class NetworkMonitor {

    public volatile boolean networkStatus;
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();

    public boolean addNetworkListener(Consumer<Boolean> listener) {
        return listeners.add(listener);
    }

    public void removeNetworkListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }

    /**
     * The compare-and-set runs under the lock, so only one caller acts on each transition.
     * Listeners run outside the lock, on the reporting thread.
     */
    public void reportStatus(boolean up) {
        synchronized (this) {
            if (networkStatus == up) {
                return;
            }
            networkStatus = up;
        }
        listeners.forEach(l -> l.accept(up));
    }
}
