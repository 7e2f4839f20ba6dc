/*
 * Checks that a network listener follows the service's state: up once the manager initializes,
 * down when the service stops, and up again when a new service starts on the same port.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import standin.StandinService;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NetworkTest {

    @Test
    void listenerHearsServiceGoDownAndUp() throws Exception {
        // A free port is found by binding port 0 and closing the socket, so a second service can
        // later start on that same port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StandinService service = new StandinService(port);
        service.start();
        EquationManager eq = new EquationManager(new SqliteStorageBean(Files.createTempDirectory("eq")),
                new HashMap<>(Map.of("serverUrl", service.getUrl(), "zkgroupServerPublicParams", service.getServerPublicParams())));
        BlockingQueue<Boolean> heard = new LinkedBlockingQueue<>();
        eq.addNetworkListener(heard::add);
        eq.initialize();
        // Each poll waits up to 10 seconds; a timeout yields null, which fails assertEquals.
        assertEquals(true, heard.poll(10, TimeUnit.SECONDS));
        service.stop();
        assertEquals(false, heard.poll(10, TimeUnit.SECONDS));
        service = new StandinService(port);
        service.start();
        assertEquals(true, heard.poll(10, TimeUnit.SECONDS));
        eq.shutdown();
        service.stop();
    }
}
