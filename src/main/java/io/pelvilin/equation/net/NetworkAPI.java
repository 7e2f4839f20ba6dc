/*
 * Calls the messaging server's HTTP endpoints and turns their JSON or protobuf answers into typed
 * results. Each public method builds a path and body, and private send() turns these into an
 * HttpRequest carrying Basic credentials from the provider when they exist. execute() then sends
 * the request directly, through an HTTP proxy, or over QUIC, and reports reachability to the
 * NetworkMonitor. Replies go through ok(), which maps authorization and other non-2xx codes to
 * exceptions. A daemon thread pings the server root, and the identified NetworkClient is given
 * nextEnvelope, which long-polls for incoming messages and deletes each one it receives.
 */
package io.pelvilin.equation.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.proxy.ProxyRecord;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.model.json.OneTimePreKeyCounts;
import io.pelvilin.equation.proxy.QuicServerTransport;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import net.luminis.quic.QuicClientConnection;
import net.luminis.quic.QuicStream;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupChange;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.storage.ReadOperation;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageItems;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.WriteOperation;

// The client of the service's HTTP API (as stubs/java/standin implements it); with preference proxy.use it goes
// through the stored proxy, over QUIC (QuicServerTransport) when useQuic is on.
public class NetworkAPI {

    /**
     * One shared mapper both writes request bodies and reads replies. It writes byte[] values
     * inside maps and records as Base64 strings.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Built by identity() from the JSON reply to registration or device linking.
     */
    public record AccountIdentity(ServiceId.Aci aci, ServiceId.Pni pni, int deviceId) {}
    public record OutgoingMessage(int type, int destinationDeviceId, int destinationRegistrationId, byte[] content) {}
    /**
     * uploadAttachment always fills cdnNumber with 3, and the server sees only cdnKey.
     */
    public record AttachmentUpload(int cdnNumber, String cdnKey) {}
    /**
     * getProfile fills only the identity key, name, about, emoji and avatar path;
     * unidentifiedAccess is always null and the flag false.
     */
    public record ProfileResponse(byte[] identityKey, byte[] name, byte[] about, byte[] aboutEmoji, String avatarPath,
            byte[] unidentifiedAccess, boolean unrestrictedUnidentifiedAccess) {}
    public record GroupAuthCredential(long redemptionTime, byte[] credentialResponse) {}

    /**
     * Thrown by sendMessages on status 409 with the device ids the server reports as missing and
     * extra, so the caller can adjust its recipients and retry.
     */
    public static class MismatchedDevicesException extends IOException {
        final List<Integer> missing, extra;

        MismatchedDevicesException(List<Integer> missing, List<Integer> extra) {
            this.missing = missing;
            this.extra = extra;
        }

        public List<Integer> missingDevices() {
            return missing;
        }

        public List<Integer> extraDevices() {
            return extra;
        }
    }

    /**
     * Thrown by sendMessages on status 410, listing devices whose sessions the server rejects as
     * stale.
     */
    public static class StaleDevicesException extends IOException {
        final List<Integer> stale;

        StaleDevicesException(List<Integer> stale) {
            this.stale = stale;
        }

        public List<Integer> staleDevices() {
            return stale;
        }
    }

    // Credentials from the account's storage, which holds the proxy settings too
    public abstract static class Stored implements CredentialsProvider {
        /**
         * execute() reads this directly to find the proxy preferences and the stored proxy.
         */
        private final SqliteStorageBean bean;

        protected Stored(SqliteStorageBean bean) {
            this.bean = bean;
        }
    }

    /**
     * When empty, requests go without an Authorization header and always go direct, because
     * execute() finds proxy settings only through a Stored provider.
     */
    protected final Optional<CredentialsProvider> credentialsProvider;
    protected final NetworkConfiguration configuration;
    protected final NetworkMonitor networkMonitor;
    /**
     * Default client for direct requests: HTTP/1.1 with a 5 second connect timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Built for proxiedBy and rebuilt only when the stored proxy record no longer equals it; both
     * fields are guarded by this.
     */
    private HttpClient proxied;
    private ProxyRecord proxiedBy;
    /**
     * Created lazily and replaced by the synchronized getters once their websocket status reaches
     * HALT.
     */
    private NetworkClient identified, unidentified, storage;

    public NetworkAPI(Optional<CredentialsProvider> credentialsProvider, NetworkConfiguration configuration, NetworkMonitor networkMonitor) {
        this.credentialsProvider = credentialsProvider;
        this.configuration = configuration;
        this.networkMonitor = networkMonitor;
        // A FakeNetworkAPI gets no ping thread.
        if (!(this instanceof FakeNetworkAPI)) {
            Thread t = new Thread(() -> {
                // Keeps pinging until an identified client has been created and then halted. Each
                // ping goes through execute(), so it keeps the NetworkMonitor's status current.
                while (identified == null || live(identified)) {
                    try {
                        try {
                            send("GET", "/", null, null);
                        } finally {
                            // In finally, so a failed ping also waits 2 seconds before the next
                            // try.
                            Thread.sleep(2000);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    public String getServerAddress() {
        return configuration.getServerUrl();
    }

    private static boolean live(NetworkClient c) {
        return c != null && c.getWsStatus() != NetworkClient.WsStatus.HALT;
    }

    public synchronized NetworkClient getIdentifiedClient() {
        // The identified client is given nextEnvelope as its source of incoming envelopes;
        // synchronization ensures only one replacement is created when the old client halts.
        return live(identified) ? identified : (identified = new NetworkClient(this::nextEnvelope));
    }

    public synchronized NetworkClient getUnidentifiedClient() {
        return live(unidentified) ? unidentified : (unidentified = new NetworkClient());
    }

    public synchronized NetworkClient getStorageClient() {
        return live(storage) ? storage : (storage = new NetworkClient());
    }

    /**
     * Returns null when there is nothing to hand over. That happens without credentials, on any
     * error or non-200 answer (after a 2 second pause), or on 204 (at once, since the server
     * already waited up to 'wait').
     */
    protected SignalServiceEnvelope nextEnvelope(int wait) throws IOException, InterruptedException {
        Response r = null;
        try {
            r = authorization() == null ? null : send("GET", "/v1/messages?wait=" + wait, null, authorization());
        } catch (IOException ex) {
            // An IOException raised while the thread is interrupted is turned into
            // InterruptedException so the caller's loop stops. Other IOExceptions leave r null and
            // take the 2 second pause.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }
        if (r == null || r.getStatusCode() != 200) {
            Thread.sleep(r != null && r.getStatusCode() == 204 ? 0 : 2000);
            return null;
        }
        Envelope envelope = Envelope.parseFrom(r.getBody());
        // Each received envelope is acknowledged by deleting it through its server GUID before it
        // is returned; if the delete fails, ok() throws and the envelope is not returned.
        ok(send("DELETE", "/v1/messages/uuid/" + envelope.getServerGuid(), null, authorization()));
        return new SignalServiceEnvelope(envelope, System.currentTimeMillis());
    }

    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        // Copies the request with all its headers, since the filter accepts every one, and
        // replaces only its body with the given payload (or none when payload is null).
        return execute(HttpRequest.newBuilder(request, (n, v) -> true).method(request.method(),
                payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(payload)).build(), payload);
    }

    protected Response execute(HttpRequest r, byte[] body) throws IOException {
        try {
            // Only a Stored provider exposes the storage bean; with any other provider, or none,
            // there is no proxy.
            SqliteStorageBean bean = credentialsProvider.orElse(null) instanceof Stored s ? s.bean : null;
            // The proxy is used only when the proxy.use preference is true; otherwise p stays null
            // and the request goes direct.
            ProxyRecord p = bean != null && bean.preference().getBoolean("proxy.use", false) ? bean.getProxyData().getProxy() : null;
            Response answer;
            // useQuic matters only when a proxy is active. QUIC needs the raw body bytes, so a
            // null body becomes an empty array.
            if (p != null && bean.preference().getBoolean("useQuic", false)) {
                answer = quic(p, r, body == null ? new byte[0] : body);
            } else {
                HttpClient client = http;
                if (p != null) {
                    synchronized (this) {
                        // Records are compared by equals, so switching to a different proxy record
                        // rebuilds the client, while repeated requests reuse it.
                        if (!p.equals(proxiedBy)) {
                            proxied = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress(p.host(), p.port()))).build();
                            proxiedBy = p;
                        }
                        client = proxied;
                    }
                }
                HttpResponse<byte[]> h = client.send(r, HttpResponse.BodyHandlers.ofByteArray());
                answer = new Response(h.statusCode(), h.body());
            }
            // Any HTTP answer counts as reachable, including 4xx and 5xx codes; only an
            // IOException reports the network as down.
            networkMonitor.reportStatus(true);
            return answer;
        } catch (IOException ex) {
            networkMonitor.reportStatus(false);
            throw ex;
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before wrapping, so callers such as nextEnvelope can
            // still see it. This path does not report a status to the monitor.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    // One QUIC connection per request; its stream carries the HTTP/1.1 exchange that the proxy relays.
    private static Response quic(ProxyRecord p, HttpRequest r, byte[] body) throws IOException {
        // A new connection is built and closed for every request, using the application protocol
        // named by QuicServerTransport.
        QuicClientConnection c = QuicClientConnection.newBuilder().uri(URI.create("//" + p.host() + ":" + p.port()))
                .applicationProtocol(QuicServerTransport.PROTOCOL).noServerCertificateCheck().build();
        try {
            c.connect();
            QuicStream s = c.createStream(true);
            URI u = r.uri();
            // Host, Connection: close and Content-Length are always written, even for an empty
            // body. Connection: close lets the reply be read to the end of the stream below.
            StringBuilder h = new StringBuilder(r.method() + " " + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery())
                    + " HTTP/1.1\r\nHost: " + u.getAuthority() + "\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n");
            // Only the first value of each header is sent.
            r.headers().map().forEach((k, v) -> h.append(k + ": " + v.get(0) + "\r\n"));
            try (OutputStream o = s.getOutputStream()) {
                o.write((h + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                o.write(body);
            }
            // Reads until the proxy ends the stream, so the whole reply, headers and body, is held
            // in memory.
            byte[] a = s.getInputStream().readAllBytes();
            int e = new String(a, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
            // Also catches a missing blank line, where indexOf gives -1; a status line such as
            // "HTTP/1.1 200" alone already takes 12 characters.
            if (e < 12) {
                throw new IOException("No answer through the proxy");
            }
            // The three digits at offsets 9 to 11 are the status code, so "HTTP/1.1 404 Not Found"
            // gives 404. The body is everything after the first blank line, with no handling of
            // chunked encoding.
            return new Response(Integer.parseInt(new String(a, 9, 3, StandardCharsets.ISO_8859_1)), Arrays.copyOfRange(a, e + 4, a.length));
        } finally {
            c.close();
        }
    }

    // body: null, byte[] or an object sent as JSON
    private Response send(String method, String path, Object body, String authorization, String... headers) throws IOException {
        // A null or byte[] body is sent unchanged, and any other object is written as JSON.
        byte[] b = body == null || body instanceof byte[] ? (byte[]) body : JSON.writeValueAsBytes(body);
        // Paths are appended to the configured server URL, so each must begin with "/", and each
        // request times out after 40 seconds.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getServerAddress() + path)).timeout(Duration.ofSeconds(40))
                .method(method, b == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(b));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        if (b != null) {
            // The content type follows the original body: raw bytes go as octet-stream and
            // serialized objects as JSON.
            builder.header("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
        }
        if (headers.length > 0) {
            // Extra headers come as alternating names and values, so the array length must be
            // even.
            builder.headers(headers);
        }
        return execute(builder.build(), b);
    }

    private static Response ok(Response r) throws IOException {
        int code = r.getStatusCode();
        // 401 and 403 become AuthorizationFailedException and other non-2xx codes become
        // NonSuccessfulResponseCodeException; every 2xx, including 204, passes.
        if (code == 401 || code == 403) {
            throw new AuthorizationFailedException(code);
        }
        if (code / 100 != 2) {
            throw new NonSuccessfulResponseCodeException(code);
        }
        return r;
    }

    /**
     * Authenticated request whose status is checked, returning the raw body.
     */
    private byte[] call(String method, String path, Object body) throws IOException {
        return ok(send(method, path, body, authorization())).getBody();
    }

    private JsonNode json(String method, String path, Object body) throws IOException {
        return JSON.readTree(call(method, path, body));
    }

    /**
     * For endpoints used before an account exists, so no Authorization header is sent.
     */
    private JsonNode noAuth(String method, String path, Object body) throws IOException {
        return JSON.readTree(ok(send(method, path, body, null)).getBody());
    }

    private String authorization() {
        CredentialsProvider cp = credentialsProvider.orElse(null);
        // Returns null when the ACI, password or provider is missing, so requests go
        // unauthenticated. Otherwise it Base64-encodes "aci.deviceId:password" as HTTP Basic
        // credentials.
        return cp == null || cp.getAci() == null || cp.getPassword() == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (cp.getAci().toServiceIdString() + "." + cp.getDeviceId() + ":" + cp.getPassword()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pairs alternate arguments into an insertion-ordered map for JSON bodies. Null values are
     * kept and written as JSON null. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            answer.put((String) kv[i], kv[i + 1]);
        }
        return answer;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(JsonNode node) throws IOException {
        // A missing field and JSON null both give null; otherwise the text is Base64-decoded.
        return node == null || node.isNull() ? null : node.binaryValue();
    }

    /**
     * A missing or non-array node yields an empty list, since it has no elements to iterate.
     */
    private static List<Integer> ints(JsonNode array) {
        List<Integer> answer = new ArrayList<>();
        array.forEach(n -> answer.add(n.asInt()));
        return answer;
    }

    private static AccountIdentity identity(JsonNode node) throws IOException {
        try {
            // An unparsable ACI or PNI becomes an IOException.
            return new AccountIdentity(ServiceId.Aci.parseFromString(node.path("aci").asText()),
                    ServiceId.Pni.parseFromString(node.path("pni").asText()), node.path("deviceId").asInt());
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IOException(ex);
        }
    }

    public String createVerificationSession(String number) throws IOException {
        return noAuth("POST", "/v1/verification/session", obj("number", number)).path("id").asText();
    }

    public void verifySession(String sessionId, String code) throws IOException {
        ok(send("PUT", "/v1/verification/session/" + enc(sessionId) + "/code", obj("code", code), null));
    }

    public AccountIdentity registerAccount(String sessionIdOrNull, String number, String password, int registrationId,
            int pniRegistrationId, IdentityKey aciIdentityKey, IdentityKey pniIdentityKey, byte[] unidentifiedAccessKey) throws IOException {
        // Key fields are serialized bytes that the JSON writer emits as Base64; a null session id
        // is sent as JSON null.
        return identity(noAuth("POST", "/v1/registration", obj("sessionId", sessionIdOrNull, "number", number,
                "password", password, "registrationId", registrationId, "pniRegistrationId", pniRegistrationId,
                "aciIdentityKey", aciIdentityKey.serialize(), "pniIdentityKey", pniIdentityKey.serialize(),
                "unidentifiedAccessKey", unidentifiedAccessKey)));
    }

    public String getDeviceLinkCode() throws IOException {
        // Authenticated: an existing device asks for the code a new device will use in linkDevice.
        return json("GET", "/v1/devices/provisioning/code", null).path("verificationCode").asText();
    }

    public AccountIdentity linkDevice(String number, String password, String provisioningCode, int registrationId,
            int pniRegistrationId, String deviceName) throws IOException {
        // Sent without credentials; the new device proves itself with the provisioning code, and
        // the reply gives its ACI, PNI and device id.
        return identity(noAuth("PUT", "/v1/devices/link", obj("number", number, "password", password,
                "provisioningCode", provisioningCode, "registrationId", registrationId, "pniRegistrationId", pniRegistrationId)));
    }

    public void unlink(int deviceId) throws IOException {
        // Removes the linked device with this id from the account; the reply body is not used.
        call("DELETE", "/v1/devices/" + deviceId, null);
    }

    public void setPreKeys(ServiceId.Kind kind, IdentityKey identityKey, SignedPreKeyRecord signedPreKey, List<PreKeyRecord> preKeys,
            KyberPreKeyRecord lastResortKyber, List<KyberPreKeyRecord> kyberPreKeys) throws IOException {
        try {
            List<Object> ec = new ArrayList<>(), kyber = new ArrayList<>();
            // Null lists are sent as empty arrays. A null identity key, signed key or last-resort
            // key is sent as JSON null.
            for (PreKeyRecord k : preKeys == null ? List.<PreKeyRecord>of() : preKeys) {
                ec.add(obj("keyId", k.getId(), "publicKey", k.getKeyPair().getPublicKey().serialize()));
            }
            for (KyberPreKeyRecord k : kyberPreKeys == null ? List.<KyberPreKeyRecord>of() : kyberPreKeys) {
                kyber.add(kyberKey(k));
            }
            // The kind's string form selects in the query which identity the keys belong to.
            call("PUT", "/v2/keys?identity=" + kind, obj("identityKey", identityKey == null ? null : identityKey.serialize(),
                    "signedPreKey", signedPreKey == null ? null : obj("keyId", signedPreKey.getId(),
                            "publicKey", signedPreKey.getKeyPair().getPublicKey().serialize(), "signature", signedPreKey.getSignature()),
                    "preKeys", ec, "pqLastResortPreKey", lastResortKyber == null ? null : kyberKey(lastResortKyber), "pqPreKeys", kyber));
        } catch (InvalidKeyException ex) {
            throw new IOException(ex);
        }
    }

    private static Object kyberKey(KyberPreKeyRecord key) throws InvalidKeyException {
        return obj("keyId", key.getId(), "publicKey", key.getKeyPair().getPublicKey().serialize(), "signature", key.getSignature());
    }

    public OneTimePreKeyCounts getPreKeyCounts(ServiceId.Kind kind) throws IOException {
        // Missing count fields read as 0.
        JsonNode node = json("GET", "/v2/keys?identity=" + kind, null);
        return new OneTimePreKeyCounts(node.path("count").asInt(), node.path("pqCount").asInt());
    }

    public List<PreKeyBundle> getPreKeyBundles(ServiceId serviceId, int deviceIdOrZeroForAll) throws IOException {
        JsonNode node = json("GET", "/v2/keys/" + enc(serviceId.toServiceIdString()) + "/" + deviceIdOrZeroForAll, null);
        List<PreKeyBundle> answer = new ArrayList<>();
        try {
            // The identity key is shared by every device entry in the reply.
            IdentityKey identityKey = new IdentityKey(bytes(node.get("identityKey")));
            for (JsonNode d : node.path("devices")) {
                JsonNode signed = d.path("signedPreKey"), pre = d.path("preKey"), kyber = d.path("pqPreKey");
                // A device without a one-time EC key gets NULL_PRE_KEY_ID and a null key. The
                // signed and Kyber keys are read from every entry.
                answer.add(new PreKeyBundle(d.path("registrationId").asInt(), d.path("deviceId").asInt(),
                        pre.isObject() ? pre.path("keyId").asInt() : PreKeyBundle.NULL_PRE_KEY_ID,
                        pre.isObject() ? new ECPublicKey(bytes(pre.get("publicKey"))) : null,
                        signed.path("keyId").asInt(), new ECPublicKey(bytes(signed.get("publicKey"))), bytes(signed.get("signature")),
                        identityKey, kyber.path("keyId").asInt(), new KEMPublicKey(bytes(kyber.get("publicKey"))), bytes(kyber.get("signature"))));
            }
        } catch (InvalidKeyException ex) {
            throw new IOException(ex);
        }
        return answer;
    }

    public List<Integer> getDeviceIds(ServiceId serviceId) throws IOException {
        // Returns the account's device ids; a reply without a devices array gives an empty list.
        return ints(json("GET", "/v1/accounts/" + enc(serviceId.toServiceIdString()) + "/devices", null).path("devices"));
    }

    public byte[] getSenderCertificate() throws IOException {
        return json("GET", "/v1/certificate/delivery", null).path("certificate").binaryValue();
    }

    /**
     * With an unidentified-access key, the request carries that key in its own header and no
     * account credentials; without one, it uses the account's Basic credentials.
     */
    public void sendMessages(ServiceId destination, List<OutgoingMessage> messages, long timestamp, boolean online, boolean urgent,
            byte[] unidentifiedAccessKeyOrNull) throws IOException {
        Response r = send("PUT", "/v1/messages/" + enc(destination.toServiceIdString()), obj("messages", messages, "timestamp", timestamp,
                "urgent", urgent), unidentifiedAccessKeyOrNull == null ? authorization() : null, unidentifiedAccessKeyOrNull == null
                ? new String[0] : new String[] {"Unidentified-Access-Key", Base64.getEncoder().encodeToString(unidentifiedAccessKeyOrNull)});
        // 409 and 410 are checked before ok(), so they surface as the device exceptions instead of
        // a generic status error.
        if (r.getStatusCode() == 409) {
            JsonNode node = JSON.readTree(r.getBody());
            throw new MismatchedDevicesException(ints(node.path("missingDevices")), ints(node.path("extraDevices")));
        }
        if (r.getStatusCode() == 410) {
            throw new StaleDevicesException(ints(JSON.readTree(r.getBody()).path("staleDevices")));
        }
        ok(r);
    }

    public AttachmentUpload uploadAttachment(byte[] encryptedBlob) throws IOException {
        // The encrypted blob goes as raw octet-stream, and the CDN number in the result is always
        // 3.
        return new AttachmentUpload(3, json("POST", "/v1/attachments", encryptedBlob).path("cdnKey").asText());
    }

    public void downloadAttachment(int cdnNumber, String cdnKey, File destination) throws IOException {
        // Only cdnKey selects the file. It is fetched without credentials from the server's
        // attachments path and written whole to destination.
        retrieveProfileAvatar("attachments/" + enc(cdnKey), destination);
    }

    // The primary tells a newly linked device where its transfer archive is.
    public void setTransferArchive(int destinationDeviceId, AttachmentUpload archive) throws IOException {
        // Only the archive's cdnKey is sent, not its CDN number.
        call("PUT", "/v1/devices/transfer_archive", obj("destinationDeviceId", destinationDeviceId, "cdnKey", archive.cdnKey()));
    }

    public String requestTransfer(Consumer<String> updates) throws IOException {
        // The only progress message sent to updates.
        updates.accept("Waiting for the primary device");
        // At most 60 long polls. A 2xx other than 200 means no archive yet and starts another
        // poll, while other codes throw from ok().
        for (int i = 0; i < 60; i++) {
            Response r = ok(send("GET", "/v1/devices/transfer_archive?wait=10", null, authorization()));
            if (r.getStatusCode() == 200) {
                // Returns a full URL to the archive under the server's attachments path, built
                // from the cdnKey in the reply.
                return getServerAddress() + "/attachments/" + enc(JSON.readTree(r.getBody()).path("cdnKey").asText());
            }
        }
        throw new IOException("No transfer archive");
    }

    public String openProvisioningChannel() throws IOException {
        // Unauthenticated; the returned address is where a primary device will later send its
        // provisioning message.
        return noAuth("PUT", "/v1/provisioning/channel", null).path("address").asText();
    }

    public byte[] waitForProvisioningMessage(String address, long timeoutMillis) throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            // Each poll waits the remaining whole seconds, clamped to 1 to 10. With 25 seconds
            // left it asks for 10, and with 300 ms left for 1.
            long wait = Math.max(1, Math.min(10, (end - System.currentTimeMillis()) / 1000));
            Response r = ok(send("GET", "/v1/provisioning/" + enc(address) + "?wait=" + wait, null, null));
            if (r.getStatusCode() == 200) {
                return r.getBody();
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    // The primary sends a ProvisionEnvelope to the address a new device showed it.
    public void sendProvisioningMessage(String address, byte[] provisionEnvelope) throws IOException {
        call("PUT", "/v1/provisioning/" + enc(address), provisionEnvelope);
    }

    public void setProfile(String version, byte[] commitment, byte[] name, byte[] about, byte[] aboutEmoji, byte[] avatarOrNull) throws IOException {
        // Encrypted profile fields go as Base64; a null avatar is sent as JSON null.
        call("PUT", "/v1/profile", obj("version", version, "commitment", commitment, "name", name, "about", about,
                "aboutEmoji", aboutEmoji, "avatar", avatarOrNull));
    }

    public ProfileResponse getProfile(ServiceId.Aci aci, String versionOrNull) throws IOException {
        // Without a version the path ends at the ACI.
        JsonNode n = json("GET", "/v1/profile/" + enc(aci.toServiceIdString()) + (versionOrNull == null ? "" : "/" + enc(versionOrNull)), null);
        return new ProfileResponse(bytes(n.get("identityKey")), bytes(n.get("name")), bytes(n.get("about")), bytes(n.get("aboutEmoji")),
                n.path("avatar").textValue(), null, false);
    }

    public void retrieveProfileAvatar(String path, File destination) throws IOException {
        // The path is relative to the server root and gets no leading slash of its own. The whole
        // body is held in memory, then written over destination.
        Files.write(destination.toPath(), ok(send("GET", "/" + path, null, null)).getBody());
    }

    public byte[] reserveUsernameHash(List<byte[]> hashes) throws IOException {
        // Returns the one hash the server reserved out of those offered.
        return json("PUT", "/v1/accounts/username_hash/reserve", obj("usernameHashes", hashes)).path("usernameHash").binaryValue();
    }

    public void confirmUsernameHash(byte[] hash, byte[] zkProof, byte[] encryptedUsername) throws IOException {
        call("PUT", "/v1/accounts/username_hash/confirm", obj("usernameHash", hash, "zkProof", zkProof, "encryptedUsername", encryptedUsername));
    }

    public ServiceId.Aci lookupUsernameHash(byte[] hash) throws IOException {
        // The hash goes in the path as URL-safe Base64 without padding.
        Response r = send("GET", "/v1/accounts/username_hash/" + Base64.getUrlEncoder().withoutPadding().encodeToString(hash), null, authorization());
        try {
            // 404 means no account holds the hash and gives null; any other non-2xx throws.
            return r.getStatusCode() == 404 ? null : ServiceId.Aci.parseFromString(JSON.readTree(ok(r).getBody()).path("uuid").asText());
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IOException(ex);
        }
    }

    public UUID setUsernameLink(byte[] encryptedUsername) throws IOException {
        // Returns the handle the server assigns to the stored encrypted username.
        return UUID.fromString(json("PUT", "/v1/accounts/username_link", obj("value", encryptedUsername)).path("handle").asText());
    }

    public byte[] getUsernameLink(UUID serverId) throws IOException {
        // Fetches, by handle, the encrypted username stored with setUsernameLink.
        return json("GET", "/v1/accounts/username_link/" + serverId, null).path("value").binaryValue();
    }

    public StorageManifest getStorageManifest() throws IOException {
        Response r = send("GET", "/v1/storage/manifest", null, authorization());
        // 404 gives null instead of an exception; other non-2xx codes throw.
        return r.getStatusCode() == 404 ? null : StorageManifest.parseFrom(ok(r).getBody());
    }

    public List<StorageItem> readStorageItems(List<byte[]> keys) throws IOException {
        // Keys are copied into a protobuf ReadOperation sent as raw bytes.
        ReadOperation.Builder op = ReadOperation.newBuilder();
        keys.forEach(k -> op.addReadKey(ByteString.copyFrom(k)));
        return StorageItems.parseFrom(call("PUT", "/v1/storage/read", op.build().toByteArray())).getItemsList();
    }

    public void writeStorage(WriteOperation op) throws IOException {
        // Sends the protobuf write operation as the raw body; the reply body is not used.
        call("PUT", "/v1/storage", op.toByteArray());
    }

    public List<GroupAuthCredential> getGroupAuthCredentials(long startSeconds, long endSeconds) throws IOException {
        List<GroupAuthCredential> answer = new ArrayList<>();
        // Start and end are passed in seconds, and one credential is returned for each element of
        // the credentials array.
        for (JsonNode c : json("GET", "/v1/certificate/auth/group?start=" + startSeconds + "&end=" + endSeconds, null).path("credentials")) {
            answer.add(new GroupAuthCredential(c.path("redemptionTime").asLong(), c.path("credential").binaryValue()));
        }
        return answer;
    }

    /**
     * Group requests carry the group authorization passed in by the caller instead of the
     * account's Basic credentials, and all use the same path.
     */
    private byte[] groupCall(String method, String authorization, byte[] body) throws IOException {
        return ok(send(method, "/v1/groups", body, authorization)).getBody();
    }

    public String uploadGroupAvatar(String authorization, byte[] encryptedAvatar) throws IOException {
        // Returns the key the server assigns to the uploaded encrypted avatar.
        return JSON.readTree(ok(send("POST", "/v1/groups/avatar", encryptedAvatar, authorization)).getBody()).path("key").asText();
    }

    public void createGroup(String authorization, Group group) throws IOException {
        groupCall("PUT", authorization, group.toByteArray());
    }

    public Group getGroup(String authorization) throws IOException {
        return Group.parseFrom(groupCall("GET", authorization, null));
    }

    public GroupChange modifyGroup(String authorization, GroupChange.Actions actions) throws IOException {
        // The reply is parsed as the GroupChange the server applied.
        return GroupChange.parseFrom(groupCall("PATCH", authorization, actions.toByteArray()));
    }
}
