package io.pelvilin.equation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Knows whether the service is reachable. NetworkAPI reports each probe or request outcome; listeners hear changes.
 */
public class NetworkMonitor {

    private static final Logger LOG = Logger.getLogger(NetworkMonitor.class.getName());

    public volatile boolean networkStatus = false;
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();

    public boolean addNetworkListener(Consumer<Boolean> listener) {
        return listeners.add(listener);
    }

    public void removeNetworkListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }

    public void reportStatus(boolean up) {
        synchronized (this) {
            if (networkStatus == up) {
                return;
            }
            networkStatus = up;
        }
        LOG.info("Network is now " + (up ? "up" : "down"));
        for (Consumer<Boolean> listener : listeners) {
            try {
                listener.accept(up);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "Network listener failed", ex);
            }
        }
    }
}
