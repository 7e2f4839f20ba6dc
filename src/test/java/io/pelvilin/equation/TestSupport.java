/*
 * Provides the shared fixtures: one StandinService started lazily per JVM, unique phone numbers,
 * and config maps pointing at that service. Peer wraps an EquationManager on a temporary directory
 * and records every MessagingClient callback as an Event, which tests wait for with await.
 * register creates an account by requesting an SMS code and confirming the last code the service
 * issued. secondDevice links another device from a copy of the primary's SQLite database. Each
 * Peer must be closed to shut down its manager.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import standin.StandinService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/** Shared by the tests: one stand-in service per JVM, and peers that play the app around an EquationManager. */
final class TestSupport {

    private static StandinService service;
    /**
     * Seeded from the clock modulo 100000 so separate runs are unlikely to reuse numbers;
     * incremented atomically for concurrent callers.
     */
    private static final AtomicInteger NUMBERS = new AtomicInteger((int) (System.nanoTime() % 100000));

    record Event(String name, Object[] args) {
        Object arg(int i) {
            return args[i];
        }
    }

    /**
     * Synchronized so only one service is created; a JVM shutdown hook stops it. A start failure
     * becomes an unchecked IllegalStateException.
     */
    static synchronized StandinService service() {
        if (service == null) {
            try {
                service = new StandinService(0);
                service.start();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        }
        return service;
    }

    static String nextNumber() {
        // Pads the counter to seven digits, so 42 gives "+15550000042".
        return "+1555" + String.format("%07d", NUMBERS.incrementAndGet());
    }

    static Map<String, Object> config() {
        // A mutable HashMap so callers can add flags, as senderTestModeAndAW does.
        Map<String, Object> config = new HashMap<>();
        config.put("serverUrl", service().getUrl());
        config.put("zkgroupServerPublicParams", service().getServerPublicParams());
        return config;
    }

    /** An app around one EquationManager: its MessagingClient records every callback. */
    static final class Peer implements AutoCloseable {
        final EquationManager eq;
        final Path root;
        final String number;
        /**
         * CopyOnWriteArrayList lets await iterate while listener threads append.
         */
        final List<Event> events = new CopyOnWriteArrayList<>();

        Peer(Path root, Map<String, Object> config, String number) {
            this.root = root;
            this.number = number;
            eq = new EquationManager(new SqliteStorageBean(root), config);
            // A dynamic proxy implements MessagingClient: each interface call is recorded by name
            // with its arguments and returns null.
            eq.setMessageListener((MessagingClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{MessagingClient.class}, (proxy, method, args) -> {
                        // The Object methods a proxy receives (equals, hashCode, toString) are
                        // answered, not recorded: equals is identity, hashCode is 1, and toString
                        // gives the number.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 1 : number;
                        }
                        // A call without arguments arrives with null args; storing an empty array
                        // keeps arg from seeing null.
                        events.add(new Event(method.getName(), args == null ? new Object[0] : args));
                        return null;
                    }));
        }

        /** Waits up to 20 s for a callback with this name whose arguments match. */
        Event await(String name, Predicate<Event> match) {
            // Rescans every recorded event each 50 ms, so an event heard before the call also
            // matches; tests clear events where that matters.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (Event e : events) {
                    if (e.name().equals(name) && match.test(e)) {
                        return e;
                    }
                }
                sleep(50);
            }
            // fail always throws; its message lists the names of every callback heard.
            return fail("no " + name + " heard by " + number + "; heard " + events.stream().map(Event::name).toList());
        }

        Event await(String name) {
            return await(name, e -> true);
        }

        /** The recipient under which this peer knows the other account. */
        RecipientKey recipientOf(Peer other) {
            // Resolves the other peer's ACI through this peer's user service.
            return eq.getUserService().getUserByServiceId(other.eq.getAccount().getUser().aci()).recipient().key();
        }

        @Override
        public void close() {
            eq.shutdown();
        }
    }

    /** Base of the test classes that share two registered peers, a and b. */
    abstract static class TwoPeers {
        static Peer a, b;

        @org.junit.jupiter.api.BeforeAll
        static void registerPeers() throws Exception {
            // Registered once per test class and shared by all of its tests.
            a = register();
            b = register();
        }

        @org.junit.jupiter.api.AfterAll
        static void closePeers() {
            a.close();
            b.close();
        }
    }

    /** A new account, registered on the stand-in by number and listening. */
    static Peer register() throws Exception {
        // Each step must succeed in order: initialize, register by SMS, confirm with the code the
        // service last issued for this number, then listen; both server calls must return 200.
        String number = nextNumber();
        Peer peer = new Peer(Files.createTempDirectory("eq"), config(), number);
        peer.eq.initialize();
        assertEquals(200, peer.eq.registerAccount(number, null, "sms").getStatusCode());
        assertEquals(200, peer.eq.confirmRegistrationCode(service().lastCodeFor(number)).getStatusCode());
        peer.eq.startListening();
        return peer;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A second device of this peer's account (a copy of its store without storage key), linked and listening. */
    static Peer secondDevice(Peer primary) throws Exception {
        Path root = Files.createTempDirectory("eq");
        // VACUUM INTO copies the primary's database into the new root in one statement, so the new
        // device starts with the same account data.
        try (var c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + primary.root.resolve("equation.db"))) {
            c.createStatement().execute("VACUUM INTO '" + root.resolve("equation.db") + "'");
        }
        var bean = new SqliteStorageBean(root);
        var net = primary.eq.getSignalBridge().getNetworkAPI();
        var account = bean.account();
        // Links through the primary's network API and keeps the device id it returns; the new
        // device authenticates with its own password "pw2".
        account.setDeviceId(net.linkDevice(primary.number, "pw2", net.getDeviceLinkCode(), account.getRegistrationId(),
                account.getPniRegistrationId(), "two").deviceId());
        account.setServicePassword("pw2");
        // With no storage key, the new device needs a Keys sync message before it can read
        // storage.
        bean.storage().setStorageKey(null);
        Peer peer = new Peer(root, config(), primary.number);
        peer.eq.initialize();
        peer.eq.startListening();
        return peer;
    }
}
