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
import java.io.OutputStream;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.ServerSecretParams;
import org.signal.libsignal.zkgroup.auth.AuthCredentialPresentation;
import org.signal.libsignal.zkgroup.auth.ServerZkAuthOperations;
import org.signal.libsignal.zkgroup.groups.GroupPublicParams;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.GroupChanges;
import org.signal.storageservice.protos.groups.Member;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.storage.ReadOperation;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageItems;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.WriteOperation;

public class StandinService {

    private static final Logger LOG = Logger.getLogger(StandinService.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long DAY = 86400;

    private final SecureRandom random = new SecureRandom();
    private final ServerSecretParams serverSecretParams = ServerSecretParams.generate();
    private final ServerZkAuthOperations authOperations = new ServerZkAuthOperations(serverSecretParams);
    private final Object lock = new Object();
    private final List<Route> routes = new ArrayList<>();
    private int port;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, Account> accountsByNumber = new HashMap<>();
    private final Map<ServiceId, Account> accountsByServiceId = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Account> linkCodes = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, byte[]> provisioningChannels = new HashMap<>();
    private final Map<ByteString, Account> usernameOwners = new HashMap<>();
    private final Map<ByteString, Reservation> usernameReservations = new HashMap<>();
    private final Map<UUID, Account> usernameLinks = new HashMap<>();
    private final Map<String, GroupState> groups = new HashMap<>();

    private static final class Account {
        final String number;
        final ServiceId.Aci aci;
        final ServiceId.Pni pni;
        byte[] aciIdentityKey;
        byte[] pniIdentityKey;
        byte[] unidentifiedAccessKey;
        final Map<Integer, Device> devices = new TreeMap<>();
        int nextDeviceId = 2;
        final Map<String, ObjectNode> profiles = new HashMap<>();
        String profileVersion;
        ByteString usernameHash;
        UUID usernameLinkHandle;
        byte[] usernameLink;
        StorageManifest manifest;
        final Map<ByteString, ByteString> storageItems = new HashMap<>();
        final Map<Integer, JsonNode> transferArchives = new HashMap<>();

        Account(String number, ServiceId.Aci aci, ServiceId.Pni pni) {
            this.number = number;
            this.aci = aci;
            this.pni = pni;
        }
    }

    private static final class Device {
        final int id;
        final String password;
        final int registrationId;
        final int pniRegistrationId;
        final KeySet aciKeys = new KeySet();
        final KeySet pniKeys = new KeySet();
        final Deque<Envelope> queue = new ArrayDeque<>();

        Device(int id, String password, int registrationId, int pniRegistrationId) {
            this.id = id;
            this.password = password;
            this.registrationId = registrationId;
            this.pniRegistrationId = pniRegistrationId;
        }
    }

    private static final class KeySet {
        JsonNode signedPreKey;
        JsonNode lastResortKyber;
        final Deque<JsonNode> ecKeys = new ArrayDeque<>();
        final Deque<JsonNode> kyberKeys = new ArrayDeque<>();
    }

    private static final class Session {
        final String number;
        final String code;
        boolean verified;

        Session(String number, String code) {
            this.number = number;
            this.code = code;
        }
    }

    private record Reservation(Account account, long expires) {}

    private static final class GroupState {
        Group group;
        final List<GroupChanges.GroupChangeState> changes = new ArrayList<>();
    }

    private record Caller(Account account, Device device) {}

    private record GroupCaller(String groupKey, ByteString userId) {}

    private record Reply(int status, byte[] body, String contentType) {}

    private static final class Failure extends RuntimeException {
        final int status;
        final Object body;

        Failure(int status, String message, Object body) {
            super(message);
            this.status = status;
            this.body = body;
        }

        Failure(int status, String message) {
            this(status, message, null);
        }
    }

    private final class Call {
        final HttpExchange exchange;
        final Matcher path;
        final byte[] body;
        final Map<String, String> query = new HashMap<>();

        Call(HttpExchange exchange, Matcher path, byte[] body) {
            this.exchange = exchange;
            this.path = path;
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String part : raw.split("&")) {
                    String[] kv = part.split("=", 2);
                    query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }

        String arg(int i) {
            return decode(path.group(i));
        }

        JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException ex) {
                throw new Failure(400, "Bad JSON");
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        int waitMillis() {
            return Math.min(30, Integer.parseInt(query.getOrDefault("wait", "0"))) * 1000;
        }
    }

    @FunctionalInterface
    private interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {}

    public StandinService(int port) {
        this.port = port;
        route("POST", "/v1/verification/session", this::createSession);
        route("PUT", "/v1/verification/session/([^/]+)/code", this::verifySession);
        route("POST", "/v1/registration", this::register);
        route("GET", "/v1/devices/provisioning/code", this::deviceLinkCode);
        route("PUT", "/v1/devices/link", this::linkDevice);
        route("PUT", "/v1/devices/transfer_archive", this::setTransferArchive);
        route("GET", "/v1/devices/transfer_archive", this::waitTransferArchive);
        route("DELETE", "/v1/devices/(\\d+)", this::unlink);
        route("GET", "/v1/accounts/([^/]+)/devices", this::deviceIds);
        route("PUT", "/v2/keys", this::setKeys);
        route("GET", "/v2/keys", this::keyCounts);
        route("GET", "/v2/keys/([^/]+)/([^/]+)", this::keyBundles);
        route("GET", "/v1/certificate/delivery", call -> { throw new Failure(404, "No sender certificates here"); });
        route("PUT", "/v1/messages/([^/]+)", this::sendMessages);
        route("GET", "/v1/messages", this::nextMessage);
        route("DELETE", "/v1/messages/uuid/([^/]+)", this::ackMessage);
        route("POST", "/v1/attachments", call -> {
            caller(call);
            return json(obj("cdnNumber", 3, "cdnKey", storeBlob("", call.body)));
        });
        route("GET", "/(attachments|profiles|groupavatars)/([^/]+)", this::blob);
        route("PUT", "/v1/provisioning/channel", this::openChannel);
        route("GET", "/v1/provisioning/([^/]+)", this::waitProvisioning);
        route("PUT", "/v1/provisioning/([^/]+)", this::sendProvisioning);
        route("PUT", "/v1/profile", this::setProfile);
        route("GET", "/v1/profile/([^/]+)(?:/([^/]+))?", this::getProfile);
        route("PUT", "/v1/accounts/username_hash/reserve", this::reserveUsername);
        route("PUT", "/v1/accounts/username_hash/confirm", this::confirmUsername);
        route("GET", "/v1/accounts/username_hash/([^/]+)", this::lookupUsername);
        route("PUT", "/v1/accounts/username_link", this::setUsernameLink);
        route("GET", "/v1/accounts/username_link/([^/]+)", this::getUsernameLink);
        route("GET", "/v1/storage/manifest", this::getManifest);
        route("PUT", "/v1/storage/read", this::readStorage);
        route("PUT", "/v1/storage", this::writeStorage);
        route("GET", "/v1/certificate/auth/group", this::groupCredentials);
        route("PUT", "/v1/groups", this::createGroup);
        route("GET", "/v1/groups", this::getGroup);
        route("PATCH", "/v1/groups", this::modifyGroup);
        route("GET", "/v1/groups/logs/(\\d+)", this::groupLogs);
        route("POST", "/v1/groups/avatar", call -> {
            groupCaller(call);
            return json(obj("key", storeBlob("groupavatars/", call.body)));
        });
    }

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    public static void main(String[] args) throws Exception {
        StandinService service = new StandinService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        service.start();
        System.out.println("Stand-in Signal service at " + service.getUrl());
        System.out.println("zkgroupServerPublicParams=" + service.getServerPublicParams());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + port);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        LOG.info("Stand-in service listening at " + getUrl());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    public String getServerPublicParams() {
        return Base64.getEncoder().encodeToString(serverSecretParams.getPublicParams().serialize());
    }

    public String lastCodeFor(String number) {
        synchronized (lock) {
            return lastCodes.get(number);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = new Reply(404, new byte[0], null);
                for (Route route : routes) {
                    Matcher m = route.path().matcher(path);
                    if (route.method().equals(method) && m.matches()) {
                        synchronized (lock) {
                            reply = route.handler().handle(new Call(exchange, m, body));
                        }
                        break;
                    }
                }
            } catch (Failure f) {
                LOG.info(method + " " + path + " -> " + f.status + " " + f.getMessage());
                reply = f.body == null ? new Reply(f.status, new byte[0], null) : json(f.status, f.body);
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, method + " " + path + " failed", ex);
                reply = new Reply(500, new byte[0], null);
            }
            LOG.fine(method + " " + path + " -> " + reply.status());
            if (reply.contentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            }
            boolean empty = reply.body().length == 0;
            exchange.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        }
    }

    // ---- helpers

    private static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            answer.put((String) keyValues[i], keyValues[i + 1]);
        }
        return answer;
    }

    private static Reply json(Object body) {
        return json(200, body);
    }

    private static Reply json(int status, Object body) {
        try {
            return new Reply(status, JSON.writeValueAsBytes(body), "application/json");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Reply bytes(byte[] body) {
        return new Reply(200, body, "application/octet-stream");
    }

    private static Reply empty() {
        return new Reply(204, new byte[0], null);
    }

    private static byte[] bin(JsonNode node) throws IOException {
        return node == null || node.isNull() || node.isMissingNode() ? null : node.binaryValue();
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private Caller caller(Call call) {
        String header = call.header("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            try {
                String[] userPass = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                String[] user = userPass[0].split("\\.", 2);
                Account account = accountsByServiceId.get(ServiceId.parseFromString(user[0]));
                Device device = account == null ? null : account.devices.get(user.length > 1 ? Integer.parseInt(user[1]) : 1);
                if (device != null && userPass.length > 1 && device.password.equals(userPass[1])) {
                    return new Caller(account, device);
                }
            } catch (RuntimeException | ServiceId.InvalidServiceIdException ex) {
                LOG.fine("Bad credentials: " + ex);
            }
        }
        throw new Failure(401, "Not authorized");
    }

    private ServiceId serviceId(String s) {
        try {
            return ServiceId.parseFromString(s);
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new Failure(400, "Bad service id " + s);
        }
    }

    private Account account(ServiceId serviceId) {
        Account account = accountsByServiceId.get(serviceId);
        if (account == null) {
            throw new Failure(404, "Unknown account " + serviceId);
        }
        return account;
    }

    private String storeBlob(String prefix, byte[] body) {
        String key = prefix + UUID.randomUUID();
        blobs.put(key, body);
        return key;
    }

    private void awaitUntil(long deadline, java.util.function.BooleanSupplier done) throws InterruptedException {
        long now;
        while (!done.getAsBoolean() && (now = System.currentTimeMillis()) < deadline) {
            lock.wait(deadline - now);
        }
    }

    // ---- accounts and devices

    private Reply createSession(Call call) throws IOException {
        String number = text(call.json(), "number");
        if (number == null) {
            throw new Failure(400, "No number");
        }
        String id = UUID.randomUUID().toString();
        String code = newCode();
        sessions.put(id, new Session(number, code));
        lastCodes.put(number, code);
        System.out.println("[standin] verification code for " + number + ": " + code);
        return json(obj("id", id));
    }

    private Reply verifySession(Call call) throws IOException {
        Session session = sessions.get(call.arg(1));
        if (session == null) {
            throw new Failure(404, "No such session");
        }
        if (!session.code.equals(text(call.json(), "code"))) {
            throw new Failure(403, "Wrong code");
        }
        session.verified = true;
        return json(obj("id", call.arg(1), "verified", true));
    }

    private Reply register(Call call) throws IOException {
        JsonNode req = call.json();
        String number = text(req, "number");
        String sessionId = text(req, "sessionId");
        if (sessionId != null) {
            Session session = sessions.get(sessionId);
            if (session == null || !session.verified || !session.number.equals(number)) {
                throw new Failure(403, "Session not verified for " + number);
            }
            sessions.remove(sessionId);
        }
        Account account = accountsByNumber.get(number);
        if (account == null) {
            account = new Account(number, new ServiceId.Aci(UUID.randomUUID()), new ServiceId.Pni(UUID.randomUUID()));
            accountsByNumber.put(number, account);
            accountsByServiceId.put(account.aci, account);
            accountsByServiceId.put(account.pni, account);
        }
        account.devices.clear();
        account.nextDeviceId = 2;
        account.aciIdentityKey = bin(req.get("aciIdentityKey"));
        account.pniIdentityKey = bin(req.get("pniIdentityKey"));
        account.unidentifiedAccessKey = bin(req.get("unidentifiedAccessKey"));
        account.devices.put(1, new Device(1, text(req, "password"), req.path("registrationId").asInt(), req.path("pniRegistrationId").asInt()));
        lock.notifyAll();
        return json(identity(account, 1));
    }

    private static Map<String, Object> identity(Account account, int deviceId) {
        return obj("aci", account.aci.toServiceIdString(), "pni", account.pni.toServiceIdString(), "number", account.number, "deviceId", deviceId);
    }

    private Reply deviceLinkCode(Call call) throws IOException {
        Caller caller = caller(call);
        if (caller.device.id != 1) {
            throw new Failure(403, "Only the primary links devices");
        }
        String code = UUID.randomUUID().toString();
        linkCodes.put(code, caller.account);
        return json(obj("verificationCode", code));
    }

    private Reply linkDevice(Call call) throws IOException {
        JsonNode req = call.json();
        Account account = linkCodes.remove(text(req, "provisioningCode"));
        if (account == null || !account.number.equals(text(req, "number"))) {
            throw new Failure(403, "Invalid provisioning code");
        }
        int id = account.nextDeviceId++;
        account.devices.put(id, new Device(id, text(req, "password"), req.path("registrationId").asInt(), req.path("pniRegistrationId").asInt()));
        LOG.info("Linked device " + id + " (" + text(req, "name") + ") to " + account.aci);
        return json(identity(account, id));
    }

    private Reply unlink(Call call) {
        Caller caller = caller(call);
        int id = Integer.parseInt(call.arg(1));
        if (id == 1 || (caller.device.id != 1 && caller.device.id != id)) {
            throw new Failure(403, "May not remove device " + id);
        }
        if (caller.account.devices.remove(id) == null) {
            throw new Failure(404, "No device " + id);
        }
        lock.notifyAll();
        return empty();
    }

    private Reply deviceIds(Call call) throws IOException {
        caller(call);
        return json(obj("devices", account(serviceId(call.arg(1))).devices.keySet()));
    }

    private Reply setTransferArchive(Call call) throws IOException {
        Caller caller = caller(call);
        JsonNode req = call.json();
        int device = req.path("destinationDeviceId").asInt();
        if (caller.device.id != 1 || !caller.account.devices.containsKey(device)) {
            throw new Failure(403, "Not a device of this account: " + device);
        }
        caller.account.transferArchives.put(device, req);
        lock.notifyAll();
        return empty();
    }

    private Reply waitTransferArchive(Call call) throws Exception {
        Caller caller = caller(call);
        awaitUntil(System.currentTimeMillis() + call.waitMillis(), () -> caller.account.transferArchives.containsKey(caller.device.id));
        JsonNode archive = caller.account.transferArchives.get(caller.device.id);
        return archive == null ? empty() : json(obj("cdnNumber", archive.path("cdnNumber").asInt(), "cdnKey", text(archive, "cdnKey")));
    }

    // ---- prekeys

    private static KeySet keys(Caller caller, Call call) {
        return "pni".equals(call.query.get("identity")) ? caller.device.pniKeys : caller.device.aciKeys;
    }

    private Reply setKeys(Call call) throws IOException {
        Caller caller = caller(call);
        KeySet keys = keys(caller, call);
        JsonNode req = call.json();
        byte[] identityKey = bin(req.get("identityKey"));
        if (identityKey != null && caller.device.id == 1) {
            if ("pni".equals(call.query.get("identity"))) {
                caller.account.pniIdentityKey = identityKey;
            } else {
                caller.account.aciIdentityKey = identityKey;
            }
        }
        if (req.path("signedPreKey").isObject()) {
            keys.signedPreKey = req.get("signedPreKey");
        }
        if (req.path("pqLastResortPreKey").isObject()) {
            keys.lastResortKyber = req.get("pqLastResortPreKey");
        }
        req.path("preKeys").forEach(keys.ecKeys::add);
        req.path("pqPreKeys").forEach(keys.kyberKeys::add);
        return empty();
    }

    private Reply keyCounts(Call call) throws IOException {
        KeySet keys = keys(caller(call), call);
        return json(obj("count", keys.ecKeys.size(), "pqCount", keys.kyberKeys.size()));
    }

    private Reply keyBundles(Call call) throws IOException {
        caller(call);
        ServiceId target = serviceId(call.arg(1));
        Account account = account(target);
        boolean pni = target instanceof ServiceId.Pni;
        List<Device> devices = new ArrayList<>();
        if (call.arg(2).equals("*")) {
            devices.addAll(account.devices.values());
        } else {
            Device device = account.devices.get(Integer.parseInt(call.arg(2)));
            if (device == null) {
                throw new Failure(404, "No device " + call.arg(2));
            }
            devices.add(device);
        }
        List<Object> answer = new ArrayList<>();
        for (Device device : devices) {
            KeySet keys = pni ? device.pniKeys : device.aciKeys;
            if (keys.signedPreKey == null || (keys.lastResortKyber == null && keys.kyberKeys.isEmpty())) {
                continue;
            }
            JsonNode kyber = keys.kyberKeys.isEmpty() ? keys.lastResortKyber : keys.kyberKeys.poll();
            answer.add(obj("deviceId", device.id, "registrationId", pni ? device.pniRegistrationId : device.registrationId,
                    "signedPreKey", keys.signedPreKey, "preKey", keys.ecKeys.poll(), "pqPreKey", kyber));
        }
        if (answer.isEmpty()) {
            throw new Failure(404, "No keys for " + target);
        }
        return json(obj("identityKey", pni ? account.pniIdentityKey : account.aciIdentityKey, "devices", answer));
    }

    // ---- messages

    private Reply sendMessages(Call call) throws IOException {
        ServiceId destination = serviceId(call.arg(1));
        Account target = account(destination);
        Caller sender = null;
        String accessKey = call.header("Unidentified-Access-Key");
        if (accessKey != null) {
            if (target.unidentifiedAccessKey == null || !Arrays.equals(target.unidentifiedAccessKey, Base64.getDecoder().decode(accessKey))) {
                throw new Failure(401, "Wrong unidentified access key");
            }
        } else {
            sender = caller(call);
        }
        JsonNode req = call.json();
        Set<Integer> expected = new TreeSet<>(target.devices.keySet());
        if (sender != null && sender.account == target) {
            expected.remove(sender.device.id);
        }
        Set<Integer> sent = new TreeSet<>();
        List<Integer> stale = new ArrayList<>();
        for (JsonNode m : req.path("messages")) {
            int id = m.path("destinationDeviceId").asInt();
            sent.add(id);
            Device device = target.devices.get(id);
            int registrationId = m.path("destinationRegistrationId").asInt();
            if (device != null && registrationId != 0
                    && registrationId != (destination instanceof ServiceId.Pni ? device.pniRegistrationId : device.registrationId)) {
                stale.add(id);
            }
        }
        List<Integer> missing = new ArrayList<>(expected);
        missing.removeAll(sent);
        List<Integer> extra = new ArrayList<>(sent);
        extra.removeAll(expected);
        if (!missing.isEmpty() || !extra.isEmpty()) {
            throw new Failure(409, "Mismatched devices", obj("missingDevices", missing, "extraDevices", extra));
        }
        if (!stale.isEmpty()) {
            throw new Failure(410, "Stale devices", obj("staleDevices", stale));
        }
        long now = System.currentTimeMillis();
        for (JsonNode m : req.path("messages")) {
            Envelope.Type type = Envelope.Type.forNumber(m.path("type").asInt());
            if (type == null) {
                throw new Failure(400, "Unknown envelope type");
            }
            Envelope.Builder envelope = Envelope.newBuilder().setType(type)
                    .setDestinationServiceId(destination.toServiceIdString())
                    .setTimestamp(req.path("timestamp").asLong()).setServerTimestamp(now)
                    .setServerGuid(UUID.randomUUID().toString()).setUrgent(req.path("urgent").asBoolean(true))
                    .setContent(ByteString.copyFrom(bin(m.get("content"))));
            if (sender != null && type != Envelope.Type.UNIDENTIFIED_SENDER) {
                envelope.setSourceServiceId(sender.account.aci.toServiceIdString()).setSourceDevice(sender.device.id);
            }
            target.devices.get(m.path("destinationDeviceId").asInt()).queue.add(envelope.build());
        }
        lock.notifyAll();
        return json(obj("needsSync", false));
    }

    private Reply nextMessage(Call call) throws Exception {
        Caller caller = caller(call);
        awaitUntil(System.currentTimeMillis() + call.waitMillis(),
                () -> !caller.device.queue.isEmpty() || caller.account.devices.get(caller.device.id) != caller.device);
        if (caller.account.devices.get(caller.device.id) != caller.device) {
            throw new Failure(401, "Device removed");
        }
        Envelope next = caller.device.queue.peek();
        return next == null ? empty() : new Reply(200, next.toByteArray(), "application/x-protobuf");
    }

    private Reply ackMessage(Call call) {
        String guid = call.arg(1);
        caller(call).device.queue.removeIf(e -> e.getServerGuid().equals(guid));
        return empty();
    }

    private Reply blob(Call call) {
        String key = call.arg(1).equals("attachments") ? call.arg(2) : call.arg(1) + "/" + call.arg(2);
        byte[] blob = blobs.get(key);
        if (blob == null) {
            throw new Failure(404, "No blob " + key);
        }
        return bytes(blob);
    }

    // ---- provisioning

    private Reply openChannel(Call call) throws IOException {
        String address = UUID.randomUUID().toString();
        provisioningChannels.put(address, null);
        return json(obj("address", address));
    }

    private Reply waitProvisioning(Call call) throws Exception {
        String address = call.arg(1);
        if (!provisioningChannels.containsKey(address)) {
            throw new Failure(404, "No provisioning channel " + address);
        }
        awaitUntil(System.currentTimeMillis() + call.waitMillis(), () -> provisioningChannels.get(address) != null);
        byte[] message = provisioningChannels.get(address);
        if (message == null) {
            return empty();
        }
        provisioningChannels.remove(address);
        return bytes(message);
    }

    private Reply sendProvisioning(Call call) {
        caller(call);
        String address = call.arg(1);
        if (!provisioningChannels.containsKey(address)) {
            throw new Failure(404, "No provisioning channel " + address);
        }
        provisioningChannels.put(address, call.body);
        lock.notifyAll();
        return empty();
    }

    // ---- profiles

    private Reply setProfile(Call call) throws IOException {
        Caller caller = caller(call);
        ObjectNode req = (ObjectNode) call.json();
        String version = text(req, "version");
        if (version == null) {
            throw new Failure(400, "No profile version");
        }
        ObjectNode previous = caller.account.profileVersion == null ? null : caller.account.profiles.get(caller.account.profileVersion);
        byte[] avatar = bin(req.get("avatar"));
        req.remove("avatar");
        if (avatar != null) {
            req.put("avatar", storeBlob("profiles/", avatar));
        } else if (previous != null && previous.hasNonNull("avatar")) {
            req.set("avatar", previous.get("avatar"));
        }
        caller.account.profiles.put(version, req);
        caller.account.profileVersion = version;
        return empty();
    }

    private Reply getProfile(Call call) throws Exception {
        caller(call);
        Account account = account(serviceId(call.arg(1)));
        String version = call.arg(2) == null ? account.profileVersion : call.arg(2);
        ObjectNode profile = version == null ? null : account.profiles.get(version);
        if (call.arg(2) != null && profile == null) {
            throw new Failure(404, "No profile version " + version);
        }
        byte[] checksum = null;
        if (account.unidentifiedAccessKey != null) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(account.unidentifiedAccessKey, "HmacSHA256"));
            checksum = mac.doFinal(new byte[32]);
        }
        Map<String, Object> answer = obj("identityKey", account.aciIdentityKey, "unidentifiedAccess", checksum,
                "unrestrictedUnidentifiedAccess", false);
        if (profile != null) {
            for (String field : List.of("name", "about", "aboutEmoji", "avatar")) {
                answer.put(field, profile.get(field));
            }
        }
        return json(answer);
    }

    // ---- usernames

    private Account usernameHolder(ByteString hash) {
        Account owner = usernameOwners.get(hash);
        Reservation reservation = usernameReservations.get(hash);
        if (owner == null && reservation != null && reservation.expires() > System.currentTimeMillis()) {
            owner = reservation.account();
        }
        return owner;
    }

    private Reply reserveUsername(Call call) throws IOException {
        Caller caller = caller(call);
        for (JsonNode h : call.json().path("usernameHashes")) {
            ByteString hash = ByteString.copyFrom(h.binaryValue());
            Account holder = usernameHolder(hash);
            if (holder == null || holder == caller.account) {
                usernameReservations.put(hash, new Reservation(caller.account, System.currentTimeMillis() + 5 * 60 * 1000));
                return json(obj("usernameHash", hash.toByteArray()));
            }
        }
        throw new Failure(409, "All usernames taken");
    }

    private Reply confirmUsername(Call call) throws Exception {
        Caller caller = caller(call);
        JsonNode req = call.json();
        byte[] hashBytes = bin(req.get("usernameHash"));
        ByteString hash = ByteString.copyFrom(hashBytes);
        if (usernameHolder(hash) != caller.account) {
            throw new Failure(409, "Username not reserved");
        }
        try {
            Username.verifyProof(bin(req.get("zkProof")), hashBytes);
        } catch (Exception ex) {
            throw new Failure(422, "Invalid username proof");
        }
        usernameReservations.remove(hash);
        if (caller.account.usernameHash != null) {
            usernameOwners.remove(caller.account.usernameHash);
        }
        usernameOwners.put(hash, caller.account);
        caller.account.usernameHash = hash;
        byte[] link = bin(req.get("encryptedUsername"));
        if (link != null) {
            storeUsernameLink(caller.account, link);
        }
        return json(obj("usernameHash", hashBytes));
    }

    private Reply lookupUsername(Call call) throws IOException {
        Account owner = usernameOwners.get(ByteString.copyFrom(Base64.getUrlDecoder().decode(call.arg(1))));
        if (owner == null) {
            throw new Failure(404, "Unknown username");
        }
        return json(obj("uuid", owner.aci.toServiceIdString()));
    }

    private UUID storeUsernameLink(Account account, byte[] value) {
        if (account.usernameLinkHandle == null) {
            account.usernameLinkHandle = UUID.randomUUID();
            usernameLinks.put(account.usernameLinkHandle, account);
        }
        account.usernameLink = value;
        return account.usernameLinkHandle;
    }

    private Reply setUsernameLink(Call call) throws IOException {
        Caller caller = caller(call);
        byte[] value = bin(call.json().get("usernameLinkEncryptedValue"));
        if (value == null) {
            throw new Failure(400, "No link value");
        }
        return json(obj("usernameLinkHandle", storeUsernameLink(caller.account, value).toString()));
    }

    private Reply getUsernameLink(Call call) throws IOException {
        Account account;
        try {
            account = usernameLinks.get(UUID.fromString(call.arg(1)));
        } catch (IllegalArgumentException ex) {
            throw new Failure(400, "Bad link handle");
        }
        if (account == null || account.usernameLink == null) {
            throw new Failure(404, "Unknown username link");
        }
        return json(obj("usernameLinkEncryptedValue", account.usernameLink));
    }

    // ---- storage service

    private Reply getManifest(Call call) {
        StorageManifest manifest = caller(call).account.manifest;
        if (manifest == null) {
            throw new Failure(404, "No manifest");
        }
        return bytes(manifest.toByteArray());
    }

    private Reply readStorage(Call call) throws IOException {
        Account account = caller(call).account;
        StorageItems.Builder items = StorageItems.newBuilder();
        for (ByteString key : ReadOperation.parseFrom(call.body).getReadKeyList()) {
            ByteString value = account.storageItems.get(key);
            if (value != null) {
                items.addItems(StorageItem.newBuilder().setKey(key).setValue(value));
            }
        }
        return bytes(items.build().toByteArray());
    }

    private Reply writeStorage(Call call) throws IOException {
        Account account = caller(call).account;
        WriteOperation op = WriteOperation.parseFrom(call.body);
        if (account.manifest != null && op.getManifest().getVersion() != account.manifest.getVersion() + 1) {
            return new Reply(409, account.manifest.toByteArray(), "application/x-protobuf");
        }
        if (op.getClearAll()) {
            account.storageItems.clear();
        }
        op.getDeleteKeyList().forEach(account.storageItems::remove);
        op.getInsertItemList().forEach(item -> account.storageItems.put(item.getKey(), item.getValue()));
        account.manifest = op.getManifest();
        return empty();
    }

    // ---- groups

    private Reply groupCredentials(Call call) throws IOException {
        Caller caller = caller(call);
        long today = Instant.now().getEpochSecond() / DAY;
        long start = Math.max(today - 1, Long.parseLong(call.query.getOrDefault("redemptionStartSeconds", "0")) / DAY);
        long end = Math.min(today + 7, Long.parseLong(call.query.getOrDefault("redemptionEndSeconds", "0")) / DAY);
        List<Object> credentials = new ArrayList<>();
        for (long day = start; day <= end; day++) {
            credentials.add(obj("redemptionTime", day * DAY, "credential", authOperations.issueAuthCredentialWithPniZkc(
                    random, caller.account.aci, caller.account.pni, Instant.ofEpochSecond(day * DAY)).serialize()));
        }
        return json(obj("credentials", credentials));
    }

    private GroupCaller groupCaller(Call call) {
        String header = call.header("Authorization");
        try {
            String[] parts = new String(Base64.getDecoder().decode(header.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            GroupPublicParams publicParams = new GroupPublicParams(HexFormat.of().parseHex(parts[0]));
            AuthCredentialPresentation presentation = new AuthCredentialPresentation(HexFormat.of().parseHex(parts[1]));
            authOperations.verifyAuthCredentialPresentation(publicParams, presentation);
            return new GroupCaller(parts[0], ByteString.copyFrom(presentation.getUuidCiphertext().serialize()));
        } catch (Exception ex) {
            throw new Failure(401, "Invalid group credential: " + ex);
        }
    }

    private GroupState memberGroup(GroupCaller caller) {
        GroupState state = groups.get(caller.groupKey());
        if (state == null) {
            throw new Failure(404, "No such group");
        }
        if (state.group.getMembersList().stream().noneMatch(m -> m.getUserId().equals(caller.userId()))) {
            throw new Failure(403, "Not a member");
        }
        return state;
    }

    private Reply createGroup(Call call) throws IOException {
        GroupCaller caller = groupCaller(call);
        Group group = Group.parseFrom(call.body);
        if (groups.containsKey(caller.groupKey())) {
            throw new Failure(409, "Group exists");
        }
        if (!group.getPublicKey().isEmpty() && !HexFormat.of().formatHex(group.getPublicKey().toByteArray()).equals(caller.groupKey())) {
            throw new Failure(400, "Public key does not match the credential");
        }
        if (group.getMembersList().stream().noneMatch(m -> m.getUserId().equals(caller.userId()))) {
            throw new Failure(400, "Creator is not a member");
        }
        GroupState state = new GroupState();
        state.group = group;
        groups.put(caller.groupKey(), state);
        return empty();
    }

    private Reply getGroup(Call call) {
        return bytes(memberGroup(groupCaller(call)).group.toByteArray());
    }

    private Reply modifyGroup(Call call) throws IOException {
        GroupCaller caller = groupCaller(call);
        GroupState state = memberGroup(caller);
        GroupChange.Actions actions = GroupChange.Actions.parseFrom(call.body).toBuilder().setSourceUserId(caller.userId()).build();
        int revision = state.group.getRevision() + 1;
        if (actions.getRevision() != revision) {
            throw new Failure(409, "Revision " + actions.getRevision() + " is not " + revision);
        }
        List<Member> members = new ArrayList<>(state.group.getMembersList());
        for (GroupChange.Actions.AddMemberAction add : actions.getAddMembersList()) {
            if (members.stream().anyMatch(m -> m.getUserId().equals(add.getAdded().getUserId()))) {
                throw new Failure(400, "Already a member");
            }
            members.add(add.getAdded().toBuilder().setJoinedAtRevision(revision).build());
        }
        for (GroupChange.Actions.DeleteMemberAction delete : actions.getDeleteMembersList()) {
            if (!members.removeIf(m -> m.getUserId().equals(delete.getDeletedUserId()))) {
                throw new Failure(400, "Not a member");
            }
        }
        for (GroupChange.Actions.ModifyMemberRoleAction role : actions.getModifyMemberRolesList()) {
            members.replaceAll(m -> m.getUserId().equals(role.getUserId()) ? m.toBuilder().setRole(role.getRole()).build() : m);
        }
        Group.Builder group = state.group.toBuilder().setRevision(revision).clearMembers().addAllMembers(members);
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
        byte[] actionBytes = actions.toByteArray();
        GroupChange change = GroupChange.newBuilder().setActions(ByteString.copyFrom(actionBytes))
                .setServerSignature(ByteString.copyFrom(serverSecretParams.sign(random, actionBytes).serialize())).build();
        state.group = group.build();
        state.changes.add(GroupChanges.GroupChangeState.newBuilder().setGroupChange(change).setGroupState(state.group).build());
        return bytes(change.toByteArray());
    }

    private Reply groupLogs(Call call) {
        GroupState state = memberGroup(groupCaller(call));
        int from = Integer.parseInt(call.arg(1));
        GroupChanges.Builder answer = GroupChanges.newBuilder();
        state.changes.stream().filter(c -> c.getGroupState().getRevision() >= from).forEach(answer::addGroupChanges);
        return bytes(answer.build().toByteArray());
    }
}
