/*
 * Runs an HTTP server on the loopback interface and serves stored attachments. Each request path
 * after /attachment/ is read as an attachment key, looked up in the attachment data and streamed
 * back with its content type. The constructor registers the new server in the configuration,
 * shutting down any server registered there before, and publishes its URL.
 */
package io.pelvilin.equation.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.EquationManager;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

// Serves downloaded attachments at http://127.0.0.1:port/attachment/{key}; the base URL goes in the configuration.
public class LocalMediaServer {

    private final EquationManager equation;
    private final HttpServer server;

    public LocalMediaServer(EquationManager equation) throws IOException {
        this.equation = equation;
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/attachment/", this::handle);
        server.start();
        var config = equation.getConfiguration();
        if (config.put("localMediaServer", this) instanceof LocalMediaServer old) {
            old.shutdown();
        }
        config.put("localMediaServerUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // substring(12) drops the 12 characters of "/attachment/".
        var r = equation.getSqliteStorageBean().getAttachmentData().findByKey(new AttachmentKey(exchange.getRequestURI().getPath().substring(12)));
        try (exchange; InputStream is = AttachmentUtil.getInputStream(r)) {
            // With no stream, 404 with length -1 sends no body.
            if (is == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", r.contentType());
                // Length 0 tells HttpServer to use chunked transfer, since the size is not known
                // in advance.
                exchange.sendResponseHeaders(200, 0);
                is.transferTo(exchange.getResponseBody());
            }
        }
    }

    public void shutdown() {
        server.stop(0);
    }
}
