package io.pelvilin.equation.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.model.json.OneTimePreKeyCounts;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;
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
import org.signal.storageservice.protos.groups.GroupChanges;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.storage.ReadOperation;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageItems;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.WriteOperation;

/**
 * The client side of the Signal service's HTTP API (as the stand-in service in stubs/java/standin implements it).
 */
public class NetworkAPI {

    private static final Logger LOG = Logger.getLogger(NetworkAPI.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int PROBE_MILLIS = 2000;

    public record AccountIdentity(ServiceId.Aci aci, ServiceId.Pni pni, int deviceId) {}
    public record OutgoingMessage(int type, int destinationDeviceId, int destinationRegistrationId, byte[] content) {}
    public record AttachmentUpload(int cdnNumber, String cdnKey) {}
    public record ProfileResponse(byte[] identityKey, byte[] name, byte[] about, byte[] aboutEmoji, String avatarPath,
            byte[] unidentifiedAccess, boolean unrestrictedUnidentifiedAccess) {}
    public record GroupAuthCredential(long redemptionTime, byte[] credentialResponse) {}

    public static class MismatchedDevicesException extends IOException {
        private final List<Integer> missingDevices;
        private final List<Integer> extraDevices;

        public MismatchedDevicesException(List<Integer> missingDevices, List<Integer> extraDevices) {
            super("Mismatched devices: missing " + missingDevices + ", extra " + extraDevices);
            this.missingDevices = missingDevices;
            this.extraDevices = extraDevices;
        }

        public List<Integer> missingDevices() {
            return missingDevices;
        }

        public List<Integer> extraDevices() {
            return extraDevices;
        }
    }

    public static class StaleDevicesException extends IOException {
        private final List<Integer> staleDevices;

        public StaleDevicesException(List<Integer> staleDevices) {
            super("Stale devices: " + staleDevices);
            this.staleDevices = staleDevices;
        }

        public List<Integer> staleDevices() {
            return staleDevices;
        }
    }

    protected final Optional<CredentialsProvider> credentialsProvider;
    protected final NetworkConfiguration configuration;
    protected final NetworkMonitor networkMonitor;
    private final HttpClient httpClient;
    private volatile NetworkClient identifiedClient;
    private NetworkClient unidentifiedClient;
    private NetworkClient storageClient;

    public NetworkAPI(Optional<CredentialsProvider> credentialsProvider, NetworkConfiguration configuration, NetworkMonitor networkMonitor) {
        this(credentialsProvider, configuration, networkMonitor, true);
    }

    protected NetworkAPI(Optional<CredentialsProvider> credentialsProvider, NetworkConfiguration configuration,
            NetworkMonitor networkMonitor, boolean online) {
        this.credentialsProvider = credentialsProvider;
        this.configuration = configuration;
        this.networkMonitor = networkMonitor;
        this.httpClient = online ? HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(5)).build() : null;
        if (online) {
            probeOnce();
            Thread prober = new Thread(this::probe, "NetworkAPI-probe");
            prober.setDaemon(true);
            prober.start();
        }
    }

    private void probe() {
        while (identifiedClient == null || identifiedClient.getWsStatus() != NetworkClient.WsStatus.HALT) {
            try {
                Thread.sleep(PROBE_MILLIS);
            } catch (InterruptedException ex) {
                return;
            }
            probeOnce();
        }
    }

    private void probeOnce() {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(getServerAddress() + "/")).timeout(Duration.ofSeconds(5)).GET().build();
            httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            networkMonitor.reportStatus(true);
        } catch (IOException ex) {
            networkMonitor.reportStatus(false);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public String getServerAddress() {
        return configuration.getServerUrl();
    }

    public synchronized NetworkClient getIdentifiedClient() {
        if (identifiedClient == null || identifiedClient.getWsStatus() == NetworkClient.WsStatus.HALT) {
            identifiedClient = new NetworkClient(this::nextEnvelope);
        }
        return identifiedClient;
    }

    public synchronized NetworkClient getUnidentifiedClient() {
        if (unidentifiedClient == null || unidentifiedClient.getWsStatus() == NetworkClient.WsStatus.HALT) {
            unidentifiedClient = new NetworkClient();
        }
        return unidentifiedClient;
    }

    public synchronized NetworkClient getStorageClient() {
        if (storageClient == null || storageClient.getWsStatus() == NetworkClient.WsStatus.HALT) {
            storageClient = new NetworkClient();
        }
        return storageClient;
    }

    private SignalServiceEnvelope nextEnvelope(int waitSeconds) throws IOException, InterruptedException {
        if (authorization() == null) {
            Thread.sleep(waitSeconds * 1000L);
            return null;
        }
        Response response;
        try {
            response = send("GET", "/v1/messages?wait=" + waitSeconds, null, authorization(), waitSeconds + 15);
        } catch (IOException ex) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            LOG.info("Message pipe could not reach the service: " + ex);
            Thread.sleep(Math.min(2000, waitSeconds * 1000L));
            return null;
        }
        if (response.getStatusCode() == 204) {
            return null;
        }
        if (response.getStatusCode() != 200) {
            LOG.warning("Message pipe got status " + response.getStatusCode());
            Thread.sleep(waitSeconds * 1000L);
            return null;
        }
        SignalServiceProtos.Envelope envelope = SignalServiceProtos.Envelope.parseFrom(response.getBody());
        ok(send("DELETE", "/v1/messages/uuid/" + envelope.getServerGuid(), null, authorization(), 0));
        return new SignalServiceEnvelope(envelope, System.currentTimeMillis());
    }

    // ---- transport

    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        HttpRequest.BodyPublisher body = payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(payload);
        return execute(HttpRequest.newBuilder(request, (name, value) -> true).method(request.method(), body).build());
    }

    protected Response execute(HttpRequest request) throws IOException {
        try {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            networkMonitor.reportStatus(true);
            return new Response(response.statusCode(), response.body());
        } catch (IOException ex) {
            networkMonitor.reportStatus(false);
            throw ex;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", ex);
        }
    }

    /** body: null, byte[] (protobuf or blob) or an object sent as JSON. */
    private Response send(String method, String path, Object body, String authorization, int timeoutSeconds) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : getServerAddress() + path))
                .timeout(Duration.ofSeconds(timeoutSeconds > 0 ? timeoutSeconds : 30));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        if (body == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else if (body instanceof byte[] bytes) {
            builder.header("Content-Type", "application/octet-stream").method(method, HttpRequest.BodyPublishers.ofByteArray(bytes));
        } else {
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
        }
        return execute(builder.build());
    }

    private static Response ok(Response response) throws IOException {
        int code = response.getStatusCode();
        if (code == 401 || code == 403) {
            throw new AuthorizationFailedException(code);
        }
        if (code < 200 || code > 299) {
            throw new NonSuccessfulResponseCodeException(code);
        }
        return response;
    }

    private byte[] call(String method, String path, Object body) throws IOException {
        return ok(send(method, path, body, authorization(), 0)).getBody();
    }

    private byte[] callNoAuth(String method, String path, Object body) throws IOException {
        return ok(send(method, path, body, null, 0)).getBody();
    }

    private JsonNode callJson(String method, String path, Object body) throws IOException {
        return JSON.readTree(call(method, path, body));
    }

    private String authorization() {
        CredentialsProvider cp = credentialsProvider.orElse(null);
        if (cp == null || cp.getAci() == null || cp.getPassword() == null) {
            return null;
        }
        String user = cp.getAci().toServiceIdString() + "." + cp.getDeviceId() + ":" + cp.getPassword();
        return "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            answer.put((String) keyValues[i], keyValues[i + 1]);
        }
        return answer;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] bytes(JsonNode node) throws IOException {
        return node == null || node.isNull() || node.isMissingNode() ? null : node.binaryValue();
    }

    private static List<Integer> ints(JsonNode array) {
        List<Integer> answer = new ArrayList<>();
        array.forEach(n -> answer.add(n.asInt()));
        return answer;
    }

    private static AccountIdentity identity(JsonNode node) throws IOException {
        try {
            return new AccountIdentity(ServiceId.Aci.parseFromString(node.path("aci").asText()),
                    ServiceId.Pni.parseFromString(node.path("pni").asText()), node.path("deviceId").asInt());
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IOException("Invalid service id in answer", ex);
        }
    }

    // ---- accounts and devices

    public String createVerificationSession(String number) throws IOException {
        return JSON.readTree(callNoAuth("POST", "/v1/verification/session", obj("number", number))).path("id").asText();
    }

    public void verifySession(String sessionId, String code) throws IOException {
        Response response = send("PUT", "/v1/verification/session/" + enc(sessionId) + "/code", obj("code", code), null, 0);
        if (response.getStatusCode() / 100 != 2) {
            throw new NonSuccessfulResponseCodeException(response.getStatusCode());
        }
    }

    public AccountIdentity registerAccount(String sessionIdOrNull, String number, String password, int registrationId,
            int pniRegistrationId, IdentityKey aciIdentityKey, IdentityKey pniIdentityKey, byte[] unidentifiedAccessKey) throws IOException {
        return identity(JSON.readTree(callNoAuth("POST", "/v1/registration", obj("sessionId", sessionIdOrNull, "number", number,
                "password", password, "registrationId", registrationId, "pniRegistrationId", pniRegistrationId,
                "aciIdentityKey", aciIdentityKey.serialize(), "pniIdentityKey", pniIdentityKey.serialize(),
                "unidentifiedAccessKey", unidentifiedAccessKey))));
    }

    public String getDeviceLinkCode() throws IOException {
        return callJson("GET", "/v1/devices/provisioning/code", null).path("verificationCode").asText();
    }

    public AccountIdentity linkDevice(String number, String password, String provisioningCode, int registrationId,
            int pniRegistrationId, String deviceName) throws IOException {
        return identity(JSON.readTree(callNoAuth("PUT", "/v1/devices/link", obj("number", number, "password", password,
                "provisioningCode", provisioningCode, "registrationId", registrationId, "pniRegistrationId", pniRegistrationId,
                "name", deviceName))));
    }

    public void unlink(int deviceId) throws IOException {
        call("DELETE", "/v1/devices/" + deviceId, null);
    }

    public void setPreKeys(ServiceId.Kind kind, IdentityKey identityKey, SignedPreKeyRecord signedPreKey, List<PreKeyRecord> preKeys,
            KyberPreKeyRecord lastResortKyber, List<KyberPreKeyRecord> kyberPreKeys) throws IOException {
        try {
            List<Object> ec = new ArrayList<>();
            if (preKeys != null) {
                for (PreKeyRecord pk : preKeys) {
                    ec.add(obj("keyId", pk.getId(), "publicKey", pk.getKeyPair().getPublicKey().serialize()));
                }
            }
            List<Object> kyber = new ArrayList<>();
            if (kyberPreKeys != null) {
                for (KyberPreKeyRecord kk : kyberPreKeys) {
                    kyber.add(kyberKey(kk));
                }
            }
            Object signed = signedPreKey == null ? null : obj("keyId", signedPreKey.getId(),
                    "publicKey", signedPreKey.getKeyPair().getPublicKey().serialize(), "signature", signedPreKey.getSignature());
            call("PUT", "/v2/keys?identity=" + kindName(kind), obj("identityKey", identityKey == null ? null : identityKey.serialize(),
                    "signedPreKey", signed, "preKeys", ec, "pqLastResortPreKey", lastResortKyber == null ? null : kyberKey(lastResortKyber),
                    "pqPreKeys", kyber));
        } catch (InvalidKeyException ex) {
            throw new IOException("Invalid prekey", ex);
        }
    }

    private static Object kyberKey(KyberPreKeyRecord key) throws InvalidKeyException {
        return obj("keyId", key.getId(), "publicKey", key.getKeyPair().getPublicKey().serialize(), "signature", key.getSignature());
    }

    private static String kindName(ServiceId.Kind kind) {
        return kind == ServiceId.Kind.PNI ? "pni" : "aci";
    }

    public OneTimePreKeyCounts getPreKeyCounts(ServiceId.Kind kind) throws IOException {
        JsonNode node = callJson("GET", "/v2/keys?identity=" + kindName(kind), null);
        return new OneTimePreKeyCounts(node.path("count").asInt(), node.path("pqCount").asInt());
    }

    public List<PreKeyBundle> getPreKeyBundles(ServiceId serviceId, int deviceIdOrZeroForAll) throws IOException {
        JsonNode node = callJson("GET", "/v2/keys/" + enc(serviceId.toServiceIdString()) + "/"
                + (deviceIdOrZeroForAll == 0 ? "*" : String.valueOf(deviceIdOrZeroForAll)), null);
        List<PreKeyBundle> answer = new ArrayList<>();
        try {
            IdentityKey identityKey = new IdentityKey(bytes(node.get("identityKey")));
            for (JsonNode device : node.path("devices")) {
                JsonNode signed = device.path("signedPreKey");
                JsonNode pre = device.path("preKey");
                JsonNode kyber = device.path("pqPreKey");
                answer.add(new PreKeyBundle(device.path("registrationId").asInt(), device.path("deviceId").asInt(),
                        pre.isObject() ? pre.path("keyId").asInt() : PreKeyBundle.NULL_PRE_KEY_ID,
                        pre.isObject() ? new ECPublicKey(bytes(pre.get("publicKey"))) : null,
                        signed.path("keyId").asInt(), new ECPublicKey(bytes(signed.get("publicKey"))), bytes(signed.get("signature")),
                        identityKey, kyber.path("keyId").asInt(), new KEMPublicKey(bytes(kyber.get("publicKey"))), bytes(kyber.get("signature"))));
            }
        } catch (InvalidKeyException ex) {
            throw new IOException("Invalid key in prekey bundle", ex);
        }
        return answer;
    }

    public List<Integer> getDeviceIds(ServiceId serviceId) throws IOException {
        return ints(callJson("GET", "/v1/accounts/" + enc(serviceId.toServiceIdString()) + "/devices", null).path("devices"));
    }

    public byte[] getSenderCertificate() throws IOException {
        return callJson("GET", "/v1/certificate/delivery", null).path("certificate").binaryValue();
    }

    // ---- messages

    public void sendMessages(ServiceId destination, List<OutgoingMessage> messages, long timestamp, boolean online, boolean urgent,
            byte[] unidentifiedAccessKeyOrNull) throws IOException {
        List<Object> list = new ArrayList<>();
        for (OutgoingMessage m : messages) {
            list.add(obj("type", m.type(), "destinationDeviceId", m.destinationDeviceId(),
                    "destinationRegistrationId", m.destinationRegistrationId(), "content", m.content()));
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getServerAddress() + "/v1/messages/" + enc(destination.toServiceIdString())))
                .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(obj("messages", list, "timestamp", timestamp,
                        "online", online, "urgent", urgent))));
        if (unidentifiedAccessKeyOrNull != null) {
            builder.header("Unidentified-Access-Key", Base64.getEncoder().encodeToString(unidentifiedAccessKeyOrNull));
        } else if (authorization() != null) {
            builder.header("Authorization", authorization());
        }
        Response response = execute(builder.build());
        if (response.getStatusCode() == 409) {
            JsonNode node = JSON.readTree(response.getBody());
            throw new MismatchedDevicesException(ints(node.path("missingDevices")), ints(node.path("extraDevices")));
        }
        if (response.getStatusCode() == 410) {
            throw new StaleDevicesException(ints(JSON.readTree(response.getBody()).path("staleDevices")));
        }
        ok(response);
    }

    // ---- attachments and transfer

    public AttachmentUpload uploadAttachment(byte[] encryptedBlob) throws IOException {
        JsonNode node = callJson("POST", "/v1/attachments", encryptedBlob);
        return new AttachmentUpload(node.path("cdnNumber").asInt(), node.path("cdnKey").asText());
    }

    public void downloadAttachment(int cdnNumber, String cdnKey, File destination) throws IOException {
        Files.write(destination.toPath(), callNoAuth("GET", "/attachments/" + enc(cdnKey), null));
    }

    /** The primary tells a newly linked device where its transfer archive is. */
    public void setTransferArchive(int destinationDeviceId, AttachmentUpload archive) throws IOException {
        call("PUT", "/v1/devices/transfer_archive", obj("destinationDeviceId", destinationDeviceId,
                "cdnNumber", archive.cdnNumber(), "cdnKey", archive.cdnKey()));
    }

    public String requestTransfer(Consumer<String> updates) throws IOException {
        updates.accept("Waiting for the primary device to send its data");
        long end = System.currentTimeMillis() + 10 * 60 * 1000;
        while (System.currentTimeMillis() < end) {
            Response response = send("GET", "/v1/devices/transfer_archive?wait=10", null, authorization(), 25);
            if (response.getStatusCode() == 200) {
                String key = JSON.readTree(response.getBody()).path("cdnKey").asText();
                updates.accept("The primary device sent its data");
                return getServerAddress() + "/attachments/" + enc(key);
            }
            if (response.getStatusCode() != 204) {
                ok(response);
            }
        }
        throw new IOException("The primary device sent no transfer archive");
    }

    // ---- provisioning

    public String openProvisioningChannel() throws IOException {
        return JSON.readTree(callNoAuth("PUT", "/v1/provisioning/channel", null)).path("address").asText();
    }

    public byte[] waitForProvisioningMessage(String address, long timeoutMillis) throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            long wait = Math.max(1, Math.min(10, (end - System.currentTimeMillis()) / 1000));
            Response response = send("GET", "/v1/provisioning/" + enc(address) + "?wait=" + wait, null, null, (int) wait + 15);
            if (response.getStatusCode() == 200) {
                return response.getBody();
            }
            if (response.getStatusCode() != 204) {
                ok(response);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The primary sends a ProvisionEnvelope to the address a new device showed it. */
    public void sendProvisioningMessage(String address, byte[] provisionEnvelope) throws IOException {
        call("PUT", "/v1/provisioning/" + enc(address), provisionEnvelope);
    }

    // ---- profiles

    public void setProfile(String version, byte[] commitment, byte[] name, byte[] about, byte[] aboutEmoji, byte[] avatarOrNull) throws IOException {
        call("PUT", "/v1/profile", obj("version", version, "commitment", commitment, "name", name, "about", about,
                "aboutEmoji", aboutEmoji, "avatar", avatarOrNull));
    }

    public ProfileResponse getProfile(ServiceId.Aci aci, String versionOrNull) throws IOException {
        JsonNode node = callJson("GET", "/v1/profile/" + enc(aci.toServiceIdString()) + (versionOrNull == null ? "" : "/" + enc(versionOrNull)), null);
        return new ProfileResponse(bytes(node.get("identityKey")), bytes(node.get("name")), bytes(node.get("about")),
                bytes(node.get("aboutEmoji")), node.path("avatar").isTextual() ? node.path("avatar").asText() : null,
                bytes(node.get("unidentifiedAccess")), node.path("unrestrictedUnidentifiedAccess").asBoolean());
    }

    public void retrieveProfileAvatar(String path, File destination) throws IOException {
        Files.write(destination.toPath(), callNoAuth("GET", "/" + path, null));
    }

    // ---- usernames

    public byte[] reserveUsernameHash(List<byte[]> hashes) throws IOException {
        return callJson("PUT", "/v1/accounts/username_hash/reserve", obj("usernameHashes", hashes)).path("usernameHash").binaryValue();
    }

    public void confirmUsernameHash(byte[] hash, byte[] zkProof, byte[] encryptedUsername) throws IOException {
        call("PUT", "/v1/accounts/username_hash/confirm", obj("usernameHash", hash, "zkProof", zkProof, "encryptedUsername", encryptedUsername));
    }

    public ServiceId.Aci lookupUsernameHash(byte[] hash) throws IOException {
        try {
            return ServiceId.Aci.parseFromString(callJson("GET", "/v1/accounts/username_hash/" + b64url(hash), null).path("uuid").asText());
        } catch (NonSuccessfulResponseCodeException ex) {
            if (ex.getCode() == 404) {
                return null;
            }
            throw ex;
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IOException(ex);
        }
    }

    public UUID setUsernameLink(byte[] encryptedUsername) throws IOException {
        return UUID.fromString(callJson("PUT", "/v1/accounts/username_link", obj("usernameLinkEncryptedValue", encryptedUsername))
                .path("usernameLinkHandle").asText());
    }

    public byte[] getUsernameLink(UUID serverId) throws IOException {
        return callJson("GET", "/v1/accounts/username_link/" + serverId, null).path("usernameLinkEncryptedValue").binaryValue();
    }

    // ---- storage service

    public StorageManifest getStorageManifest() throws IOException {
        Response response = send("GET", "/v1/storage/manifest", null, authorization(), 0);
        return response.getStatusCode() == 404 ? null : StorageManifest.parseFrom(ok(response).getBody());
    }

    public List<StorageItem> readStorageItems(List<byte[]> keys) throws IOException {
        ReadOperation.Builder op = ReadOperation.newBuilder();
        keys.forEach(k -> op.addReadKey(com.google.protobuf.ByteString.copyFrom(k)));
        return StorageItems.parseFrom(call("PUT", "/v1/storage/read", op.build().toByteArray())).getItemsList();
    }

    public void writeStorage(WriteOperation op) throws IOException {
        call("PUT", "/v1/storage", op.toByteArray());
    }

    // ---- groups

    public List<GroupAuthCredential> getGroupAuthCredentials(long startSeconds, long endSeconds) throws IOException {
        JsonNode node = callJson("GET", "/v1/certificate/auth/group?redemptionStartSeconds=" + startSeconds
                + "&redemptionEndSeconds=" + endSeconds, null);
        List<GroupAuthCredential> answer = new ArrayList<>();
        for (JsonNode c : node.path("credentials")) {
            answer.add(new GroupAuthCredential(c.path("redemptionTime").asLong(), c.path("credential").binaryValue()));
        }
        return answer;
    }

    private byte[] groupCall(String method, String path, String authorization, byte[] body) throws IOException {
        return ok(send(method, path, body, authorization, 0)).getBody();
    }

    public void createGroup(String authorization, Group group) throws IOException {
        groupCall("PUT", "/v1/groups", authorization, group.toByteArray());
    }

    public Group getGroup(String authorization) throws IOException {
        return Group.parseFrom(groupCall("GET", "/v1/groups", authorization, null));
    }

    public GroupChange modifyGroup(String authorization, GroupChange.Actions actions) throws IOException {
        return GroupChange.parseFrom(groupCall("PATCH", "/v1/groups", authorization, actions.toByteArray()));
    }

    public List<GroupChange> getGroupLogs(String authorization, int fromRevision) throws IOException {
        List<GroupChange> answer = new ArrayList<>();
        GroupChanges.parseFrom(groupCall("GET", "/v1/groups/logs/" + fromRevision, authorization, null))
                .getGroupChangesList().forEach(state -> answer.add(state.getGroupChange()));
        return answer;
    }

    public String uploadGroupAvatar(String authorization, byte[] encryptedAvatar) throws IOException {
        return JSON.readTree(groupCall("POST", "/v1/groups/avatar", authorization, encryptedAvatar)).path("key").asText();
    }

    public byte[] retrieveGroupAvatar(String path) throws IOException {
        return callNoAuth("GET", "/" + path, null);
    }
}
