package io.pelvilin.equation.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.EquationManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the bytes of downloaded attachments over HTTP on 127.0.0.1, at /attachment/{attachment key}.
 * Its base URL is put in the Equation configuration under {@link #URL_CONFIG_KEY}. A new server for the same
 * EquationManager (initialize() runs again after registration) replaces the earlier one.
 */
public class LocalMediaServer {

    private static final Logger LOG = Logger.getLogger(LocalMediaServer.class.getName());
    public static final String URL_CONFIG_KEY = "localMediaServerUrl";
    private static final String PREFIX = "/attachment/";
    private static final Map<EquationManager, LocalMediaServer> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());

    private final EquationManager equation;
    private final HttpServer server;

    public LocalMediaServer(EquationManager equation) {
        this.equation = equation;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        server.createContext(PREFIX, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-media-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        LocalMediaServer previous = RUNNING.put(equation, this);
        if (previous != null) {
            previous.shutdown();
        }
        equation.getConfiguration().put(URL_CONFIG_KEY, getUrl());
        LOG.info("Local media server at " + getUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getUrl(AttachmentKey key) {
        return getUrl() + PREFIX + key.serialize();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String key = exchange.getRequestURI().getPath().substring(PREFIX.length());
            AttachmentRecord record = key.isEmpty() ? null
                    : equation.getSqliteStorageBean().getAttachmentData().findByKey(new AttachmentKey(key));
            try (InputStream is = AttachmentUtil.getInputStream(record)) {
                if (is == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                if (record.contentType() != null && !record.contentType().isEmpty()) {
                    exchange.getResponseHeaders().set("Content-Type", record.contentType());
                }
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream os = exchange.getResponseBody()) {
                    is.transferTo(os);
                }
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Could not serve " + exchange.getRequestURI(), ex);
        }
    }

    public void shutdown() {
        RUNNING.remove(equation, this);
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }
}
