package io.pelvilin.equation.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.luminis.quic.QuicStream;
import net.luminis.quic.log.NullLogger;
import net.luminis.quic.server.ApplicationProtocolConnection;
import net.luminis.quic.server.ServerConnectionConfig;
import net.luminis.quic.server.ServerConnector;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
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

/**
 * A QUIC server (kwik) on this machine that relays each bidirectional stream its clients open, byte for byte, to a
 * TCP connection to the service address. Clients use ALPN {@link #PROTOCOL}; the server's certificate is self-signed
 * and made at start.
 */
public class QuicServerTransport {

    private static final Logger LOG = Logger.getLogger(QuicServerTransport.class.getName());
    public static final String PROTOCOL = "equation-proxy";
    public static final int DEFAULT_PORT = 4433;
    private static final char[] KEY_PASSWORD = "proxy".toCharArray();

    private final int port;
    private final String targetHost;
    private final int targetPort;
    private final ExecutorService relays = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "quic-relay");
        t.setDaemon(true);
        return t;
    });
    private DatagramSocket socket;
    private ServerConnector connector;

    public QuicServerTransport() {
        this(DEFAULT_PORT, "chat.signal.org", 443);
    }

    /** port 0 takes any free UDP port, see {@link #getPort()}. */
    public QuicServerTransport(int port, String targetHost, int targetPort) {
        this.port = port;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
    }

    public void startProcessing() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("proxy", keyPair.getPrivate(), KEY_PASSWORD, new Certificate[] {selfSigned(keyPair)});
        socket = new DatagramSocket(port);
        connector = ServerConnector.builder()
                .withPort(socket.getLocalPort())
                .withSocket(socket)
                .withKeyStore(keyStore, "proxy", KEY_PASSWORD)
                .withConfiguration(ServerConnectionConfig.builder()
                        .maxIdleTimeoutInSeconds(60)
                        .maxOpenPeerInitiatedBidirectionalStreams(100)
                        .maxBidirectionalStreamBufferSize(1_000_000)
                        .maxConnectionBufferSize(10_000_000)
                        .build())
                .withLogger(new NullLogger())
                .build();
        connector.registerApplicationProtocol(PROTOCOL, (protocol, connection) -> new ApplicationProtocolConnection() {
            @Override
            public void acceptPeerInitiatedStream(QuicStream stream) {
                relays.submit(() -> relay(stream));
            }
        });
        connector.start();
        LOG.info("QUIC proxy on UDP port " + getPort() + " relaying to " + targetHost + ":" + targetPort);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        if (connector != null) {
            connector.close();
        }
        relays.shutdownNow();
    }

    private void relay(QuicStream stream) {
        try (Socket target = new Socket(targetHost, targetPort); OutputStream toClient = stream.getOutputStream()) {
            relays.submit(() -> {
                try (InputStream fromClient = stream.getInputStream()) {
                    fromClient.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException ex) {
                    LOG.fine("Client side of relay ended: " + ex);
                }
            });
            target.getInputStream().transferTo(toClient);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Relay to " + targetHost + ":" + targetPort + " failed", ex);
        }
    }

    private static X509Certificate selfSigned(KeyPair keyPair) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=equation-proxy");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(now));
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date(now - 60_000)));
        generator.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
        generator.setSignature(algorithm);
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded(ASN1Encoding.DER)));
    }
}
