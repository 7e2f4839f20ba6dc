// Stands in for the Signal service (chat, storage, groups, CDN and provisioning servers): an in-memory HTTP service
// on 127.0.0.1 for tests and the example. It works on opaque (encrypted) data and decrypts no user content.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.ServerSecretParams;
import org.signal.libsignal.zkgroup.auth.AuthCredentialPresentation;
import org.signal.libsignal.zkgroup.auth.ServerZkAuthOperations;
import org.signal.libsignal.zkgroup.groups.GroupPublicParams;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.Member;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.storage.ReadOperation;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageItems;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.WriteOperation;

public class StandinService {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long DAY = 86400;

    private final SecureRandom random = new SecureRandom();
    private final ServerSecretParams secretParams = ServerSecretParams.generate();
    private final ServerZkAuthOperations zk = new ServerZkAuthOperations(secretParams);
    private final Object lock = new Object();
    private final List<Route> routes = new ArrayList<>();
    private int port;
    private HttpServer server;

    private final Map<String, Account> byNumber = new HashMap<>();
    private final Map<ServiceId, Account> byServiceId = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Account> linkCodes = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, byte[]> channels = new HashMap<>();
    private final Map<ByteString, Account> usernames = new HashMap<>();
    private final Map<ByteString, Account> reserved = new HashMap<>();
    private final Map<UUID, Account> links = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();

    private static final class Account {
        String number;
        final ServiceId.Aci aci = new ServiceId.Aci(UUID.randomUUID());
        final ServiceId.Pni pni = new ServiceId.Pni(UUID.randomUUID());
        byte[] aciIdentityKey, pniIdentityKey, accessKey, usernameLink;
        final Map<Integer, Device> devices = new TreeMap<>();
        int nextDeviceId = 2;
        final Map<String, ObjectNode> profiles = new HashMap<>();
        String profileVersion;
        ByteString username;
        UUID linkHandle;
        StorageManifest manifest;
        final Map<ByteString, ByteString> storage = new HashMap<>();
        final Map<Integer, String> archives = new HashMap<>();
    }

    private static final class Device {
        final Account account;
        final int id, registrationId, pniRegistrationId;
        final String password;
        final KeySet aciKeys = new KeySet(), pniKeys = new KeySet();
        final Deque<Envelope> queue = new ArrayDeque<>();

        Device(Account account, int id, JsonNode req) {
            this.account = account;
            this.id = id;
            password = req.path("password").asText();
            registrationId = req.path("registrationId").asInt();
            pniRegistrationId = req.path("pniRegistrationId").asInt();
            account.devices.put(id, this);
        }
    }

    private static final class KeySet {
        JsonNode signed, lastResort;
        final Deque<JsonNode> ec = new ArrayDeque<>(), kyber = new ArrayDeque<>();
    }

    // code null once verified
    private record Session(String number, String code) {}

    private record GroupCaller(String key, ByteString userId) {}

    private record Reply(int status, byte[] body) {}

    private static final class Failure extends RuntimeException {
        final int status;
        final Object body;

        Failure(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private record Call(HttpExchange exchange, Matcher path, byte[] body, Map<String, String> query) {

        String arg(int i) {
            return decode(path.group(i));
        }

        JsonNode json() throws IOException {
            return JSON.readTree(body);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        long deadline() {
            return System.currentTimeMillis() + Math.min(30, Integer.parseInt(query.getOrDefault("wait", "0"))) * 1000L;
        }
    }

    private interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {}

    public StandinService(int port) {
        this.port = port;
        route("POST /v1/verification/session", this::createSession);
        route("PUT /v1/verification/session/([^/]+)/code", this::verifySession);
        route("POST /v1/registration", this::register);
        route("GET /v1/devices/provisioning/code", this::deviceLinkCode);
        route("PUT /v1/devices/link", this::linkDevice);
        route("PUT /v1/devices/transfer_archive", this::setTransferArchive);
        route("GET /v1/devices/transfer_archive", this::waitTransferArchive);
        route("DELETE /v1/devices/(\\d+)", this::unlink);
        route("GET /v1/accounts/([^/]+)/devices", c -> {
            caller(c);
            return json(obj("devices", account(c.arg(1)).devices.keySet()));
        });
        route("PUT /v2/keys", this::setKeys);
        route("GET /v2/keys", c -> {
            KeySet keys = keys(caller(c), c);
            return json(obj("count", keys.ec.size(), "pqCount", keys.kyber.size()));
        });
        route("GET /v2/keys/([^/]+)/(\\d+)", this::keyBundles);
        // After authentication this always answers 404, so no sender certificate is ever issued
        // and sealed sending cannot get a certificate from here. The Signal server answers this
        // path with a signed sender certificate.
        route("GET /v1/certificate/delivery", c -> {
            caller(c);
            return fail(404);
        });
        route("PUT /v1/messages/([^/]+)", this::sendMessages);
        route("GET /v1/messages", this::nextMessage);
        route("DELETE /v1/messages/uuid/([^/]+)", c -> {
            caller(c).queue.removeIf(e -> e.getServerGuid().equals(c.arg(1)));
            return empty();
        });
        // The request body is stored as the attachment itself in one step, and the answer is only
        // its key. The Signal server instead hands out an upload form, and the client sends the
        // bytes to a CDN.
        route("POST /v1/attachments", c -> {
            caller(c);
            return json(obj("cdnKey", storeBlob("", c.body())));
        });
        route("GET /(attachments|profiles|groupavatars)/([^/]+)", c -> {
            byte[] blob = blobs.get(c.arg(1).equals("attachments") ? c.arg(2) : c.arg(1) + "/" + c.arg(2));
            return blob == null ? fail(404) : new Reply(200, blob);
        });
        // Provisioning here uses a plain HTTP slot. One side polls it with GET and the other fills
        // it with PUT. The Signal server delivers provisioning messages over a provisioning
        // websocket instead.
        route("PUT /v1/provisioning/channel", c -> {
            String address = UUID.randomUUID().toString();
            channels.put(address, null);
            return json(obj("address", address));
        });
        route("GET /v1/provisioning/([^/]+)", this::waitProvisioning);
        route("PUT /v1/provisioning/([^/]+)", c -> {
            caller(c);
            if (!channels.containsKey(c.arg(1))) {
                fail(404);
            }
            channels.put(c.arg(1), c.body());
            lock.notifyAll();
            return empty();
        });
        route("PUT /v1/profile", this::setProfile);
        route("GET /v1/profile/([^/]+)(?:/([^/]+))?", this::getProfile);
        route("PUT /v1/accounts/username_hash/reserve", this::reserveUsername);
        route("PUT /v1/accounts/username_hash/confirm", this::confirmUsername);
        route("GET /v1/accounts/username_hash/([^/]+)", c -> {
            Account owner = usernames.get(ByteString.copyFrom(Base64.getUrlDecoder().decode(c.arg(1))));
            return owner == null ? fail(404) : json(obj("uuid", owner.aci.toServiceIdString()));
        });
        route("PUT /v1/accounts/username_link", c -> json(obj("handle", storeLink(caller(c).account, bin(c.json().get("value"))))));
        route("GET /v1/accounts/username_link/([^/]+)", c -> {
            Account a = links.get(UUID.fromString(c.arg(1)));
            return a == null ? fail(404) : json(obj("value", a.usernameLink));
        });
        route("GET /v1/storage/manifest", c -> {
            StorageManifest manifest = caller(c).account.manifest;
            return manifest == null ? fail(404) : new Reply(200, manifest.toByteArray());
        });
        route("PUT /v1/storage/read", this::readStorage);
        route("PUT /v1/storage", this::writeStorage);
        route("GET /v1/certificate/auth/group", this::groupCredentials);
        route("PUT /v1/groups", this::createGroup);
        route("GET /v1/groups", c -> new Reply(200, memberGroup(groupCaller(c)).toByteArray()));
        route("PATCH /v1/groups", this::modifyGroup);
        route("POST /v1/groups/avatar", c -> {
            groupCaller(c);
            return json(obj("key", storeBlob("groupavatars/", c.body())));
        });
    }

    private void route(String route, Handler handler) {
        String[] parts = route.split(" ");
        routes.add(new Route(parts[0], Pattern.compile(parts[1]), handler));
    }

    public static void main(String[] args) throws Exception {
        StandinService service = new StandinService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        service.start();
        System.out.println("Stand-in Signal service at " + service.getUrl() + "\nzkgroupServerPublicParams=" + service.getServerPublicParams());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        HttpServer s = server;
        synchronized (lock) {
            server = null;
            lock.notifyAll();
        }
        s.stop(0);
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    public String getServerPublicParams() {
        return Base64.getEncoder().encodeToString(secretParams.getPublicParams().serialize());
    }

    public String lastCodeFor(String number) {
        synchronized (lock) {
            return lastCodes.get(number);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply = new Reply(404, new byte[0]);
        try (exchange) {
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String part : raw == null ? new String[0] : raw.split("&")) {
                    query.put(part.split("=")[0], decode(part.split("=")[1]));
                }
                for (Route route : routes) {
                    Matcher m = route.path().matcher(exchange.getRequestURI().getRawPath());
                    if (route.method().equals(exchange.getRequestMethod()) && m.matches()) {
                        synchronized (lock) {
                            reply = route.handler().handle(new Call(exchange, m, body, query));
                        }
                        break;
                    }
                }
            } catch (Failure f) {
                reply = f.body == null ? new Reply(f.status, new byte[0]) : json(f.status, f.body);
            } catch (Exception ex) {
                reply = new Reply(ex instanceof IOException || ex instanceof IllegalArgumentException ? 400 : 500, new byte[0]);
            }
            int length = reply.body().length;
            exchange.sendResponseHeaders(reply.status(), length == 0 ? -1 : length);
            exchange.getResponseBody().write(reply.body());
        }
    }

    private static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            answer.put((String) kv[i], kv[i + 1]);
        }
        return answer;
    }

    private static Reply json(Object body) throws IOException {
        return json(200, body);
    }

    private static Reply json(int status, Object body) throws IOException {
        return new Reply(status, JSON.writeValueAsBytes(body));
    }

    private static Reply empty() {
        return new Reply(204, new byte[0]);
    }

    private static <T> T fail(int status) {
        throw new Failure(status, null);
    }

    private static byte[] bin(JsonNode node) throws IOException {
        return node == null || node.isNull() ? null : node.binaryValue();
    }

    private static String text(JsonNode node, String field) {
        return node.path(field).textValue();
    }

    private Device caller(Call call) {
        try {
            String[] userPass = new String(Base64.getDecoder().decode(call.header("Authorization").substring(6)), StandardCharsets.UTF_8).split(":", 2);
            String[] user = userPass[0].split("\\.");
            Device device = byServiceId.get(ServiceId.parseFromString(user[0])).devices.get(Integer.parseInt(user[1]));
            if (device.password.equals(userPass[1])) {
                return device;
            }
        } catch (Exception ex) {
        }
        return fail(401);
    }

    private Account account(String serviceId) throws Exception {
        Account account = byServiceId.get(ServiceId.parseFromString(serviceId));
        return account == null ? fail(404) : account;
    }

    private String storeBlob(String prefix, byte[] body) {
        String key = prefix + UUID.randomUUID();
        blobs.put(key, body);
        return key;
    }

    private void await(Call call, BooleanSupplier done) throws InterruptedException {
        long deadline = call.deadline(), now;
        while (!done.getAsBoolean() && (now = System.currentTimeMillis()) < deadline && server != null) {
            lock.wait(deadline - now);
        }
    }

    private Reply createSession(Call call) throws IOException {
        // The code is printed and kept for lastCodeFor rather than sent to the number by SMS or
        // voice. The answer carries only the session id.
        String number = text(call.json(), "number"), id = UUID.randomUUID().toString(), code = String.format("%06d", random.nextInt(1_000_000));
        sessions.put(id, new Session(number, code));
        lastCodes.put(number, code);
        System.out.println("[standin] verification code for " + number + ": " + code);
        return json(obj("id", id));
    }

    private Reply verifySession(Call call) throws IOException {
        Session session = sessions.get(call.arg(1));
        if (session == null || !Objects.equals(session.code(), text(call.json(), "code"))) {
            fail(403);
        }
        sessions.put(call.arg(1), new Session(session.number(), null));
        return empty();
    }

    // With a null sessionId (no verification) and a null number it makes a new account every time.
    private Reply register(Call call) throws IOException {
        JsonNode req = call.json();
        String number = text(req, "number");
        String sessionId = text(req, "sessionId");
        // Registration goes ahead with no sessionId at all. The Signal server refuses to register
        // without a verified session or a recovery password.
        if (sessionId != null) {
            Session session = sessions.remove(sessionId);
            if (session == null || session.code() != null || !session.number().equals(number)) {
                fail(403);
            }
        }
        Account account = number == null ? null : byNumber.get(number);
        if (account == null) {
            account = new Account();
            account.number = number;
            if (number != null) {
                byNumber.put(number, account);
            }
            byServiceId.put(account.aci, account);
            byServiceId.put(account.pni, account);
        }
        account.devices.clear();
        account.nextDeviceId = 2;
        account.aciIdentityKey = bin(req.get("aciIdentityKey"));
        account.pniIdentityKey = bin(req.get("pniIdentityKey"));
        account.accessKey = bin(req.get("unidentifiedAccessKey"));
        new Device(account, 1, req);
        lock.notifyAll();
        return json(identity(account, 1));
    }

    private static Map<String, Object> identity(Account account, int deviceId) {
        return obj("aci", account.aci.toServiceIdString(), "pni", account.pni.toServiceIdString(), "deviceId", deviceId);
    }

    private Reply deviceLinkCode(Call call) throws IOException {
        Device caller = caller(call);
        if (caller.id != 1) {
            fail(403);
        }
        String code = UUID.randomUUID().toString();
        linkCodes.put(code, caller.account);
        return json(obj("verificationCode", code));
    }

    private Reply linkDevice(Call call) throws IOException {
        JsonNode req = call.json();
        Account account = linkCodes.remove(text(req, "provisioningCode"));
        if (account == null || !Objects.equals(account.number, text(req, "number"))) {
            fail(403);
        }
        int id = account.nextDeviceId++;
        new Device(account, id, req);
        return json(identity(account, id));
    }

    private Reply unlink(Call call) {
        Device caller = caller(call);
        int id = Integer.parseInt(call.arg(1));
        if (id == 1 || caller.id != 1 && caller.id != id || caller.account.devices.remove(id) == null) {
            fail(403);
        }
        lock.notifyAll();
        return empty();
    }

    private Reply setTransferArchive(Call call) throws IOException {
        Device caller = caller(call);
        JsonNode req = call.json();
        int device = req.path("destinationDeviceId").asInt();
        if (caller.id != 1 || !caller.account.devices.containsKey(device)) {
            fail(403);
        }
        caller.account.archives.put(device, text(req, "cdnKey"));
        lock.notifyAll();
        return empty();
    }

    private Reply waitTransferArchive(Call call) throws Exception {
        Device caller = caller(call);
        await(call, () -> caller.account.archives.containsKey(caller.id));
        String key = caller.account.archives.get(caller.id);
        return key == null ? empty() : json(obj("cdnKey", key));
    }

    private static KeySet keys(Device caller, Call call) {
        return "PNI".equals(call.query().get("identity")) ? caller.pniKeys : caller.aciKeys;
    }

    private Reply setKeys(Call call) throws IOException {
        Device caller = caller(call);
        KeySet keys = keys(caller, call);
        JsonNode req = call.json();
        byte[] identityKey = bin(req.get("identityKey"));
        if (identityKey != null && caller.id == 1) {
            if (keys == caller.pniKeys) {
                caller.account.pniIdentityKey = identityKey;
            } else {
                caller.account.aciIdentityKey = identityKey;
            }
        }
        if (req.path("signedPreKey").isObject()) {
            keys.signed = req.get("signedPreKey");
        }
        if (req.path("pqLastResortPreKey").isObject()) {
            keys.lastResort = req.get("pqLastResortPreKey");
        }
        req.path("preKeys").forEach(keys.ec::add);
        req.path("pqPreKeys").forEach(keys.kyber::add);
        return empty();
    }

    // Device 0 asks for all devices; each answer uses up a one-time prekey.
    private Reply keyBundles(Call call) throws Exception {
        // Only an authenticated device gets bundles here, because caller fails with 401 otherwise.
        // The Signal server also hands out prekey bundles to a request that carries an
        // Unidentified-Access-Key instead of credentials.
        caller(call);
        Account account = account(call.arg(1));
        boolean pni = call.arg(1).startsWith("PNI:");
        int id = Integer.parseInt(call.arg(2));
        List<Object> answer = new ArrayList<>();
        for (Device device : account.devices.values()) {
            KeySet keys = pni ? device.pniKeys : device.aciKeys;
            if ((id == 0 || id == device.id) && keys.signed != null && (keys.lastResort != null || !keys.kyber.isEmpty())) {
                answer.add(obj("deviceId", device.id, "registrationId", pni ? device.pniRegistrationId : device.registrationId,
                        "signedPreKey", keys.signed, "preKey", keys.ec.poll(), "pqPreKey", keys.kyber.isEmpty() ? keys.lastResort : keys.kyber.poll()));
            }
        }
        return answer.isEmpty() ? fail(404) : json(obj("identityKey", pni ? account.pniIdentityKey : account.aciIdentityKey, "devices", answer));
    }

    private Reply sendMessages(Call call) throws Exception {
        String destination = call.arg(1);
        Account target = account(destination);
        Device sender = null;
        String accessKey = call.header("Unidentified-Access-Key");
        if (accessKey == null) {
            sender = caller(call);
        } else if (!Arrays.equals(target.accessKey, Base64.getDecoder().decode(accessKey))) {
            fail(401);
        }
        JsonNode req = call.json();
        Set<Integer> expected = new TreeSet<>(target.devices.keySet()), sent = new TreeSet<>();
        if (sender != null && sender.account == target) {
            expected.remove(sender.id);
        }
        List<Integer> stale = new ArrayList<>();
        for (JsonNode m : req.path("messages")) {
            int id = m.path("destinationDeviceId").asInt(), registrationId = m.path("destinationRegistrationId").asInt();
            sent.add(id);
            Device device = target.devices.get(id);
            if (device != null && registrationId != 0
                    && registrationId != (destination.startsWith("PNI:") ? device.pniRegistrationId : device.registrationId)) {
                stale.add(id);
            }
        }
        List<Integer> missing = new ArrayList<>(expected), extra = new ArrayList<>(sent);
        missing.removeAll(sent);
        extra.removeAll(expected);
        if (!missing.isEmpty() || !extra.isEmpty()) {
            throw new Failure(409, obj("missingDevices", missing, "extraDevices", extra));
        }
        if (!stale.isEmpty()) {
            throw new Failure(410, obj("staleDevices", stale));
        }
        for (JsonNode m : req.path("messages")) {
            Envelope.Type type = Envelope.Type.forNumber(m.path("type").asInt());
            Envelope.Builder envelope = Envelope.newBuilder().setType(type).setDestinationServiceId(destination)
                    .setTimestamp(req.path("timestamp").asLong()).setServerTimestamp(System.currentTimeMillis())
                    .setServerGuid(UUID.randomUUID().toString()).setUrgent(req.path("urgent").asBoolean(true))
                    .setContent(ByteString.copyFrom(bin(m.get("content"))));
            if (sender != null && type != Envelope.Type.UNIDENTIFIED_SENDER) {
                envelope.setSourceServiceId(sender.account.aci.toServiceIdString()).setSourceDevice(sender.id);
            }
            target.devices.get(m.path("destinationDeviceId").asInt()).queue.add(envelope.build());
        }
        lock.notifyAll();
        // needsSync is always false here. The Signal server reports true when an identified sender
        // has other devices of its own, so clients relying on it would skip sending sync copies.
        return json(obj("needsSync", false));
    }

    // Long-polls: answers the oldest unacknowledged envelope as soon as there is one.
    private Reply nextMessage(Call call) throws Exception {
        Device caller = caller(call);
        await(call, () -> !caller.queue.isEmpty() || caller.account.devices.get(caller.id) != caller);
        if (caller.account.devices.get(caller.id) != caller) {
            fail(401);
        }
        // The answer is at most one serialized Envelope, and it stays queued until deleted by its
        // server guid. The Signal server's GET /v1/messages instead answers a JSON object listing
        // queued messages together with a flag for whether more remain.
        return caller.queue.isEmpty() ? empty() : new Reply(200, caller.queue.peek().toByteArray());
    }

    private Reply waitProvisioning(Call call) throws Exception {
        String address = call.arg(1);
        if (!channels.containsKey(address)) {
            fail(404);
        }
        await(call, () -> channels.get(address) != null);
        byte[] message = channels.get(address);
        if (message == null) {
            return empty();
        }
        channels.remove(address);
        return new Reply(200, message);
    }

    private Reply setProfile(Call call) throws IOException {
        Account account = caller(call).account;
        ObjectNode req = (ObjectNode) call.json();
        ObjectNode previous = account.profiles.get(String.valueOf(account.profileVersion));
        // The avatar bytes arrive inline in the JSON and are stored at once as a profiles/ blob.
        // The Signal server instead takes an avatar flag and answers with an upload form, so the
        // bytes go to the CDN separately.
        byte[] avatar = bin(req.remove("avatar"));
        if (avatar != null) {
            req.put("avatar", storeBlob("profiles/", avatar));
        } else if (previous != null) {
            req.set("avatar", previous.get("avatar"));
        }
        account.profileVersion = text(req, "version");
        account.profiles.put(account.profileVersion, req);
        return empty();
    }

    private Reply getProfile(Call call) throws Exception {
        caller(call);
        Account account = account(call.arg(1));
        ObjectNode profile = account.profiles.get(call.arg(2) == null ? String.valueOf(account.profileVersion) : call.arg(2));
        if (call.arg(2) != null && profile == null) {
            fail(404);
        }
        // The answer holds only the identity key and the four versioned fields. The Signal
        // server's profile answer also carries unidentifiedAccess and
        // unrestrictedUnidentifiedAccess, which here are never sent.
        Map<String, Object> answer = obj("identityKey", account.aciIdentityKey);
        for (String field : List.of("name", "about", "aboutEmoji", "avatar")) {
            answer.put(field, profile == null ? null : profile.get(field));
        }
        return json(answer);
    }

    private Reply reserveUsername(Call call) throws IOException {
        Account account = caller(call).account;
        for (JsonNode h : call.json().path("usernameHashes")) {
            ByteString hash = ByteString.copyFrom(h.binaryValue());
            Account holder = usernames.getOrDefault(hash, reserved.get(hash));
            if (holder == null || holder == account) {
                // A reservation here never lapses and stays until that account confirms it. On the
                // Signal server a reserved hash is held only for a limited time before others may
                // take it.
                reserved.put(hash, account);
                return json(obj("usernameHash", hash.toByteArray()));
            }
        }
        return fail(409);
    }

    private Reply confirmUsername(Call call) throws Exception {
        Account account = caller(call).account;
        JsonNode req = call.json();
        byte[] hashBytes = bin(req.get("usernameHash"));
        ByteString hash = ByteString.copyFrom(hashBytes);
        if (reserved.get(hash) != account && usernames.get(hash) != account) {
            fail(409);
        }
        try {
            Username.verifyProof(bin(req.get("zkProof")), hashBytes);
        } catch (Exception ex) {
            fail(422);
        }
        reserved.remove(hash);
        if (account.username != null) {
            usernames.remove(account.username);
        }
        usernames.put(hash, account);
        account.username = hash;
        byte[] link = bin(req.get("encryptedUsername"));
        if (link != null) {
            storeLink(account, link);
        }
        return empty();
    }

    private UUID storeLink(Account account, byte[] value) {
        if (account.linkHandle == null) {
            account.linkHandle = UUID.randomUUID();
            links.put(account.linkHandle, account);
        }
        account.usernameLink = value;
        return account.linkHandle;
    }

    private Reply readStorage(Call call) throws IOException {
        Account account = caller(call).account;
        StorageItems.Builder items = StorageItems.newBuilder();
        for (ByteString key : ReadOperation.parseFrom(call.body()).getReadKeyList()) {
            if (account.storage.containsKey(key)) {
                items.addItems(StorageItem.newBuilder().setKey(key).setValue(account.storage.get(key)));
            }
        }
        return new Reply(200, items.build().toByteArray());
    }

    // The new manifest's version must be one more than the stored one (409 with the stored manifest otherwise).
    private Reply writeStorage(Call call) throws IOException {
        Account account = caller(call).account;
        WriteOperation op = WriteOperation.parseFrom(call.body());
        if (account.manifest != null && op.getManifest().getVersion() != account.manifest.getVersion() + 1) {
            return new Reply(409, account.manifest.toByteArray());
        }
        if (op.getClearAll()) {
            account.storage.clear();
        }
        op.getDeleteKeyList().forEach(account.storage::remove);
        op.getInsertItemList().forEach(item -> account.storage.put(item.getKey(), item.getValue()));
        account.manifest = op.getManifest();
        return empty();
    }

    // One zkgroup auth credential per day of the asked range, at most a week ahead.
    private Reply groupCredentials(Call call) throws IOException {
        Account account = caller(call).account;
        long today = Instant.now().getEpochSecond() / DAY;
        List<Object> credentials = new ArrayList<>();
        for (long day = Math.max(today - 1, Long.parseLong(call.query().get("start")) / DAY);
                day <= Math.min(today + 7, Long.parseLong(call.query().get("end")) / DAY); day++) {
            credentials.add(obj("redemptionTime", day * DAY, "credential", zk.issueAuthCredentialWithPniZkc(
                    random, account.aci, account.pni, Instant.ofEpochSecond(day * DAY)).serialize()));
        }
        return json(obj("credentials", credentials));
    }

    // Authorization: Basic base64(hex(groupPublicParams):hex(authCredentialPresentation)), verified with the secret params.
    private GroupCaller groupCaller(Call call) {
        try {
            String[] parts = new String(Base64.getDecoder().decode(call.header("Authorization").substring(6)), StandardCharsets.UTF_8).split(":");
            AuthCredentialPresentation presentation = new AuthCredentialPresentation(HexFormat.of().parseHex(parts[1]));
            zk.verifyAuthCredentialPresentation(new GroupPublicParams(HexFormat.of().parseHex(parts[0])), presentation);
            return new GroupCaller(parts[0], ByteString.copyFrom(presentation.getUuidCiphertext().serialize()));
        } catch (Exception ex) {
            return fail(401);
        }
    }

    private static boolean member(List<Member> members, ByteString userId) {
        return members.stream().anyMatch(m -> m.getUserId().equals(userId));
    }

    private Group memberGroup(GroupCaller caller) {
        Group group = groups.get(caller.key());
        if (group == null) {
            fail(404);
        }
        return member(group.getMembersList(), caller.userId()) ? group : fail(403);
    }

    private Reply createGroup(Call call) throws IOException {
        GroupCaller caller = groupCaller(call);
        Group group = Group.parseFrom(call.body());
        if (groups.containsKey(caller.key()) || !member(group.getMembersList(), caller.userId())) {
            fail(409);
        }
        groups.put(caller.key(), group);
        return empty();
    }

    // Applies the encrypted actions of the next revision to the stored group and answers the signed change.
    private Reply modifyGroup(Call call) throws Exception {
        // Any member may apply any change here, since no role or access-control check is made.
        // Only member adds, deletes and role changes, title, avatar, timer and description are
        // applied, and every other kind of action is signed and answered without touching the
        // stored group. The Signal server checks each action against the group's access control
        // and applies every action type.
        GroupCaller caller = groupCaller(call);
        Group state = memberGroup(caller);
        GroupChange.Actions actions = GroupChange.Actions.parseFrom(call.body()).toBuilder().setSourceUserId(caller.userId()).build();
        int revision = state.getRevision() + 1;
        if (actions.getRevision() != revision) {
            fail(409);
        }
        List<Member> members = new ArrayList<>(state.getMembersList());
        for (GroupChange.Actions.AddMemberAction add : actions.getAddMembersList()) {
            if (member(members, add.getAdded().getUserId())) {
                fail(400);
            }
            members.add(add.getAdded().toBuilder().setJoinedAtRevision(revision).build());
        }
        for (GroupChange.Actions.DeleteMemberAction delete : actions.getDeleteMembersList()) {
            if (!members.removeIf(m -> m.getUserId().equals(delete.getDeletedUserId()))) {
                fail(400);
            }
        }
        for (GroupChange.Actions.ModifyMemberRoleAction role : actions.getModifyMemberRolesList()) {
            members.replaceAll(m -> m.getUserId().equals(role.getUserId()) ? m.toBuilder().setRole(role.getRole()).build() : m);
        }
        Group.Builder group = state.toBuilder().setRevision(revision).clearMembers().addAllMembers(members);
        if (actions.hasModifyTitle()) {
            group.setTitle(actions.getModifyTitle().getTitle());
        }
        if (actions.hasModifyAvatar()) {
            group.setAvatar(actions.getModifyAvatar().getAvatar());
        }
        if (actions.hasModifyDisappearingMessagesTimer()) {
            group.setDisappearingMessagesTimer(actions.getModifyDisappearingMessagesTimer().getTimer());
        }
        if (actions.hasModifyDescription()) {
            group.setDescription(actions.getModifyDescription().getDescription());
        }
        groups.put(caller.key(), group.build());
        byte[] bytes = actions.toByteArray();
        return new Reply(200, GroupChange.newBuilder().setActions(ByteString.copyFrom(bytes))
                .setServerSignature(ByteString.copyFrom(secretParams.sign(random, bytes).serialize())).build().toByteArray());
    }
}
