/*
 * Runs a two-account messaging scenario against a StandinService and checks that events arrive.
 * Each account gets an EquationManager with its own temporary SQLite store, registered with the
 * code the service issued. Bob reserves and confirms a username, alice finds him by it and sends
 * "hello", and bob answers with a reaction and a read receipt. The main thread blocks on three
 * CompletableFutures, which the listener proxies built by client() complete when they see the
 * matching callbacks.
 */
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.user.UserRecord;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.usernames.Username;
import standin.StandinService;

/** Two accounts on the stand-in service: bob gets a username, alice finds him and says hello, bob reacts and reads. */
public class Example {

    /**
     * Completed by bob's listener with the "hello" record; main needs its key, channel key and
     * send date for the reaction and the read receipt.
     */
    static final CompletableFuture<MessageRecord> bobGotMessage = new CompletableFuture<>();
    /**
     * Completed by alice's listener on any reaction callback; main waits on it together with
     * aliceGotRead.
     */
    static final CompletableFuture<Void> aliceGotReaction = new CompletableFuture<>();
    static final CompletableFuture<Void> aliceGotRead = new CompletableFuture<>();

    public static void main(String[] args) throws Exception {
        // Setting the root logger to OFF silences all java.util.logging output, so only the
        // println trace is printed.
        Logger.getLogger("").setLevel(Level.OFF);
        StandinService service = new StandinService(0);
        service.start();
        EquationManager alice = account(service, "alice", "+15550000001");
        EquationManager bob = account(service, "bob", "+15550000002");

        // The Username returned by the reservation is the value that must be handed to
        // confirmReservation.
        Username username = bob.reserveUsername("bob");
        bob.confirmReservation(username);
        System.out.println("bob has the username " + username.getUsername());

        UserRecord found = alice.searchByUsername(username.getUsername());
        System.out.println("alice found " + username.getUsername() + ", sends \"hello\"");
        // The message goes to the recipient key taken from the search result, not to a phone
        // number.
        alice.sendMessage(found.recipient().key(), new Message("hello"));

        // Waits at most 30 seconds; on timeout get throws TimeoutException out of main and the
        // shutdown steps below are skipped.
        MessageRecord hello = bobGotMessage.get(30, TimeUnit.SECONDS);
        // Reacts to the received message, addressed by its key.
        bob.sendReaction("\uD83D\uDC4D", hello.key(), false);
        // Marks the channel read up to the received message's send date.
        bob.clientRead(hello.channelKey(), hello.dateSent());
        // allOf completes only when both alice events have arrived, in either order.
        CompletableFuture.allOf(aliceGotReaction, aliceGotRead).get(30, TimeUnit.SECONDS);

        alice.shutdown();
        bob.shutdown();
        service.stop();
        // System.exit ends the JVM even if threads started by the managers or the service are
        // still running.
        System.exit(0);
    }

    /**
     * Builds one account: its configuration holds the service URL and the service's public
     * parameters. The listener is installed before initialize, registration and startListening.
     */
    static EquationManager account(StandinService service, String name, String number) throws Exception {
        Map<String, Object> config = Map.of("serverUrl", service.getUrl(),
                "zkgroupServerPublicParams", service.getServerPublicParams());
        // A separate temporary directory per name keeps the two accounts' databases apart.
        EquationManager manager = new EquationManager(new SqliteStorageBean(Files.createTempDirectory(name)), config);
        manager.setMessageListener(client(name));
        manager.initialize();
        manager.registerAccount(number, null, "sms");
        // Completes registration with the last code the service issued for this number.
        manager.confirmRegistrationCode(service.lastCodeFor(number));
        manager.startListening();
        System.out.println(name + " registered as " + number);
        return manager;
    }

    /**
     * Implements MessagingClient as a dynamic proxy that ignores every callback except three, each
     * filtered by account name.
     */
    static MessagingClient client(String name) {
        return (MessagingClient) Proxy.newProxyInstance(Example.class.getClassLoader(), new Class<?>[]{MessagingClient.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "gotMessageRecord" -> {
                            MessageRecord message = (MessageRecord) args[0];
                            // Only bob's copy of a "hello" body completes the future; a later call
                            // to complete on an already completed future has no effect.
                            if (name.equals("bob") && "hello".equals(message.body())) {
                                System.out.println("bob received \"" + message.body() + "\"");
                                bobGotMessage.complete(message);
                            }
                        }
                        case "gotReaction" -> {
                            if (name.equals("alice")) {
                                System.out.println("alice heard a reaction " + ((ReactionRecord) args[1]).emoji());
                                aliceGotReaction.complete(null);
                            }
                        }
                        case "gotReceiptMessage" -> {
                            // args[2] is compared with the READ receipt value, so other receipt
                            // types are ignored.
                            if (name.equals("alice") && (int) args[2] == ReceiptType.READ.getV()) {
                                System.out.println("alice heard that bob read it");
                                aliceGotRead.complete(null);
                            }
                        }
                        default -> { }
                    }
                    // A proxy handler that returns null for a primitive boolean result fails with
                    // NullPointerException, so boolean methods get false. Void and
                    // object-returning methods get null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }
}
