/*
 * Each start makes a fresh RSA-2048 key pair and a self-signed certificate, keeps both in an
 * in-memory PKCS12 key store and hands that store to a kwik ServerConnector, so the server's
 * certificate changes on every start. Each stream a client opens goes to the shared relays pool.
 * There relay opens a TCP socket to the target and copies in both directions on two threads. The
 * client-to-service copy runs as a second pool task. The service-to-client copy runs on the relay
 * thread itself, and once it ends the socket and the client stream are closed.
 */
package io.pelvilin.equation.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import net.luminis.quic.QuicStream;
import net.luminis.quic.log.NullLogger;
import net.luminis.quic.server.ApplicationProtocolConnection;
import net.luminis.quic.server.ServerConnectionConfig;
import net.luminis.quic.server.ServerConnector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

// A QUIC server (kwik) on UDP port 4433 of this machine: each stream a client opens (ALPN PROTOCOL) is relayed byte
// for byte over TCP to the service address, system property equation.proxy.target (host:port; default the production
// service). Its certificate is self-signed, made at start.
public class QuicServerTransport {

    private static final Logger LOG = Logger.getLogger(QuicServerTransport.class.getName());
    public static final String PROTOCOL = "equation-proxy";
    private static final char[] PASSWORD = "proxy".toCharArray();
    /**
     * Threads are created on demand with no upper bound. Each relayed stream holds two of them
     * while it is open. Daemon threads keep open relays from blocking JVM exit.
     */
    private final ExecutorService relays = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "quic-relay");
        t.setDaemon(true);
        return t;
    });
    /**
     * Read once per instance and expected as exactly host:port: target[0] is the host, and
     * target[1] is parsed as the port on every relay.
     */
    private final String[] target = System.getProperty("equation.proxy.target", "chat.signal.org:443").split(":");

    public void startProcessing() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls starts an empty key store; KeyStore rejects setKeyEntry before it has
        // been loaded.
        store.load(null, null);
        // The alias "proxy" and PASSWORD must match the values passed to withKeyStore below.
        store.setKeyEntry("proxy", keys.getPrivate(), PASSWORD, new Certificate[] {selfSigned(keys)});
        // Limits per connection: 60 s idle timeout, up to 100 client-opened bidirectional streams,
        // 1 MB buffered per stream and 10 MB per connection.
        ServerConnector connector = ServerConnector.builder().withPort(4433).withKeyStore(store, "proxy", PASSWORD)
                .withConfiguration(ServerConnectionConfig.builder().maxIdleTimeoutInSeconds(60).maxOpenPeerInitiatedBidirectionalStreams(100)
                        .maxBidirectionalStreamBufferSize(1_000_000).maxConnectionBufferSize(10_000_000).build())
                .withLogger(new NullLogger()).build();
        // Only connections that negotiate ALPN PROTOCOL get a handler, and the factory builds a
        // new one for each connection.
        connector.registerApplicationProtocol(PROTOCOL, (protocol, connection) -> new ApplicationProtocolConnection() {
            @Override
            public void acceptPeerInitiatedStream(QuicStream stream) {
                // Handed to the pool so relay's blocking socket I/O never runs on the thread that
                // delivers the stream.
                relays.submit(() -> relay(stream));
            }
        });
        connector.start();
        LOG.info("QUIC proxy on UDP 4433 to " + String.join(":", target));
    }

    private void relay(QuicStream stream) {
        // Closing here ends the socket and the stream toward the client as soon as the
        // service-to-client copy returns, whether it finished or failed.
        try (Socket service = new Socket(target[0], Integer.parseInt(target[1])); OutputStream toClient = stream.getOutputStream()) {
            // A separate task is needed because both copies block, so one thread cannot serve both
            // directions.
            relays.submit(() -> {
                try {
                    stream.getInputStream().transferTo(service.getOutputStream());
                    // Half-closes the TCP connection, so the service sees the end of the request
                    // but can still send its reply. Errors here are dropped; this copy also stops
                    // when the relay closes the socket.
                    service.shutdownOutput();
                } catch (IOException ex) {
                }
            });
            // Returns when the service closes its side. The resources are then closed, which also
            // ends the upstream copy if it is still running.
            service.getInputStream().transferTo(toClient);
        } catch (IOException ex) {
            LOG.warning("Relay failed: " + ex);
        }
    }

    /**
     * Builds the certificate by hand: a v3 TBSCertificate with equal issuer and subject, signed
     * with SHA256withRSA by the key pair's own private key. The result is the DER sequence (tbs,
     * algorithm, signature bits), parsed back through the JCA X.509 factory.
     */
    private static Certificate selfSigned(KeyPair keys) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=equation-proxy");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        // The current time in milliseconds is the serial number, so two starts within the same
        // millisecond get the same serial.
        generator.setSerialNumber(new ASN1Integer(now));
        generator.setIssuer(name);
        generator.setSubject(name);
        // Backdated by one minute, so a client whose clock runs slightly behind still accepts the
        // certificate.
        generator.setStartDate(new Time(new Date(now - 60_000)));
        // The 365L keeps the product in long: 365 × 86,400,000 = 31,536,000,000 would overflow an
        // int.
        generator.setEndDate(new Time(new Date(now + 365L * 86400_000)));
        // The algorithm inside the TBS must be the same as the outer one in the sequence below,
        // and as the algorithm used to sign.
        generator.setSignature(algorithm);
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(tbs.getEncoded());
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                new DERSequence(new ASN1Encodable[] {tbs, algorithm, new DERBitString(signature.sign())}).getEncoded()));
    }
}
