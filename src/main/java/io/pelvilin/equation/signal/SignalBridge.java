/*
 * Bridges the app's local SQLite store and client callbacks to the Signal service network.
 * Construction builds a network configuration from the config map, picks a fake or real network
 * API, and blocks until identified, unidentified and storage clients plus a sender exist.
 * startListening then runs one thread per pipe that reads envelopes, decrypts them through the
 * manager and routes each kind of content to the content processor, sync and call handlers, or
 * canvas and proxy storage. Outgoing paths first store the message locally, then build a
 * DataMessage proto, upload attachments and send asynchronously, keeping pending direct-send
 * futures so shutdown can fail them. Account registration, linked-device unlink and import of an
 * HMAC-checked, AES-CBC encrypted, gzipped transfer backup are also handled here.
 */
package io.pelvilin.equation.signal;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.InsertCanvasEntryRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.proxy.ProxyRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.BackupImporter;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.MessageContentProcessor;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.SignalServiceAttachment;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.groups.ClientZkOperations;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.DummySignalSender;
import io.pelvilin.equation.net.FakeNetworkAPI;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.net.SignalSender;
import io.pelvilin.equation.proxy.QuicServerTransport;
import io.pelvilin.equation.registration.AccountRegistration;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.SignalServiceProtoUtil;
import io.pelvilin.equation.util.UnidentifiedAccessUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.Curve;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * The network handles, sender and throttle timestamps are plain mutable fields. createMessagePipes
 * replaces them, both from the constructor and after a backup import, so callers should fetch the
 * sender or pipes when they need them rather than keep a copy.
 */
public class SignalBridge {
    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());
    public static String SIGNAL_USER_AGENT = "Signal-Desktop/5.30.0 Linux";
        
    // CERTIFICATE_VALIDATOR
    static String UNIDENTIFIED_SENDER_TRUST_ROOT_1 = "BXu6QIKVz5MA8gstzfOgRQGqyLqOwNKHL6INkv3IHWMF";
    /**
     * Together with the preceding root, this Base64 value is decoded only inside
     * getCertificateValidator, at offset 0, so a malformed value shows up there as a
     * RuntimeException and not when the class loads.
     */
    static String UNIDENTIFIED_SENDER_TRUST_ROOT_2 = "BUkY0I+9+oPgDCn4+Ac6Iu813yvqkDr/ga8DzLxFxuk6";
    /**
     * Public static Base64 text for other classes to read; nothing in this class parses it.
     */
    public static String ZKGROUP_SERVER_PUBLIC_PARAMS = "AMhf5ywVwITZMsff/eCyudZx9JDmkkkbV6PInzG4p8x3VqVJSFiMvnvlEKWuRob/1eaIetR31IYeAbm0NdOuHH8Qi+Rexi1wLlpzIo1gstHWBfZzy1+qHRV5A4TqPp15YzBPm0WSggW6PbSn+F4lf57VCnHF7p8SvzAA2ZZJPYJURt8X7bbg+H3i+PEjH9DXItNEqs2sNcug37xZQDLm7X36nOoGPs54XsEGzPdEV+itQNGUFEjY6X9Uv+Acuks7NpyGvCoKxGwgKgE5XyJ+nNKlyHHOLb6N1NuHyBrZrgtY/JYJHRooo5CEqYKBqdFnmbTVGEkCvJKxLnjwKWf+fEPoWeQFj5ObDjcKMZf2Jm2Ae69x+ikU5gBXsRmoF94GXTLfN0/vLt98KDPnxwAQL9j5V1jGOY8jQl6MLxEs56cwXN0dqCnImzVH3TZT1cJ8SW1BRX6qIVxEzjsSGx3yxF3suAilPMqGRp4ffyopjMD1JXiKR2RwLKzizUe5e8XyGOy9fplzhw3jVzTRyUZTRSZKkMLWcQ/gv0E4aONNqs4P+NameAZYOD12qRkxosQQP5uux6B2nRyZ7sAV54DgFyLiRcq1FvwKw2EPQdk4HDoePrO/RNUbyNddnM/mMgj4FW65xCoT1LmjrIjsv/Ggdlx46ueczhMgtBunx1/w8k8V+l8LVZ8gAT6wkU5J+DPQalQguMg12Jzug3q4TbdHiGCmD9EunCwOmsLuLJkz6EcSYXtrlDEnAM+hicw7iergYLLlMXpfTdGxJCWJmP4zqUFeTTmsmhsjGBt7NiEB/9pFFEB3pSbf4iiUukw63Eo8Aqnf4iwob6X1QviCWuc8t0LUlT9vALgh/f2DPVOOmR0RW6bgRvc7DSF20V/omg+YBw==";
 
    /**
     * Central collaborator: supplies the SQLite bean, network monitor, decryption, account
     * preferences, group lookups and message lookups used throughout.
     */
    private final EquationManager waveManager;
    /**
     * Assigned inside the async task of createMessagePipes, so it stays null until that task has
     * run; the constructor waits for it, but a later pipe rebuild swaps in a new instance.
     */
    private SignalSender sender;
    /**
     * Both pipes are read by the listener threads started in processMessagePipe; halting them in
     * shutdown is what ends those threads' loops.
     */
    private NetworkClient authenticatedPipe;
    private NetworkClient unauthenticatedPipe;
    /**
     * Only fetched and halted here; other classes reach it through the network API.
     */
    private NetworkClient storageClient;
    /**
     * Taken once from the ACI store and handed to the network API and to every SignalSender that
     * createMessagePipes builds.
     */
    private CredentialsProvider credentialsProvider;
    /**
     * One lock instance is shared by every sender created here, including the ones built when the
     * pipes are rebuilt.
     */
    private final LockImpl lock;
    private final SignalServiceDataStore rootStore;
    private final WaveStore aciStore;
    private final StoryService storyService;
    private final UserService userService;
    private final SqliteStorageBean sqliteStorageBean;
    private final MessageContentProcessor mcp;
    private final SyncMessageProcessor syncMessageProcessor;
    private NetworkConfiguration networkConfiguration;
    private final NetworkAPI networkAPI;
    
    private final GroupsV2Operations groupsV2Operations;
    /**
     * Pending direct-send tasks. Callers add to it, pool threads remove from it, and shutdown
     * iterates it, which is why it is a copy-on-write list.
     */
    private final List<CompletableFuture> futures = new CopyOnWriteArrayList<>();

    /**
     * Null until setMessagingClient is called; some paths check for null before notifying it and
     * others call it directly.
     */
    private MessagingClient waveClient;
    /**
     * Direct sends run on these two threads. Group sends use CompletableFuture.supplyAsync without
     * an executor, so they run on the common fork-join pool instead.
     */
    final ExecutorService messageExecutorService = Executors.newFixedThreadPool(2);
    private final MessageAnalyzer messageAnalyzer;
    private final Map<String,Object> config;

    /**
     * Construction order matters: the storage bean comes first because the proxy flag is read from
     * it; the credentials provider must exist before the network API; and the network API must
     * exist before the pipes, which are awaited before the groups operations are built.
     */
    public SignalBridge(EquationManager waveManager, Map<String, Object> config, SignalServiceDataStore rootStore, StoryService storyService, UserService userService) throws IOException {
        this.waveManager = waveManager;
        this.rootStore = rootStore;
        this.storyService = storyService;
        this.userService = userService;
        this.config = config;
        LOG.info("Create SignalBridge with config " + config);
        this.sqliteStorageBean = waveManager.getSqliteStorageBean();
        // The proxy flag defaults to false. A failure while starting the proxy transport is only
        // logged, and construction carries on.
        if (sqliteStorageBean.preference().getBoolean("proxyserver.enabled", false)) {
            QuicServerTransport quicServerTransport = new QuicServerTransport();
            try {
                quicServerTransport.startProcessing();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            LOG.info("Proxy started, continue initializing SignalBridge");
        } else {
            LOG.info("No proxy, continue initializing SignalBridge");
        }
        // The root store's ACI store must be a WaveStore, or this cast throws ClassCastException
        // and construction fails.
        this.aciStore = (WaveStore) rootStore.aci();
        this.credentialsProvider = aciStore.getCredentialsProvider();
        this.lock = new LockImpl();
        // The processor receives this bridge while later final fields such as groupsV2Operations
        // and messageAnalyzer are still unset.
        this.mcp = new MessageContentProcessor(sqliteStorageBean, waveManager, storyService, this);
        syncMessageProcessor =  new SyncMessageProcessor(waveManager);
        networkConfiguration = createNetworkConfiguration();
        // Only a Boolean TRUE value selects the fake API. A missing key, Boolean false or even the
        // string "true" all select the real network API.
        if (Boolean.TRUE.equals(config.get("fakeNetworkApi"))) {
            this.networkAPI = new FakeNetworkAPI(Optional.of(credentialsProvider), networkConfiguration, waveManager.getNetworkMonitor());
        } else {
            this.networkAPI = new NetworkAPI(Optional.of(credentialsProvider), networkConfiguration, waveManager.getNetworkMonitor());
        }

        CompletableFuture<Void> createPipes = createMessagePipes();
        try {
            // A timeout, an interruption or a failure inside the pipe task is logged and rethrown
            // as one IOException. The message mentions 30 seconds whatever the actual cause was.
            createPipes.get(30, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException("Couldn't create pipes within 30 seconds");
        }
        this.groupsV2Operations = new GroupsV2Operations(ClientZkOperations.create(networkConfiguration), 1000);
        this.messageAnalyzer = new MessageAnalyzer(waveManager);
    }


    /**
     * Time of the last pipe-creation attempt, in milliseconds, used by the one-second throttle
     * below.
     */
    long networkLastTried = 0;
    /**
     * Returns a future that fills the pipe fields and sender. A call within 1000 ms of the
     * previous attempt returns an already completed future and changes nothing. For example, with
     * a last try at 5000 and a new call at 5600, the difference of 600 is under 1000, so callers
     * waiting on get see success while the old handles stay in place.
     */
    private CompletableFuture<Void> createMessagePipes() {
        if (System.currentTimeMillis()-networkLastTried < 1000) {
            LOG.severe("Requested to recreate network, but we tried less than a second ago");
            Thread.dumpStack();
            return CompletableFuture.completedFuture(null);
        } 
        // The timestamp is recorded before the async work starts, so a second call arriving while
        // the first is still waiting for the network is also throttled.
        networkLastTried = System.currentTimeMillis();
        // runAsync without an executor runs on the common fork-join pool. The caller decides how
        // long to wait on the result.
        return CompletableFuture.runAsync(() -> {
            NetworkMonitor networkMonitor = waveManager.getNetworkMonitor();
            // When the monitor reports no network, the task blocks until a listener callback
            // reports connected=true. Callbacks reporting false are ignored, and the latch opens
            // only once.
            if (!networkMonitor.networkStatus) {
                CountDownLatch cdl = new CountDownLatch(1);
                Consumer<Boolean> callback = (connected) -> {
                    if (connected) {
                        cdl.countDown();
                    }
                };
                networkMonitor.addNetworkListener(callback);
                try {
                    cdl.await();
                    networkMonitor.removeNetworkListener(callback);
                } catch (InterruptedException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
            // Each client is fetched fresh from the network API, so a rebuild after a backup
            // import picks up whatever credentials the API now holds.
            authenticatedPipe = networkAPI.getIdentifiedClient();
            unauthenticatedPipe = networkAPI.getUnidentifiedClient();
            storageClient = networkAPI.getStorageClient();
            // The configuration's sender test mode chooses the DummySignalSender subclass; both
            // variants get the same API, credentials, store and shared lock.
            sender = networkConfiguration.isSenderTestMode() ? new DummySignalSender(networkAPI, credentialsProvider, rootStore, lock) : new SignalSender(networkAPI, credentialsProvider, rootStore, lock);
            
        });
    }
    
    /**
     * Can change after requestTransfer rebuilds the pipes, so callers should fetch it again rather
     * than keep the returned reference.
     */
    public SignalSender getSignalSender() {
        return sender;
    }
    
    private NetworkConfiguration createNetworkConfiguration() {
        return NetworkConfiguration.createNetworkConfiguration(config);
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }
    
    public String getServerAddress() {
        return networkAPI.getServerAddress();
    }
    
    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        return networkAPI.sendRequest(request, payload);
    }
    
    /**
     * The same client is also handed to the content processor, so incoming messages and outgoing
     * notifications reach one receiver.
     */
    public void setMessagingClient(MessagingClient client) {
        this.waveClient = client;
        this.mcp.setMessagingClient(client);
    }

    public NetworkAPI getNetworkAPI() {
        return networkAPI;
    }

    public MessageAnalyzer getMessageAnalyzer() {
        return messageAnalyzer;
    }

    /**
     * Builds a new validator on every call from the two Base64 trust roots. A decoding failure
     * becomes an unchecked RuntimeException.
     */
    public static CertificateValidator getCertificateValidator() {
        try {
            ECPublicKey trustRoot1 = Curve.decodePoint(Base64.getDecoder().decode(UNIDENTIFIED_SENDER_TRUST_ROOT_1), 0);
            ECPublicKey trustRoot2 = Curve.decodePoint(Base64.getDecoder().decode(UNIDENTIFIED_SENDER_TRUST_ROOT_2), 0);
            return new CertificateValidator(List.of(trustRoot1, trustRoot2));
        } catch (InvalidKeyException ex) {
            throw new RuntimeException("Error creating certificateValidator", ex);
        }
    }

    public MessageContentProcessor getMessageContentProcessor() {
        return mcp;
    }

    /**
     * Starts a listener thread for the authenticated pipe first. If that pipe is null, the
     * IOException stops the unauthenticated pipe from being started as well, and the exception is
     * only logged, not passed on.
     */
    public void startListening() {
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {
            processMessagePipe(authenticatedPipe, "MessagePipeProcessor");
            processMessagePipe(unauthenticatedPipe, "UnidentifiedMessagePipeProcessor");
            LOG.info("Done startListening");
        } catch (IOException ex) {
            LOG.info("We can't start listening due to " + ex);
            ex.printStackTrace();
            LOG.log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Halts every non-null client and the sender, then fails each tracked send future. A copy of
     * the list is iterated because completing a future runs handlers that remove it from the live
     * list.
     */
    public void shutdown() {
        if (authenticatedPipe != null) {
            authenticatedPipe.halt();
        }
        if (unauthenticatedPipe != null) {
            unauthenticatedPipe.halt();
        }
        if (storageClient != null) {
            storageClient.halt();
        }
        if (sender != null) {
            sender.halt();
        }
        LOG.info(Thread.currentThread() + ", List of futures = " + futures);
        for (CompletableFuture cf : List.copyOf(futures)) {
            LOG.info("Stop " + cf);
            // Completing the send task exceptionally makes the matching chain in sendSignalMessage
            // resolve to -1. If the pool task finishes later, its result is discarded because the
            // future is already complete.
            cf.completeExceptionally(new RuntimeException("SignalBridge halted"));
            LOG.info("Stopped " + cf);
        }
        
    }

    static {
        // Runs once when the class loads. It registers the BouncyCastle provider and sets the
        // crypto policy JVM-wide, which affects every later JCE user in the process.
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("crypto.policy", "unlimited");
        try {
            // Copies the bundled keystore resource to a temporary file and points the JVM's
            // default TLS trust store properties at it. If the resource is absent,
            // getResourceAsStream returns null, Files.copy throws, and the exception is logged
            // without the properties being set.
            Path target = Files.createTempFile("wwg", ".jks");
            InputStream res = EquationManager.class.getResourceAsStream("/wwg.jks");
            Files.copy(res, target, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", target.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            target.toFile().deleteOnExit();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

    }
    /**
     * Time of the last keys request in milliseconds, used to throttle requestStorageKey.
     */
    long lastKeysRequest = 0;

    /**
     * Sends a KEYS sync request to our own devices at most once per 10000 ms. With a last request
     * at 20000, a call at 27000 (difference 7000) returns silently. The timestamp is set before
     * sending, so a failed send also blocks retries for ten seconds, and its IOException reaches
     * the caller.
     */
    public void requestStorageKey() throws IOException {  
        if (System.currentTimeMillis() - lastKeysRequest < 10000) {
            LOG.warning("We got a request to get Keys, but we ignore since we already tried at " + lastKeysRequest);
            return;
        }
        lastKeysRequest = System.currentTimeMillis();
        SignalServiceProtos.SyncMessage.Builder syncBuilder = SignalServiceProtos.SyncMessage.newBuilder();
        syncBuilder.setRequest(SignalServiceProtos.SyncMessage.Request.newBuilder().setType(SignalServiceProtos.SyncMessage.Request.Type.KEYS));
        LOG.info("Send syncMessage with a request for keys");
        SendMessageResult result = sender.sendSyncMessage(syncBuilder.build());
        LOG.info("Did send sendSyncMessage for keys, result = " + result + " and success = " + result.isSuccess());
    }

    
    /**
     * Unlike requestStorageKey, this swallows the send's IOException after logging, so callers
     * cannot tell whether the sync message went out.
     */
    public void sendSyncMessage(SignalServiceProtos.SyncMessage syncMessage) {
        try {
            sender.sendSyncMessage(syncMessage);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Starts a named thread that loops over pipe reads until the pipe reports HALT. During the
     * initial backlog it batches database writes by turning auto-commit off, then switches it back
     * on once the queue is drained or 15 minutes have passed. Receipts are skipped; every other
     * envelope is analyzed, decrypted by the manager and passed to processIncomingMessage.
     */
    void processMessagePipe(NetworkClient pipe, String name) throws IOException {
        LOG.info("Start processMessagePipe " + pipe + " named " + name);
        if (pipe == null) {
            throw new IOException("Should not start listening without valid pipe");
        }

        // Commit interval while auto-commit is off: with 100, explicit commits happen at counts
        // 100, 200, 300 and so on.
        int messagesPerTransaction = 100;
        Thread t = new Thread(name) {
            @Override
            public void run() {
                long msgCount = 0;
                boolean listen = true;
                boolean autoCommit = false;
                final long startTime = System.currentTimeMillis();
                try {
                    // Failing to disable auto-commit is only logged, and the loop still runs, with
                    // the local autoCommit flag saying false.
                    sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
                while (listen) {
                    try {
                        LOG.info("[MessagePipe] waiting for envelope...");
                        // Blocks for up to five minutes. A null result is treated as the signal
                        // that the queued backlog has been delivered.
                        SignalServiceEnvelope envelope = pipe.read(5 * 60, TimeUnit.SECONDS);
                        LOG.info("Envelope = " + envelope);
                        // The count goes up before the null check, so empty-queue signals count
                        // toward the 100-message commit too.
                        msgCount++;
                        if (!autoCommit && (msgCount % messagesPerTransaction == 0)) {
                            LOG.info("Still receiving past messages, commit now with " + msgCount + " messages");
                            SignalBridge.this.sqliteStorageBean.getConnection().commit();
                        }
                        // 15 * 60 * 1000 = 900000 ms. If the backlog never produces an empty-queue
                        // signal, auto-commit is forced on 15 minutes after the thread started.
                        if (!autoCommit && (System.currentTimeMillis()-startTime > 15 * 60 * 1000)) {
                            LOG.warning("After 15 minutes, we're still not in autoCommit, hard force, msgcount= " + msgCount);
                            autoCommit = true;
                            SignalBridge.this.sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                        }
                        // The first empty-queue signal turns auto-commit on, which under JDBC
                        // commits any open transaction. Later signals only log, and the continue
                        // skips processing because there is no envelope.
                        if (envelope == null) {
                            LOG.info("Got indication that queue is empty, we processed backlog with count = " + msgCount);
                            if (!autoCommit) {
                                autoCommit = true;
                                SignalBridge.this.sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                                LOG.info("DB is in autocommit now");
                            } else {
                                LOG.warning("We're already in autoCommit");
                            }
                            continue;
                        }
                        LOG.info(name + "[PMP] got envelope " + envelope.hashCode() + " with type = " + envelope.getType() + " and source =  " + envelope.getSourceIdentifier() + "or " + envelope.getSourceUuid() + ", will now decrypt");
                        long s0 = System.currentTimeMillis();
                        long s1 = s0;
                        long s2 = s0;
                        // Receipt-type envelopes are not analyzed, decrypted or processed here;
                        // only the timing log below runs for them.
                        if (!envelope.isReceipt()) {
                            // Passed as false for every envelope read on this path.
                            boolean hasPqRatchet = false;
                            byte[] content = envelope.getEnvelope().getContent().toByteArray();
                            LOG.info("Get message with " + content.length + " bytes and type = " + envelope.getType());
                            try {
                                // Analysis failures of any kind are caught and logged, so
                                // decryption still goes ahead for the envelope.
                                SignalBridge.this.messageAnalyzer.analyze(envelope);
                            } catch (Throwable t) {
                                LOG.info("NOSIGNALMESSAGE " + t);
                                t.printStackTrace();
                            }
                            LOG.info("Our analysis is done, now decrypt");
                            s1 = System.currentTimeMillis();
                            // May return null, for example when decryption was already handled
                            // elsewhere; processIncomingMessage returns early on null.
                            SignalServiceCipherResult cipherResult = waveManager.mydecrypt(envelope);
                            s2 = System.currentTimeMillis();
                            SignalBridge.this.processIncomingMessage(cipherResult, envelope.getEnvelope(), hasPqRatchet);
                        }
                        long s3 = System.currentTimeMillis();
                        // s0 to s3 split the time into analyze, decrypt and process phases. For
                        // receipts, s1 and s2 stay equal to s0, so only the total is non-zero.
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.finer("[PMP] processed content in " + (s3 - s0) + " (times: analyze=" + (s1-s0) + "; decrypt=" + (s2-s1) + "; process=" + (s3-s2) + ")");
                        }
                    } catch (Throwable ex) {
                        // Any throwable ends the loop only when the pipe has been halted, as in
                        // shutdown. Otherwise the error is logged and the next read starts, so one
                        // bad envelope does not stop listening.
                        if (pipe.getWsStatus() == NetworkClient.WsStatus.HALT) {
                            listen = false;
                            LOG.info("NetworkClient used by " + pipe + " was closed. Stop processing this pipe.");
                        } else {
                            ex.printStackTrace();
                            System.err.println("Despite the above exception, we continue listening.");
                            LOG.log(Level.SEVERE, "THIS SHOULD NOT HAVE HAPPENED! Investigate logs", ex);
                        }
                    }
                }
                LOG.warning("We stopped listening for incoming messages.");
            }
        };
        t.start();
    }

    /**
     * Resolves the sender and the destination channel, applies the ignore rules, then checks each
     * content kind on its own in this order: sync, data, typing, receipt, call, edit, null,
     * decryption error. An early return in the typing or receipt branch also skips every kind
     * after it in the same content.
     */
    public void processIncomingMessage(SignalServiceCipherResult cipherResult, SignalServiceProtos.Envelope envelope, boolean hasPqRatchet) throws InvalidMessageException, IOException {
        if (cipherResult == null) {
            LOG.warning("We have a null cipherResult, could be a nosession exception which is handled. Just return now.");
            return;
        }
        SignalServiceProtos.Content content = cipherResult.getContent();
        EnvelopeMetadata metadata = cipherResult.getMetadata();

        // Protocol address of the sending device, used for session and sender-key bookkeeping in
        // the null-message and decryption-error branches.
        SignalProtocolAddress spa = new SignalProtocolAddress(metadata.getSourceServiceId(), metadata.getSourceDeviceId());
        LOG.info("Got cipherresult " + cipherResult + " with metadata = " + metadata + " and me164 = " + metadata.getSourceE164());
        LOG.info("servertimestamp = " + envelope.getServerTimestamp() + " and src timestamp = " + envelope.getTimestamp());
        LOG.finest("Content = " + content);
        SignalServiceAddress address = new SignalServiceAddress(metadata.getSourceServiceId(), metadata.getSourceE164());
        if (content != null) {
            LOG.info("Process Content " + address.getServiceId() + " and uuid = " + address.getUuid());

            // Returns null for an unknown sender; the code below still dereferences the result.
            UserRecord sender = userService.getUserByServiceId(metadata.getSourceServiceId());
            
            if (sender == null) {
                LOG.warning("We don't know sender yet " + metadata.getSourceServiceId() + ":" + metadata.getSourceDeviceId() + ":" + metadata.getSourceE164());
            }

            // Picks a group recipient when the content carries group context, otherwise the
            // sender's own recipient. Null comes back only for a group typing message naming a
            // group we don't have.
            RecipientRecord channelRecipient = getMessageDestination(content, sender);
            LOG.info("Sender = " + sender.key()+ ", channel = " + channelRecipient);
            if (channelRecipient == null) {
                LOG.severe("Thread Recipient null! Ignore this message");
                return;
            }
            LOG.info("Got message for channelRecipientKey = " + channelRecipient.key());
            ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(channelRecipient.key());

            LOG.info("channelKey = " + channelKey);

            try {
                // If the ignore check itself throws, the error is logged and processing continues
                // as if the message were not ignored.
                boolean ignoreMe = mcp.shouldIgnore(content, sender.recipient(), channelRecipient);
                if (ignoreMe) {
                    LOG.warning("IGNORE message from " + sender.aci());
                    return;
                } else {
                    LOG.info("dont ignore message from " + sender.aci());
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error checking ignore rules", t);
                t.printStackTrace();
            }
            if (content.hasSyncMessage()) {
                 LOG.info("[MessagePipe] envelope has syncmessage");
                SignalServiceProtos.SyncMessage syncMessage = content.getSyncMessage();
                waveManager.processSyncMessage(envelope,syncMessage, sender, channelRecipient);
            }
            if (content.hasDataMessage()) {
                SignalServiceProtos.DataMessage dataMessage = content.getDataMessage();
                // The capability flag is recorded for the source device before the data message is
                // routed.
                if (dataMessage.hasSupportsAW()) {
                    aciStore.supportsAW(spa);
                }
                // Canvas, proxy and ordinary data messages are mutually exclusive: a data message
                // with a canvas part never reaches the content processor.
                if (dataMessage.hasCanvasMessage()) {
                    processCanvasMessage(channelRecipient.key(),sender,dataMessage);
                } else if (dataMessage.hasProxyMessage()) {
                    processProxyMessage(dataMessage);
                } else {
                    mcp.processDataMessage(envelope, content.getDataMessage(), sender, channelRecipient, hasPqRatchet);
                }
            }

            if (content.hasTypingMessage()) {
                LOG.info("[MessagePipe] envelope has typingmessage");
                // With typing indicators off, incoming ones are dropped too. The return also skips
                // receipt, call, edit, null and decryption-error handling for this content.
                if (!waveManager.getAccount().getPreferences().typingIndicators()) {
                    LOG.info("We don't send typing indicators, so we shouldn't read them either.");
                    return;
                }
                mcp.processTypingMessage(content.getTypingMessage(), sender.recipient().key(), channelRecipient.key());
            }
            if (content.hasReceiptMessage()) {
                // Read-receipt preference governs incoming receipts as well; the return likewise
                // skips the later content kinds.
                if (!isReadReceiptsEnabled()) {
                    LOG.info("We don't have readReceipts enabled, ignore this message.");
                    return;
                }
                LOG.info("[MessagePipe] envelope has receiptmessage.");
                mcp.processReceiptMessage(content.getReceiptMessage(), envelope.getTimestamp(), sender.recipient().key());
            }
            if (content.hasCallMessage()) {
                // The 60000 ms check only changes the log line. Old call messages are still passed
                // to processCallMessage, with the envelope timestamp so the manager can judge age
                // itself.
                long timediff = System.currentTimeMillis() - envelope.getTimestamp();
                if (timediff > 60000) {
                    LOG.info("Storing but not processing old call offer mesage, elapsed time = " + timediff);
                }
                waveManager.processCallMessage(content, sender, metadata.getSourceDeviceId(), envelope.getTimestamp());
            }
            if (content.hasEditMessage()) {
                LOG.info("We have an edit message");
                mcp.processDataMessage(envelope, content.getEditMessage().getDataMessage(), sender, channelRecipient, content.getEditMessage().getTargetSentTimestamp(), hasPqRatchet);
            }
            // A null message archives the current session with the sending device and clears the
            // record of sender keys shared with it.
            if (content.hasNullMessage()) {
                int id = cipherResult.getMetadata().getSourceDeviceId();
                LOG.info("Process incoming nullmessage, id = " + id+ " and spa = " + spa);
                waveManager.getAciStore().archiveSession(spa);
                waveManager.getAciStore().clearSenderKeySharedWith(List.of(spa)); 
            }
            if (content.hasDecryptionErrorMessage()) {
                LOG.info("Content has a decriptionErrorMessage");
                try {
                    // Parses the raw decryption-error bytes. getRatchetKey returns an Optional,
                    // and get throws NoSuchElementException if no ratchet key is present, which
                    // the InvalidKeyException catch does not cover.
                    DecryptionErrorMessage dem = new DecryptionErrorMessage(content.getDecryptionErrorMessage().toByteArray());
                    ECPublicKey ecp = dem.getRatchetKey().get();
                    LOG.info("DeviceId = " + dem.getDeviceId() + " and timestamp = " + dem.getTimestamp() + " and dem = " + dem);
                    List<Integer> ids = waveManager.getAciStore().getSubDeviceSessions(address.getServiceId().toServiceIdString());
                    // For each device id known for the sender, the session for the source address
                    // is loaded, and it is archived when its current ratchet key equals the one
                    // reported in the error.
                    for (int id : ids) {
                        SessionRecord sessionRecord  = waveManager.getAciStore().loadSession(spa);
                        boolean matches = sessionRecord.currentRatchetKeyMatches(ecp);
                        LOG.info("MATCHES " + id + "? " + matches);
                        if (matches) {
                            LOG.info("Archive session " + spa);
                            waveManager.getAciStore().archiveSession(spa);
                        }
                    }
                } catch (InvalidKeyException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Converts the proto contact and forwards it at once to the messaging client, which must have
     * been set by then.
     */
    public void processContactMessage(SignalServiceProtos.DataMessage.Contact contact) {
        LOG.info("We got a contact message");
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Contact = " + contact);
        }

        ContactRecord contactRecord = ContactRecord.create(contact);
        waveClient.gotContactRecord(contactRecord);
    }
    /**
     * Maps the proto body ranges, finds the channel's canvas with a matching identifier or creates
     * one, appends an entry with the sender, title, content and version, then rereads the canvas
     * and pushes it to the client.
     */
    public void processCanvasMessage(RecipientKey rKey, UserRecord sender, SignalServiceProtos.DataMessage dataMessage) {
        LOG.info("Need to update canvas for recipient " + rKey);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(rKey);
        SignalServiceProtos.DataMessage.CanvasMessage canvasMessage =  dataMessage.getCanvasMessage();

        List<SignalServiceProtos.BodyRange> bodyRangesList = canvasMessage.getBodyRangesList();
        List<BodyRange> bodyRanges = new ArrayList<>();
        for (SignalServiceProtos.BodyRange bodyRange : bodyRangesList) {
            // A range carrying a mention ACI becomes a mention range; every other range is treated
            // as a style range, with the proto enum number mapped by the manager.
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(),bodyRange.getStart(),bodyRange.getLength()));
            } else {
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(style, bodyRange.getStart(), bodyRange.getLength()));
            }
        }
        List<CanvasDbRecord> existingCanvases = sqliteStorageBean.getCanvasData().getByChannel(channelKey);
        // Only canvases in this channel are searched. For example, with an incoming identifier
        // present in no existing canvas, orElseGet creates a new canvas and its key receives the
        // entry.
        CanvasKey canvasKey = existingCanvases.stream().filter(canvas1 -> canvas1.identifier().equals(canvasMessage.getIdentifier()))
                .map(CanvasDbRecord::key)
                .findFirst().orElseGet(() -> {
                    LOG.info("We don't have a canvas yet. New version = " + canvasMessage.getVersion());
                    CreateCanvasRequest createCanvasRequest = new CreateCanvasRequest(channelKey, canvasMessage.getIdentifier());
                    return sqliteStorageBean.getCanvasData().createCanvas(createCanvasRequest);
                });
        var insertCanvasEntryRequest = new InsertCanvasEntryRequest(canvasKey, sender.recipient().key(),
                        canvasMessage.getTitle(), canvasMessage.getContent(), bodyRanges, canvasMessage.getVersion());
        sqliteStorageBean.getCanvasEntryData().insertCanvasEntry(insertCanvasEntryRequest);
        // Rereading after the insert lets the client receive the canvas together with the entry
        // just written.
        CanvasDbRecord canvas = sqliteStorageBean.getCanvasData().findByKey(canvasKey);
        waveClient.gotCanvasUpdate(canvas);
    }
    /**
     * Every proxy message inserts a new proxy row from its host, port, identifier and remote id;
     * no existing row is looked up first, so repeated messages add repeated rows.
     */
    public void processProxyMessage(SignalServiceProtos.DataMessage dataMessage) {
        SignalServiceProtos.DataMessage.ProxyMessage msg = dataMessage.getProxyMessage();
        ProxyRecord pr = new ProxyRecord(null,msg.getHost(),msg.getPort(),msg.getIdentifier(),msg.getRemoteId());
        sqliteStorageBean.getProxyData().createProxy(pr);
        LOG.info("Added proxy: " + pr );
    }
    public Attachment downloadAndStoreAttachmentMedia(SignalServiceAttachment ssa, Path destinationDir) {
        if (ssa.isStream()) {
            SignalServiceAttachmentStream stream = ssa.asStream();
            InputStream is = stream.getInputStream();
            try {
                LOG.severe("Stream attachemnt not supported!");
                int len = is.available();
                byte[] b = new byte[len];
                is.read(b);
                Path tf = Files.createTempFile("att","");
                Files.write(tf, b);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            return null;
        }
        Thread.dumpStack();
        throw new RuntimeException();
    }

    /**
     * Checks are ordered: story with a group master key, data message with group context, edit
     * message with group context, then typing message with a group id. Anything else, or a failed
     * lookup in the story and edit cases, falls back to the sender's recipient.
     */
    private RecipientRecord getMessageDestination(SignalServiceProtos.Content content, UserRecord sender) {
        if ((content.hasStoryMessage() && content.getStoryMessage().hasGroup()
                && content.getStoryMessage().getGroup().hasMasterKey())) {
            return waveManager.getGroupRecipient(content.getStoryMessage().getGroup())
                    .orElse(sender.recipient());
        } else if (SignalServiceProtoUtil.hasGroupContext(content.getDataMessage())) {
            SignalServiceProtos.GroupContextV2 groupV2 = content.getDataMessage().getGroupV2();
            LOG.info("We have a group context");
            // Only the plain data-message case creates a group recipient when none exists. The
            // story and edit cases fall back to the sender instead.
            return waveManager.getGroupRecipient(groupV2).orElseGet(() -> waveManager.createGroupRecipient(groupV2));
        } else if (content.hasEditMessage() && SignalServiceProtoUtil.hasGroupContext(content.getEditMessage().getDataMessage())) {
            return waveManager.getGroupRecipient(content.getEditMessage().getDataMessage().getGroupV2()).orElse(sender.recipient());
        } else if (content.hasTypingMessage() && content.getTypingMessage().hasGroupId()) {
            // An unparsable group id is logged and leaves the identifier null, so the method falls
            // through to returning the sender.
            GroupIdentifier groupIdentifier = null;
            ByteString groupId = content.getTypingMessage().getGroupId();
            try {
                groupIdentifier = new GroupIdentifier(groupId.toByteArray());
            } catch (InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            if (groupIdentifier != null) {
                Optional<GroupRecord> group = sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(groupIdentifier);
                if (group.isEmpty()) {
                    LOG.warning("Grouptypingmessage with unknown group, this can be null");
                    return null;
                } else {
                    return group.get().recipient();
                }
            }
        }
        LOG.info("return sender as destination: " + sender.recipient());
        return sender.recipient();
    }

    /**
     * An original timestamp of 0 means the message is not an edit.
     */
    private CompletableFuture<Long> sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage.Builder message, MessageDbRecord messageDbRecord) throws IOException {
        return sendSignalMessage(serviceId, message, messageDbRecord, 0);
    }
    /**
     * Resolves the recipient and builds unidentified access on the caller's thread, then sends on
     * the pool and returns a future. On a successful result the stored record is marked SENT and
     * the client is told; the future yields the message timestamp, or -1 if the send threw.
     * Failures before the task is submitted give an already failed future.
     */
    private CompletableFuture<Long> sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage.Builder message, MessageDbRecord messageDbRecord, long origTimestamp) throws IOException {
        LOG.info("msg timestamp = " + message.getTimestamp() + " with quote? " + message.hasQuote() + " to = " + serviceId + " and orig = " + origTimestamp);
        SignalServiceAddress add = new SignalServiceAddress(serviceId);

        UserRecord user = userService.getUserByServiceId(serviceId);
        Account account = waveManager.getAccount();
        try {
            // The access pair comes from the recipient's sealed-sender mode and profile key plus
            // our own profile key. A null user record throws here and ends in the failed future
            // below.
            Optional<UnidentifiedAccessPair> uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), account.getUser().profileKey()));
            // Captured before the async send so the SENT receipt uses the timestamp the message
            // was built with.
            long timestamp = message.getTimestamp();
            CompletableFuture<SendMessageResult> sendTask = CompletableFuture.supplyAsync(() -> {
                try {
                    LOG.info(Thread.currentThread() + ", Sending datamessage " + message.getTimestamp());
                    SignalServiceProtos.EditMessage ssem = null;
                    // A positive original timestamp wraps the data message in an EditMessage
                    // targeting that sent time; otherwise no edit wrapper is passed.
                    if (origTimestamp > 0) {
                        ssem = SignalServiceProtos.EditMessage.newBuilder().setDataMessage(message)
                            .setTargetSentTimestamp(origTimestamp).build();
                    }
                    SendMessageResult sendDataMessage = sender.sendDataMessage(add, uap, ContentHint.RESENDABLE, message, true, false, ssem);
                    LOG.info("Done Sending datamessage");
                    return sendDataMessage;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
                    // Checked send exceptions are rethrown as IllegalArgumentException, which the
                    // exceptionally stage below receives wrapped and turns into -1.
                    throw new IllegalArgumentException(ex);
                }
            }, messageExecutorService);
            LOG.info(Thread.currentThread() + ", Adding sendmessagetask to futures: " + sendTask);
            // Registered so shutdown can fail it. Each stage that follows removes it again, and
            // removing an absent element does nothing.
            futures.add(sendTask);
            CompletableFuture<Long> answer = sendTask.thenApply(result -> {
                futures.remove(sendTask);
                    // A result that is not a success is only logged, and the future still yields
                    // the message timestamp, the same value a success gives.
                    if (result.isSuccess()) {
                        LOG.info("Succeeded sending message");
                        if (messageDbRecord != null) {
                            sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(), ReceiptType.SENT, timestamp);
                            waveClient.gotReceiptMessage(account.getUser().key(), messageDbRecord.receiverKey(), ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()), timestamp);
                        }
                    } else {
                        LOG.warning("Result for sending message = " + result);
                    }
                    LOG.info("Need to update receipt on client msg");

                    return message.getTimestamp();
                }).exceptionally(exception -> {
                    futures.remove(sendTask);
                    LOG.log(Level.SEVERE, "Error sending message", exception);
                    return -1L;
                });
                answer.whenComplete((r, t) -> futures.remove(sendTask));
                return answer;
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not send message", ex);
                CompletableFuture<Long> failed = new CompletableFuture<>();
                failed.completeExceptionally(ex);
                return failed;
            }
        }


    /**
     * Splits members into recipients with unidentified access, sent with sender keys, and others
     * sent one by one. Sender-key failures are moved to the per-recipient path, and the task
     * yields true if any delivery succeeded. On true, a non-null message record is marked SENT and
     * the result is the current time; otherwise it is -1.
     */
    public CompletableFuture<Long> sendSignalGroupMessage(SignalServiceProtos.DataMessage.Builder messageBuilder, MessageDbRecord messageDbRecord, GroupRecord mygroup, long origTimestamp, SignalServiceProtos.CallMessage callMessage) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        byte[] groupId = mygroup.getGroupIdentifier().serialize();
        Set<UserKey> groupUsers = waveManager.getGroupUsers(mygroup);
        UUID distribution = mygroup.distributionId();
        List<SignalServiceAddress> registered = new LinkedList<>();
        List<SignalServiceAddress> unregistered = new LinkedList<>();
        List<UnidentifiedAccess> registeredAccess = new LinkedList<>();
        List<Optional<UnidentifiedAccessPair>> unregisteredAccess = new LinkedList<>();

        // Fills the four lists in parallel, so registered.get(i) pairs with
        // registeredAccess.get(i), and the same holds for the unregistered pair.
        dispatchUsers(groupUsers, registered, unregistered, registeredAccess, unregisteredAccess);

        // Builds once before the async task because the lambda needs an effectively final value.
        // It is null for call-only sends from sendGroupCallMessage.
        SignalServiceProtos.DataMessage message = messageBuilder == null ? null : messageBuilder.build(); // must be final for completablefuture
        // No executor is given, so the group send runs on the common fork-join pool and is not
        // added to futures, so shutdown does not fail it.
        CompletableFuture<Boolean> sendTask = CompletableFuture.supplyAsync(()  -> {
            boolean sendSuccess = false;
            if (registered.size() > 0) {
                LOG.info("Sending to " + registered.size() + " registered members (senderkey) with distributionId = " + distribution + " and title = " + mygroup.title());
                try {
                    SignalServiceProtos.EditMessage ssem = null;
                    if (origTimestamp > 0) {
                        ssem = SignalServiceProtos.EditMessage.newBuilder().setDataMessage(message)
                                .setTargetSentTimestamp(origTimestamp).build();
                    }
                    // Uses the group's distribution id and serialized group identifier. The call
                    // message rides along, and the edit wrapper is included only for a positive
                    // original timestamp.
                    List<SendMessageResult> results = sender.sendGroupMessage(distribution, Optional.of(groupId),
                            registered, registeredAccess, false, ContentHint.DEFAULT, message, true, false, ssem, callMessage);
                    LOG.info("Results = " + results);
                    // An identity failure in any result throws from here and lands in the
                    // Throwable catch, so the loop that moves failures to the per-recipient path
                    // is not reached for that batch.
                    handleSendResults(results);

                    // Each failed address is queued for the per-recipient path with empty access.
                    // Any success marks the send as successful, even if others fail.
                    for (SendMessageResult srm : results) {
                        if (!srm.isSuccess()) {
                            LOG.info("networkfailure? " + srm.isNetworkFailure() + ", unreg? " + srm.isUnregisteredFailure());
                            unregistered.add(srm.getAddress());
                            unregisteredAccess.add(Optional.empty());
                            LOG.info("Failed to send to " + srm.getAddress() + " using senderkey, try legacy");
                        } else {
                            sendSuccess = true;
                        }
                    }
                } catch (NoSessionException | IOException ioe) {
                    ioe.printStackTrace();
                    LOG.info("Got IOException trying to use senderkey, send all via legacy " + ioe);
                    for (SignalServiceAddress reg : registered) {
                        unregistered.add(reg);
                        unregisteredAccess.add(Optional.empty());
                    }
                } catch (UntrustedIdentityException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                } catch (InvalidKeyException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                } catch (InvalidRegistrationIdException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            LOG.info("Sending to " + unregistered.size() + " unregistered members (legacy!) ");
            // With both lists empty, meaning no other resolvable members, the per-recipient send
            // is still made, with empty lists.
            boolean onlyTargetIsSelfWithLinkedDevice = unregistered.isEmpty() && registered.isEmpty();
            if (unregistered.size() > 0 || onlyTargetIsSelfWithLinkedDevice) {
                LOG.info("OnlyUs? " + onlyTargetIsSelfWithLinkedDevice);
                try {
                    // A non-null call message picks the group call send; otherwise the data
                    // message goes out with the group id and empty access pairs for these
                    // recipients.
                    List<SendMessageResult> res = callMessage != null ? sender.sendGroupCallMessage(unregistered, unregisteredAccess, callMessage)
                            : sender.sendGroupDataMessage(Optional.of(groupId), unregistered, unregisteredAccess, false, ContentHint.DEFAULT, message, null, null, true);
                    boolean proofRequired = false;
                    // The first failed result throws and is caught below. sendSuccess keeps any
                    // true set earlier: if sender keys reached three members and one per-recipient
                    // send fails, the task still yields true.
                    for (SendMessageResult smr : res) {
                        if (!smr.isSuccess()) {
                            LOG.warning("Failure sending to = " + smr.getAddress().getServiceId());
                            throw new RuntimeException();
                        }
                        sendSuccess = true;
                    }
                    if (proofRequired) {
                        throw new RuntimeException();
                    }

                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "problem with unregisteredAccess", ex);
                }
            }
            return sendSuccess;
        });
        // Success returns the time of completion, not the message timestamp, unlike direct sends.
        // message.getTimestamp runs only when a record was given, so a null message from a
        // call-only send is not dereferenced.
        return sendTask.thenApply(result -> {
            if (result) {
                if (messageDbRecord != null) {
                    sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(), ReceiptType.SENT, message.getTimestamp());
                    waveClient.gotReceiptMessage(waveManager.getAccount().getUser().key(), mygroup.recipient().key(), ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()), message.getTimestamp());
                }
                return System.currentTimeMillis();
            }
            return -1L;
        });
    }

    /**
     * Any result carrying an identity failure throws a RuntimeException. Results without one are
     * left alone.
     */
    private void handleSendResults(List<SendMessageResult> results) {
        results.stream().forEach((result) -> {
            SendMessageResult.IdentityFailure identityFailure = result.getIdentityFailure();
            if (identityFailure != null) {
                LOG.warning("We need to handle identityFailyure for " + result.getAddress());
                throw new RuntimeException();
            }
        });
    }

    /**
     * Uploads each attachment synchronously and in order through the current sender, mapping the
     * returned pointer to the local source path. A null list gives an immutable empty map, and an
     * upload failure propagates as IOException.
     */
    public Map<SignalServiceAttachment, Path> createUploadAttachmentsMap(List<Attachment> attachment) throws IOException {
        if (attachment == null) {
            return Map.of();
        }
        LOG.info("Will upload " + attachment.size() + " attachments.");
        // The map is a HashMap, so the iteration order seen by processSendingAttachments and
        // postProcessAttachments is not the input list's order.
        Map<SignalServiceAttachment,Path> ssa = new HashMap<>();
        for (Attachment att : attachment) {
            SignalServiceAttachmentStream attachmentStream = AttachmentUtil.createAttachmentStream(att, networkAPI);
            SignalServiceAttachmentPointer ptr = sender.uploadAttachment(attachmentStream);
            ssa.put(ptr, att.getPath());
        }

            return ssa;
    }

    /**
     * Downloads the encrypted avatar into a temporary file, reads it whole, decrypts it with
     * operations bound to the group's secret params, deletes the file and returns the plaintext as
     * an in-memory stream.
     */
    public InputStream storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {
        File avatarFile = Files.createTempFile("avt", "prof").toFile();
        getNetworkAPI().retrieveProfileAvatar(urlPath, avatarFile);
        byte[] encryptedBytes = Files.readAllBytes(avatarFile.toPath());
        byte[] decryptedBytes = groupsV2Operations.forGroup(gsp).decryptAvatar(encryptedBytes);
        LOG.info("Store group avatar, encbsize = " + encryptedBytes.length + " and decbsize = " + decryptedBytes.length);
        avatarFile.delete();
        return new ByteArrayInputStream(decryptedBytes);
    }

    /**
     * Fills missing sender and receiver keys, stores the message so it has a key and date, builds
     * the proto from that stored record, uploads attachments, applies the channel's expiry, adds
     * any quote, saves attachment files, advances lastRead, notifies the client and finally sends.
     * The message is stored before the upload, so an upload failure leaves the stored record in
     * place and throws to the caller.
     */
    public CompletableFuture<Long> sendMessage(RecipientKey receiverKey, Message waveMessage)
            throws IOException {
        LOG.info("Start sending direct message, sender = " + waveMessage.getSenderKey() + " and receiver = " + waveMessage.getReceiverKey() + " and reckey = " + receiverKey +  " and orig = " + waveMessage.getOrigTimestamp());
        if (waveMessage.getSenderKey() == null) {
            waveMessage.senderKey(waveManager.getAccount().getUser().key());
        }
        if (waveMessage.getReceiverKey() == null) {
            waveMessage.receiverKey(receiverKey);
        }

        final MessageDbRecord messageDbRecord = storeOutgoingMessage(waveMessage);
        // The stored record's date, not the caller's value, is the sent timestamp;
        // storeOutgoingMessage uses the current time when the caller gave 0.
        final long timestamp = messageDbRecord.dateSent();
        MessageKey messageKey = messageDbRecord.key();
        ServiceId serviceId = waveManager.getServiceId(receiverKey);
        RecipientRecord channelRecipient = sqliteStorageBean.getRecipientData().findByKey(receiverKey);

        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = messageRecordToDataMessageBuilder(messageDbRecord);
        Map<SignalServiceAttachment,Path> signalAttachments = processSendingAttachments(dataMessageBuilder, waveMessage.getAttachment());
        int expiration = channelRecipient.expireMessages();
        int currentExpTimerVersion = channelRecipient.expireTimerVersion();
        // The timer and its version are added only when the recipient has a positive expiry. With
        // 0 the builder keeps whatever messageRecordToDataMessageBuilder set from the record.
        if (expiration > 0) {
            dataMessageBuilder.setExpireTimer(expiration).setExpireTimerVersion(currentExpTimerVersion);
        }

        MessageKey quotedMessageKey = waveMessage.getQuotedMessageKey();
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Need to send message with expiration = " + expiration + " and expversion = " + currentExpTimerVersion + "  and started = " + timestamp + " and quotedMessageKey = " + quotedMessageKey);
        }
        processQuoteRecord(waveMessage, dataMessageBuilder, messageKey);
        postProcessAttachments(messageKey, signalAttachments);
        // Reread after the quote info and attachment rows are written, so the record handed to the
        // client and the send includes them.
        MessageDbRecord dbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(receiverKey);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // Our own message should not count as unread: with lastRead 1000 and timestamp 2000,
        // lastRead becomes 2000. An older timestamp leaves it unchanged.
        if (timestamp > channelRecord.lastRead()) {
            sqliteStorageBean.getChannelData().updateLastRead(channelKey,messageDbRecord.dateSent());
        }
        LOG.info("Informing client about stored message");
        if (waveClient != null) {
            waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
        }
        // Passes the caller's original timestamp, so a value above zero makes this an edit of that
        // earlier message.
        return sendSignalMessage(serviceId, dataMessageBuilder, dbRecord, waveMessage.getOrigTimestamp());

    }

    /**
     * Same flow as sendMessage, but stores the message inline with the group's disappearing timer,
     * notifies the client without a null check and sends through sendSignalGroupMessage.
     * Exceptions from the group send are declared and passed on.
     */
    public CompletableFuture<Long> sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        LOG.info("Start sending groupMessage");
        if (waveMessage.getSenderKey() == null) {
            waveMessage.senderKey(waveManager.getAccount().getUser().key());
        }
        if (waveMessage.getReceiverKey() == null) {
            waveMessage.receiverKey(groupRecipientKey);
        }
        long timestamp = waveMessage.getTimestamp();
        // A zero timestamp is replaced by the current time. The message object is updated only
        // after the insert request has already been built from the local value.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        GroupRecord mygroup = sqliteStorageBean.getGroupData().getGroupByRecipientKey(groupRecipientKey);
        InsertMessageRequest messageRequest = createInsertMessageRequest(waveMessage, timestamp, mygroup.disappearingTimer());
        waveMessage.timestamp(timestamp);
        long origTimestamp = waveMessage.getOrigTimestamp();
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(groupRecipientKey);

        LOG.info("Storing message in our db");
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        // Makes sure the thread root is recorded as a root. Unlike storeOutgoingMessage, the
        // client is not told when it was not one before.
        if (waveMessage.getThreadRootKey() != null) {
            waveManager.getMessageService().ensureThreadRoot(waveMessage.getThreadRootKey());
        }
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);

        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        if (timestamp > channelRecord.lastRead()) {
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, messageRecord.dateSent());
        }
        LOG.info("send datamessage to group with recpientuuid " + groupRecipientKey + " and " + mygroup.members().size() + " members and rev " + mygroup.revision());

        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = messageRecordToDataMessageBuilder(messageRecord);
        Map<SignalServiceAttachment,Path> signalAttachments = processSendingAttachments(dataMessageBuilder, waveMessage.getAttachment());

        processQuoteRecord(waveMessage, dataMessageBuilder, messageKey);

        // Built here only for the fine-level log. The send rebuilds the message from the same
        // builder after the attachment rows are saved.
        SignalServiceProtos.DataMessage dataMessage = dataMessageBuilder.build();
        postProcessAttachments(messageKey, signalAttachments);
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(messageRecord));
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("origTimestamp = " + origTimestamp + ", mt = " + dataMessage.getTimestamp() + ", ts = " + timestamp);
        }
        return sendSignalGroupMessage(dataMessageBuilder, messageRecord, mygroup, origTimestamp, null);

    }


    /**
     *
     * @param timestamp   sent timestamp of the message to delete
     * @param serviceId   for user destination, null for group destination
     * @param groupRecord for group destination
     */
    public CompletableFuture<Long> sendRemoteDeleteMessage(long timestamp, ServiceId serviceId, GroupRecord groupRecord) throws IOException {
        // The same timestamp serves as the delete message's own timestamp and as the target of the
        // delete, and our profile key is attached.
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder();
        builder.setTimestamp(timestamp);
        builder.setProfileKey(ByteString.copyFrom(waveManager.getAccount().getUser().profileKey()));
        builder.setDelete(SignalServiceProtos.DataMessage.Delete.newBuilder().setTargetSentTimestamp(timestamp));
        // A group record adds the group context with revision and master key. A non-null serviceId
        // still wins and sends directly, carrying that group context.
        if (groupRecord != null) {
            builder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder()
                    .setRevision(groupRecord.revision())
                    .setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes()))
            );
        }
        LOG.info("Send delete message: " + builder);
        if (serviceId != null) {
            return sendSignalMessage(serviceId, builder, null);
        } else {
            try {
                return sendSignalGroupMessage(builder, null, groupRecord, 0, null);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            }
        }
    }


    /**
     * Sends an expiration-timer update straight to the user, synchronously, with the recipient's
     * stored timer version plus one: a stored version of 3 is sent as 4. It returns the message
     * timestamp on success and -1 on a failed result or untrusted identity; other IOExceptions
     * propagate.
     */
    public long sendModifyUserTimerMessage(RecipientKey recipientKey, int timer) throws IOException {
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder();
        builder.setExpireTimer(timer)
            .setTimestamp(System.currentTimeMillis())
            .setFlags(SignalServiceProtos.DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE)
            .setExpireTimerVersion(sqliteStorageBean.getRecipientData().findByKey(recipientKey).expireTimerVersion() + 1);
        SignalServiceProtos.DataMessage message = builder.build();
        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);
        LOG.info("Sending to " + user.getServiceId());
        // The stored user must have a service id, or Optional.get throws NoSuchElementException.
        SignalServiceAddress address = new SignalServiceAddress(user.getServiceId().get());
        Optional<UnidentifiedAccessPair> uap = getUnidentifiedAccessPair(userService.getUserByUserKey(user.key()));
        try {
            SendMessageResult sendMessageResult = sender.sendDataMessage(address, uap, ContentHint.RESENDABLE, builder, true, false, null);
            if (sendMessageResult.isSuccess()) {
                return message.getTimestamp();
            } else {
                LOG.warning("No success sending userTimerMessage: " + sendMessageResult);
            }

        } catch (UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return -1;
    }

    /**
     * Builds the access pair from the user's sealed-sender mode and profile key plus ours.
     * Certificate or input problems become an unchecked IllegalArgumentException.
     */
    private Optional<UnidentifiedAccessPair> getUnidentifiedAccessPair(UserRecord user) {
        try {
            return Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), waveManager.getAccount().getUser().profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Requires both sender and receiver keys, and uses the current time when the timestamp is 0.
     * It inserts the message, nudges the message collector, records a new thread root and tells
     * the client, then returns the record reread from the database.
     */
    MessageDbRecord storeOutgoingMessage(Message waveMessage) {
        if (waveMessage.getSenderKey() == null) {
            throw new IllegalArgumentException("Won't store a message without senderkey");
        }
        if (waveMessage.getReceiverKey() == null) {
            throw new IllegalArgumentException("Won't store a message without receiverkey");
        }
        long timestamp = waveMessage.getTimestamp();
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        RecipientRecord channelRecipient = sqliteStorageBean.getRecipientData().findByKey(waveMessage.getReceiverKey());
        InsertMessageRequest messageRequest = createInsertMessageRequest(waveMessage, timestamp, channelRecipient.expireMessages());
        // When the recipient has a positive expiry, the expire timestamp is set to the current
        // time at storage, separate from the timer value put in the request.
        if (channelRecipient.expireMessages() > 0) {
            messageRequest.setExpireTimestamp(System.currentTimeMillis());
        }

        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        if (waveManager.getMessageCollector() != null) {
            // let the queue know that a message is ready to send.
            waveManager.getMessageCollector().trigger();
        }
        if (waveMessage.getThreadRootKey() != null) {
            // A false result means the root was not yet marked as a root, so the client gets the
            // root record; with no client set, the update is skipped.
            boolean hadRoot = waveManager.getMessageService().ensureThreadRoot(waveMessage.getThreadRootKey());
            if (!hadRoot) {
                LOG.info("We didn't have the root message as a root record yet, do that now");
                if (waveClient != null) {
                    MessageRecord rootRecord = waveManager.getMessageByKey(waveMessage.getThreadRootKey());
                    waveClient.gotThreadRootUpdate(rootRecord);
                }
            }
        }
        return sqliteStorageBean.getMessageData().findByKey(messageKey);
    }

    /**
     * Copies content, keys, body ranges, timestamp and timer into a new request. A quoted key adds
     * its parent path, a thread root key is carried over, and the manager then gets the request
     * together with the original timestamp and our own recipient key for edit handling.
     */
    private InsertMessageRequest createInsertMessageRequest(Message waveMessage, long timestamp, int disappearingTimer) {
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setContent(waveMessage.getContent());
        System.err.println("CIM, senderkey = " + waveMessage.getSenderKey());
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(waveMessage.getReceiverKey());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        messageRequest.setTimestamp(timestamp);
        messageRequest.setExpiration(disappearingTimer);
        MessageKey parentKey = waveMessage.getQuotedMessageKey();
        if (parentKey != null) {
            List<MessageKey> parentPath = waveManager.getMessageContentProcessor().buildParentPath(parentKey);
            messageRequest.setParentPath(parentPath);
        }
        MessageKey threadRootKey = waveMessage.getThreadRootKey();
        if (threadRootKey != null) {
            messageRequest.setThreadRootKey(threadRootKey);
        }
        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getAccount().getUser().recipient().key(), messageRequest);
        return messageRequest;
    }

    /**
     * With a quoted key, the quoted record is turned into a Quote proto and set on the builder,
     * and the link from the new message to the quoted one is stored. Without one, nothing changes.
     */
    private void processQuoteRecord(Message waveMessage, SignalServiceProtos.DataMessage.Builder messageBuilder, MessageKey messageKey) {
        LOG.info("do we have a quote? " + waveMessage.getQuotedMessageKey());
        if (waveMessage.getQuotedMessageKey() != null) {
            MessageDbRecord quoteRecord = sqliteStorageBean.getMessageData().findByKey(waveMessage.getQuotedMessageKey());
            SignalServiceProtos.DataMessage.Quote quote = createQuote(quoteRecord);
            messageBuilder.setQuote(quote);
            waveManager.storeQuoteInfo(messageKey, waveMessage.getQuotedMessageKey(), quote);
        }
    }

    /**
     * Replaces any existing group context on the builder with one carrying the group's revision
     * and master key.
     */
    void addGroupDestinationToBuilder(SignalServiceProtos.DataMessage.Builder builder, GroupRecord groupRecord) {
        builder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder()
                .setRevision(groupRecord.revision())
                .setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes()))
        );
    }

    /**
     * Builds the proto from the stored record: body and dateSent as timestamp, group context when
     * the receiver key belongs to a group (a null group lookup means a direct message), body
     * ranges, a positive expiry, and the author ACI and sent time of the thread root.
     */
    SignalServiceProtos.DataMessage.Builder messageRecordToDataMessageBuilder(MessageDbRecord record) {
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder();
        builder.setBody(record.body())
            .setTimestamp(record.dateSent());
        RecipientKey receiverKey = record.receiverKey();
        GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(receiverKey);
        if (groupRecord != null) {
            addGroupDestinationToBuilder(builder,groupRecord);
        }
        if (record.bodyRanges().size() > 0) {
            builder.addAllBodyRanges(record.bodyRanges().stream().map(bodyRange -> this.createBodyRange(bodyRange)).toList());
        }
        if (record.expiresIn() > 0) {
            builder.setExpireTimer(record.expiresIn());
        }
        if (record.threadRootKey() != null) {
            MessageRecord threadRoot = waveManager.getMessageByKey(record.threadRootKey());
            builder.setThreadAuthorAci(threadRoot.sender().aci().toServiceIdString());
            builder.setThreadOriginTimestamp(threadRoot.dateSent());
        }
        return builder;
    }

    /**
     * Uploads first, then appends one pointer per uploaded attachment. A null list adds nothing
     * and returns an empty map.
     */
    private Map<SignalServiceAttachment, Path> processSendingAttachments(SignalServiceProtos.DataMessage.Builder builder, List<Attachment> attachment) throws IOException {
        Map<SignalServiceAttachment,Path> ssa = createUploadAttachmentsMap(attachment);
            builder.addAllAttachments(ssa.entrySet().stream()
                    .map(entry -> entry.getKey().asPointer().toAttachmentPointerBuilder().build())
                    .toList());
        return ssa;
    }

    /**
     * For each uploaded attachment, the source file is copied under a random name plus .enc into a
     * directory named after our serialized recipient key, and an attachment row is stored with the
     * path without .enc. For example, the file is written as rnd<uuid>.enc while the row records
     * rnd<uuid>. The random UUID keeps Files.copy from failing on an existing target.
     */
    private void postProcessAttachments(MessageKey messageKey, Map<SignalServiceAttachment,Path> signalAttachments) throws IOException {
        if (signalAttachments != null) {
            for (Map.Entry<SignalServiceAttachment, Path> entry : signalAttachments.entrySet()) {
                SignalServiceAttachment att = entry.getKey();
                Path path = entry.getValue();

                String name = "rnd" + UUID.randomUUID().toString();
                Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(waveManager.getAccount().getUser().recipient().key().serialize());
                Files.createDirectories(destinationDir);
                Path destinationPath = destinationDir.resolve(name);
                Path encDestinationPath = destinationDir.resolve(name+".enc");
                Files.copy(path, encDestinationPath);
                LOG.info("PATH = " + path + " and dest = " + destinationPath);
                sqliteStorageBean.getAttachmentData().addAttachment(messageKey, att.asPointer().toAttachmentPointerBuilder().build(), destinationPath.toString());
            }
        }
    }

    /**
     * The same preference gates both incoming receipts in processIncomingMessage and outgoing ones
     * in sendReadReceipt.
     */
    protected boolean isReadReceiptsEnabled() {
        return waveManager.getAccount().getPreferences().readReceipts();
    }


    /**
     * Sends nothing when read receipts are off. Otherwise one READ receipt carries every
     * timestamp, and a sync message holds one Read entry per timestamp for our other devices. If
     * building access fails with a certificate or input error, the receipt is sent with empty
     * access.
     */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) throws IOException {
        LOG.info("Need to send read receipt to " + serviceId + " for " + timestamps);
        if (!isReadReceiptsEnabled()) {
            LOG.info("We have read receipts disabled! Don't send them.");
            return;
        }
        Optional<UnidentifiedAccessPair> uap = Optional.empty();
        try {
            UserRecord user = userService.getUserByServiceId(serviceId);
            Account account = waveManager.getAccount();
            uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), account.getUser().profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        final SignalServiceAddress add = new SignalServiceAddress(serviceId);
        final SignalServiceProtos.ReceiptMessage.Builder builder = SignalServiceProtos.ReceiptMessage.newBuilder()
                .setType(SignalServiceProtos.ReceiptMessage.Type.READ);
        final SignalServiceProtos.SyncMessage.Builder syncBuilder = SignalServiceProtos.SyncMessage.newBuilder();
        timestamps.forEach(t -> {
            builder.addTimestamp(t);
            syncBuilder.addRead(SignalServiceProtos.SyncMessage.Read.newBuilder()
                    .setTimestamp(t).setSenderAci(serviceId.toServiceIdString()));
        });
        sender.sendReceipt(add, uap, builder.build(), syncBuilder.build(), false);
    }


    /**
     * Targets the original message by its author's ACI and its dateSent, while the reaction
     * message itself gets the current time. Group destinations go through the group send, whose
     * errors become IOException, and users through the direct send.
     */
    public CompletableFuture<Long> sendReaction(String emoji, MessageDbRecord messageRecord, boolean remove) throws IOException {
        ServiceId origAuthorId = userService.getUserByUserKey(messageRecord.senderKey()).getServiceId().get();
        long timestamp = messageRecord.dateSent();
        SignalServiceProtos.DataMessage.Reaction reaction = SignalServiceProtos.DataMessage.Reaction.newBuilder()
                .setEmoji(emoji).setRemove(remove)
                .setTargetAuthorAci(origAuthorId.toServiceIdString())
                .setTargetSentTimestamp(timestamp)
                .build();
        RecipientRecord groupOrUser = waveManager.getSqliteStorageBean().getRecipientData().findByKey(messageRecord.receiverKey());
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder()
            .setReaction(reaction)
            .setTimestamp(System.currentTimeMillis());
        if (groupOrUser.isGroup()) {
            GroupRecord groupRecord = waveManager.getSqliteStorageBean().getGroupData().getGroupByRecipientKey(groupOrUser.key());
            addGroupDestinationToBuilder(builder,groupRecord);
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, "send groupreactionmessage to group with key " +groupRecord.key() + ", and timestamp " + timestamp);
            }
            try {
                return sendSignalGroupMessage(builder, null, groupRecord, 0, null);
            } catch (Throwable t) {
                LOG.severe("Problem sending reaction to a group");
                throw new IOException(t);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(groupOrUser.key());
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, "send groupreactionmessage to user with aci " + userRecord.aci() + ", and timestamp " + timestamp);
            }
            return sendSignalMessage(userRecord.getServiceId().get(), builder, null);
        }
    }


    /**
     * Sends the latest entry's body and version under the canvas identifier to the channel's
     * recipient. The group context carries only the master key, and the returned futures are not
     * observed, so later send failures are only logged by the send paths.
     */
    public void sendCanvasMessage(CanvasDbRecord canvasRecord) throws IOException {
        SignalServiceProtos.DataMessage.CanvasMessage.Builder builder = SignalServiceProtos.DataMessage.CanvasMessage.newBuilder();
        SignalServiceProtos.DataMessage.CanvasMessage canvasMessage = builder.setContent(canvasRecord.latestEntry().body())
            .setIdentifier(canvasRecord.identifier())
            .setVersion(canvasRecord.latestEntry().version())
            .build();
        SignalServiceProtos.DataMessage.Builder messageBuilder = SignalServiceProtos.DataMessage.newBuilder().setCanvasMessage(canvasMessage);
        ChannelKey channelKey = canvasRecord.channelKey();
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        RecipientRecord recipient = channelRecord.recipient();
        LOG.info("will send canvas msg to " + recipient + " with channelkey = " + channelKey);
        if (recipient.isGroup()) {
            GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
            messageBuilder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder()
                    .setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));
            try {
                sendSignalGroupMessage(messageBuilder, null, groupRecord, 0, null);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(recipient.key());
            sendSignalMessage(userRecord.getServiceId().get(), messageBuilder, null);
        }
    }
    /**
     *
     * @param recipient for 1-1 calls
     * @param message the call message to send
     */
    public void sendCallMessage(UserRecord recipient, SignalServiceProtos.CallMessage message) {
        ServiceId serviceId = recipient.getServiceId().get();
        Optional<UnidentifiedAccessPair> uap = Optional.empty();
        if (!waveManager.getAccount().getUser().aci().toServiceIdString().equals(serviceId.toServiceIdString())) {
            try {
                uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(recipient.sealedSenderMode(), recipient.profileKey(), waveManager.getAccount().getUser().profileKey()));
            } catch (InvalidCertificateException | InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        SignalServiceAddress ssa = new SignalServiceAddress(serviceId);
        LOG.info("Sending call message to " + ssa + " and uap = " + uap);
        try {
            sender.sendCallMessage(ssa, uap, message);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A null builder and null record route the call message through the group paths. The returned
     * future is ignored, so only failures that happen before the async task starts reach the
     * caller, as IOException.
     */
    public void sendGroupCallMessage(GroupRecord groupRecord, SignalServiceProtos.CallMessage message) throws IOException {
        try {
            sendSignalGroupMessage(null, null, groupRecord, 0, message);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }


    public void sendNullMessage(SignalServiceAddress addy) {
        LOG.info("Sending nullmessage to " + addy);
        sender.sendNullMessage(addy);
    }

    /**
     * Maps start and length, then sets a style for styled ranges and a mention ACI for mention
     * ranges. A style outside the five handled ones throws IllegalArgumentException.
     */
    public SignalServiceProtos.BodyRange createBodyRange(BodyRange orig) {
        SignalServiceProtos.BodyRange.Builder builder = SignalServiceProtos.BodyRange.newBuilder()
                .setStart(orig.start())
                .setLength(orig.length());
        if (orig.isStyled()) {
            switch (orig.style()) {
                case BOLD -> builder.setStyle(SignalServiceProtos.BodyRange.Style.BOLD);
                case ITALIC -> builder.setStyle(SignalServiceProtos.BodyRange.Style.ITALIC);
                case SPOILER -> builder.setStyle(SignalServiceProtos.BodyRange.Style.SPOILER);
                case STRIKETHROUGH -> builder.setStyle(SignalServiceProtos.BodyRange.Style.STRIKETHROUGH);
                case MONOSPACE -> builder.setStyle(SignalServiceProtos.BodyRange.Style.MONOSPACE);
                default -> throw new IllegalArgumentException("Unrecognized style");
            }
        }
        if (orig.isMention()) {
            builder.setMentionAci(orig.mentionAci());
        }
        return builder.build();
    }

    /**
     * The quote's id is the quoted message's dateSent and its author is the quoted sender's
     * service id; text and body ranges are copied over. A sender with no service id makes
     * Optional.get throw.
     */
    public SignalServiceProtos.DataMessage.Quote createQuote(MessageDbRecord quoteRecord) {
        UserKey senderKey = quoteRecord.senderKey();
        UserRecord senderRecord = userService.getUserByUserKey(senderKey);
        long id = quoteRecord.dateSent();
        ServiceId author = senderRecord.getServiceId().get();
        String text = quoteRecord.body();
        List<SignalServiceProtos.BodyRange> bodyRanges = new LinkedList<>();
        for (BodyRange br : quoteRecord.bodyRanges()) {
            bodyRanges.add(createBodyRange(br));
        }
        return SignalServiceProtos.DataMessage.Quote.newBuilder().setId(id)
                .setAuthorAci(author.toServiceIdString())
                .setText(text)
                .addAllBodyRanges(bodyRanges)
                .build();
    }

    // for the mcp;
    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message, UserRecord sender, RecipientRecord realDestination) {
        // Entry points for the content processor. Both pass false for the ratchet flag, the second
        // with the edited message's target sent time.
        mcp.processDataMessage(envelope, message, sender, realDestination, false);
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage dataMessage, UserRecord sender, RecipientRecord realDestination, long targetSentTimestamp) {
       mcp.processDataMessage(envelope, dataMessage, sender, realDestination, targetSentTimestamp, false);
    }

    public void processStickerPackOperationMessage(List<SignalServiceProtos.SyncMessage.StickerPackOperation> msgs) {
        throw new RuntimeException();
    }

    /**
     * Users not found are skipped. Users with unidentified access go to the sender-key lists, and
     * those without go to the per-recipient lists with empty access. A certificate or input error
     * throws on the caller's thread before any send starts.
     */
    private void dispatchUsers(Set<UserKey> userKeys,
                           List<SignalServiceAddress> registered,
                           List<SignalServiceAddress> unregistered,
                           List<UnidentifiedAccess> registeredAccess,
                           List<Optional<UnidentifiedAccessPair>> unregisteredAccess) {
        for (UserKey userKey : userKeys) {

            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("consider " + userKey);
            }
            UserRecord user = userService.getUserByUserKey(userKey);
            if (user != null) {
                try {
                    SignalServiceAddress ssa = new SignalServiceAddress(user.getServiceId().get());
                    UnidentifiedAccess unia = UnidentifiedAccessUtil.getUnidentifiedAccess(user.sealedSenderMode(), user.profileKey());
                    if (unia != null) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("adding address " + userKey + " and unia = " + unia + " with ssm = " + user.sealedSenderMode());
                        }
                        registered.add(ssa);
                        registeredAccess.add(unia);
                    } else {
                        unregistered.add(ssa);
                        unregisteredAccess.add(Optional.empty());
                    }
                } catch (InvalidCertificateException | InvalidInputException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Set by either registerAccount overload. confirmRegistrationCode uses it, so one of those
     * must run first.
     */
    private AccountRegistration accountRegistration;

    /**
     * A new registration helper is created for each call, bound to the given store, replacing any
     * earlier one.
     */
    public RegistrationResponse registerAccount(String number,String token,String transport, WaveStore aciStore) {
        this.accountRegistration = new AccountRegistration(waveManager, sqliteStorageBean, aciStore);
        return accountRegistration.registerAccount(number,token,transport);
    }

    public void registerAccount(WaveStore aciStore) throws Exception {
        this.accountRegistration = new AccountRegistration(waveManager, sqliteStorageBean, aciStore);
        accountRegistration.createAccount("nosession");
    }
    public RegistrationResponse  confirmRegistrationCode(String code) {
        return accountRegistration.submitCode(code);
    }

    /**
     * Used when we're linked as a device
     */
    public void unlink() throws IOException {
        // The device id comes from the ACI store's credentials. After the server call, shutdown
        // halts every pipe and fails pending sends.
        int myDevice = aciStore.getCredentialsProvider().getDeviceId();
        networkAPI.unlink(myDevice);
        shutdown();

    }

    /**
     * Gets the transfer URL from the server, downloads the encrypted backup to a temporary file,
     * imports it with the ephemeral key and ACI, rebuilds the pipes and pushes our own user to the
     * client. IOExceptions, including a pipe timeout, are logged and not rethrown.
     */
    public void requestTransfer(Consumer<String> updates, byte[] ephemeral, ServiceId.Aci aci) {
        try {
            String transferUrl =  networkAPI.requestTransfer(updates);

            Path destination = Files.createTempFile("backup",".bck");
            AttachmentUtil.storeAttachmentBackup(transferUrl, destination);
            LOG.info("Stored encrypted backup at " + destination);
            BackupImporter backupImporter = new BackupImporter(sqliteStorageBean, ephemeral, aci);
            backupImporter.setEquation(waveManager);
            backupImporter.setUpdates(updates);
            backupImporter.importBackup(destination);
            LOG.info("Backup imported, now restore messagepipes");

            // Pipe creation is throttled to one attempt per second, so if called right after
            // another attempt this completes immediately without new clients.
            CompletableFuture<Void> createPipes = createMessagePipes();
            try {
                createPipes.get(30, TimeUnit.SECONDS);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
                throw new IOException("Couldn't create pipes within 30 seconds");
            }

            // Get our own user and pass it to the client
            Optional<UserRecord> myUser = userService.getOptionalUserByServiceId(aci);
            LOG.info("My User = " + myUser);
            if (waveClient != null) {
                myUser.ifPresent(user -> waveClient.updateUser(user));
            }

            LOG.info("Imported!!");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

    }


    /**
     * Expects a file laid out as the encrypted body followed by a 32-byte HMAC. The body, copied
     * without the MAC, is checked with HMAC-SHA256 under a key derived from the ephemeral backup
     * key and ACI; on a match it is returned decrypted with AES-CBC and un-gzipped. A 5032-byte
     * file gives a 5000-byte body and MAC bytes 5000 to 5031.
     */
    public static InputStream getBackupInputStream(Path tmpPath, byte[] ephemeral, ServiceId.Aci aci) throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException, InvalidInputException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        File tmp = tmpPath.toFile();
        RandomAccessFile raf = new RandomAccessFile(tmp, "r");
        raf.seek(tmp.length() - 32);
        byte[] mac = new byte[32];
        raf.read(mac);
        raf.close();
        // The MAC-less copy is a separate temporary file; the returned stream reads from it.
        File gzip = copyFileWithoutMac(tmp);
        BackupKey backupKey = new BackupKey(ephemeral);
        LOG.info("Created backup key " + backupKey);
        MessageBackupKey mbk = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        byte[] calcmac = getMacFromFile(gzip, mbk.getHmacKey());
        LOG.info("OLD: mac = " + Arrays.toString(mac));
        LOG.info("OLD: calcmac = " + Arrays.toString(calcmac));
        // A mismatch throws IllegalArgumentException and no stream is opened.
        if (Arrays.equals(mac, calcmac)) {
            LOG.info("Mac is ok");
            
            InputStream cis = getCipherInputStream(gzip, mbk.getAesKey());
            GZIPInputStream gis = new GZIPInputStream(cis);
            System.err.println("GIS = " + gis);
            return gis;
        } else {
            LOG.info("Mac is not ok");
            throw new IllegalArgumentException("Backup in wrong format, mac doesn't match");
        }
    }


    /**
     * Copies all but the last 32 bytes in chunks of at most 4096. For a 10000-byte file the target
     * is 9968 bytes, read as 4096, 4096 and 1776; a file under 32 bytes gives an empty copy.
     */
    static File copyFileWithoutMac(File orig) throws IOException {
        Path targetPath = Files.createTempFile("backup", ".nomac");
        final File answer = targetPath.toFile();
        try (RandomAccessFile macFile = new RandomAccessFile(orig, "r");
             FileOutputStream newFile = new FileOutputStream(answer)) {

            long origSize = macFile.length();
            long targetSize = origSize - 32; // Subtract mac size
            macFile.seek(0);

            byte[] buffer = new byte[4096];
            int bytesRead;
            long remaining = targetSize;

            while (remaining > 0 &&
                    (bytesRead = macFile.read(buffer, 0, (int)Math.min(buffer.length, remaining))) != -1) {
                newFile.write(buffer, 0, bytesRead);
                remaining -= bytesRead;
            }
        }
        return answer;
    }

    /**
     * Streams the whole file through HMAC-SHA256 with the given key in 4096-byte chunks and
     * returns the 32-byte digest.
     */
    static byte[] getMacFromFile(File f, byte[] mackey) throws NoSuchAlgorithmException, IOException, java.security.InvalidKeyException {
        try (FileInputStream fis = new FileInputStream(f)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mackey, "HmacSHA256"));
            byte[] buff = new byte[4096];
            int read;
            while ((read = fis.read(buff)) != -1) {
                mac.update(buff, 0, read);
            }
            return mac.doFinal();
        }
    }




    public record BackupKeyMaterialType(byte[] macKey, byte[] aesKey) {
    }

    /**
     * Reads the first 16 bytes as the IV and returns a decrypting stream over the rest of the
     * file, which the caller must close. A shorter read is only reported on stderr, and the
     * zero-filled bytes are used.
     */
    public static InputStream getCipherInputStream(File encfile, byte[] aes) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        FileInputStream is = new FileInputStream(encfile);
        byte[] iv = new byte[16];
        int read = is.read(iv);
        if (read < 16) {
            System.err.println("NOT ENOUGH IV");
        }
        LOG.info("IV = " + Arrays.toString(iv));
        Cipher cipher = createCipherFromKeyMaterial(aes, iv, true);
        return new CipherInputStream(is, cipher);
    }
    

    /**
     * Builds AES/CBC/PKCS5Padding for the given direction; the key length picks AES-128, -192 or
     * -256. Key or IV problems and missing algorithms are wrapped in IllegalArgumentException.
     */
    static Cipher createCipherFromKeyMaterial(byte[] aes, byte[] iv, boolean decrypt) throws NoSuchPaddingException, InvalidAlgorithmParameterException {
        try {
            SecretKeySpec spec = new SecretKeySpec(aes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(mode, spec, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | java.security.InvalidKeyException | InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Wrong key material, couldn't create cipher", ex);
        }
    }




}
