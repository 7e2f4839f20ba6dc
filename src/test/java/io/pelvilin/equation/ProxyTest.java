/*
 * Checks that requests reach the service through a proxy taken from a proxy message: over QUIC
 * when the account's own server address leads nowhere, and over plain HTTP, where a proxy changed
 * after use is the one used for the next request.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import java.io.IOException;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyTest {

    static void proxy(TestSupport.Peer p, int port) {
        p.eq.getSignalBridge().processProxyMessage(DataMessage.newBuilder()
                .setProxyMessage(DataMessage.ProxyMessage.newBuilder().setHost("127.0.0.1").setPort(port)).build());
    }

    // The account's service address leads nowhere: it reaches the stand-in only through the QUIC proxy it runs itself.
    @Test
    void requestsGoThroughQuicProxy() throws Exception {
        // Set before the peers are created, pointing at the running service's port.
        System.setProperty("equation.proxy.target", "127.0.0.1:" + TestSupport.service().getPort());
        TestSupport.Peer a = TestSupport.register();
        TestSupport.Peer b = TestSupport.register();
        // The proxy settings are stored before a is closed, so the peer reopened from the same
        // directory starts with them.
        a.eq.getSqliteStorageBean().preference().putBoolean("proxyserver.enabled", true);
        a.eq.setUseProxy(true);
        a.eq.setUseQuic(true);
        proxy(a, 4433);
        a.close();
        Map<String, Object> config = TestSupport.config();
        config.put("serverUrl", "http://127.0.0.1:9");
        try (TestSupport.Peer again = new TestSupport.Peer(a.root, config, a.number); b) {
            assertTrue(again.eq.initialize());
            again.eq.startListening();
            b.eq.sendMessage(b.recipientOf(again), new Message("via proxy"));
            again.await("gotMessageRecord", e -> "via proxy".equals(((MessageRecord) e.arg(0)).body()));
            again.eq.sendMessage(again.recipientOf(b), new Message("back"));
            b.await("gotMessageRecord", e -> "back".equals(((MessageRecord) e.arg(0)).body()));
        }
    }

    // Over plain HTTP the stand-in itself answers as the proxy; a proxy changed after use is the one used next.
    @Test
    void changedProxyIsUsed() throws Exception {
        try (TestSupport.Peer a = TestSupport.register()) {
            var api = a.eq.getSignalBridge().getNetworkAPI();
            a.eq.setUseProxy(true);
            // A proxy at port 9 makes the request fail with IOException; after a proxy message
            // with the service's own port, the same api object succeeds.
            proxy(a, 9);
            assertThrows(IOException.class, () -> api.getPreKeyCounts(ServiceId.Kind.ACI));
            proxy(a, TestSupport.service().getPort());
            assertTrue(api.getPreKeyCounts(ServiceId.Kind.ACI).getEcCount() > 0);
        }
    }
}
