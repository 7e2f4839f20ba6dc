/*
 * Acts as the central entry point that wires a local SQLite-backed store to the messaging network
 * and to a client listener. The constructor builds the storage-backed services and the two
 * identity key stores, and loads the account if an ACI is stored. initialize() then creates the
 * network bridge, call, account, storage and group managers. startListening() is accepted only
 * after initialization found an account and finished. Outgoing calls from the client are mostly
 * delegated to services or the bridge. Incoming data (decrypted envelopes, call messages,
 * reactions, read syncs, storage records) is written to the database and pushed to the
 * MessagingClient set through setMessageListener, which may be set before or after initialize().
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.call.CallKey;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasEntryDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.group.MembershipRecord;
import io.pelvilin.clientdata.keys.IdentityStoreRecord;
import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.poll.PollKey;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.attachment.AttachmentService;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.export.ExportOptions;
import io.pelvilin.equation.export.ExportService;
import io.pelvilin.equation.groups.GroupService;
import io.pelvilin.equation.groups.GroupsV2AuthorizationString;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.mediaserver.LocalMediaServer;
import io.pelvilin.equation.message.MessageService;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.PollRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.model.UpdateCanvasRequest;
import io.pelvilin.equation.model.json.OneTimePreKeyCounts;
import io.pelvilin.equation.net.ProfileCipherInputStream;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.provision.ProvisioningManager;
import io.pelvilin.equation.signal.DummySignalBridge;
import io.pelvilin.equation.signal.MessageAnalysisEntry;
import io.pelvilin.equation.signal.MySignalCipher;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.storage.SignalStorageRecord;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.AvatarHelper;
import io.pelvilin.equation.util.Goodies;
import io.pelvilin.equation.util.UnidentifiedAccessUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.ProtocolNoSessionException;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.SignalGroupSessionBuilder;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.groupsv2.InvalidGroupStateException;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.ProvisioningProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

/**
 * Serves both the client-facing API and the incoming-message API. Many fields stay null until
 * doInitialize or startListening has run, so most delegating methods need initialize() to have
 * finished first.
 */
public class EquationManager implements EquationAPI, IncomingSignalAPI {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());
    
    // Internal executor for background tasks, to avoid blocking the caller
    private final ExecutorService internalExecutor = Executors.newCachedThreadPool();
    
    private final SqliteStorageBean sqliteStorageBean;
    /**
     * Created in doInitialize (a dummy bridge in test mode) and replaceable through
     * setSignalBridge; every network send, decrypt helper and registration call goes through it.
     */
    private SignalBridge signalBridge;
    /**
     * Built in doInitialize on top of the bridge; all call methods delegate to it, so they need
     * initialize() first.
     */
    private WaveCallManager waveCallManager;
    private final Path storageRoot;
    private final NetworkMonitor networkMonitor;
    private final UserService userService;
    private final GroupService groupService;
    private final AttachmentService attachmentService;
    private final MessageService messageService;
    private final PollService pollService;
    private final StoryService storyService;
    
    private final AvatarHelper avatarHelper;
    /**
     * Created in doInitialize; used for storage sync, mute updates and pushing account changes
     * such as pins and username links.
     */
    private StorageManager storageManager;
    
    /**
     * Set and created on disk in doInitialize as the "attachments" folder under the storage root.
     */
    public Path SIGNAL_FX_ATTACHMENT_DIR;
    private final CheatManager cheatManager;
    /**
     * Built in doInitialize from the bridge's network configuration and the ACI store's
     * credentials; supplies sender certificates, prekey uploads and group API access.
     */
    private AccountManager accountManager;
    public ProfileManager profileManager;
    /**
     * Created only when doInitialize finds an account, so group timer updates need a registered
     * account.
     */
    private GroupManager groupManager;

    /**
     * The client callback. It may still be null when incoming data arrives; only some notification
     * paths test for null, the others assume setMessageListener has already run.
     */
    private MessagingClient messageListener;
    /**
     * Created in startListening; read-sync and clientRead call trigger() on it when they start an
     * expiry timer, so those paths need startListening first.
     */
    private MessageCollector messageCollector;
    private LocalMediaServer lms;
    /**
     * Shared lock handed to the group session builder when sender key distribution messages are
     * processed.
     */
    private final LockImpl lock;
    /**
     * Cached self account. It is reloaded through retrieveAccount after anything that changes it
     * (username link, storage account record, transfer, provisioning).
     */
    private Account account;
    private CredentialsProvider credentialsProvider;
    /**
     * Read from the credentials provider in doInitialize, forced to 1 by internalCreateAccount,
     * and used when decrypting and when handling hangups.
     */
    private int localDeviceId;
    /**
     * Our own address (ACI plus phone number), set in doInitialize and again after provisioning;
     * the cipher in mydecrypt is built with it.
     */
    private SignalServiceAddress mySignalServiceAddress;
    /**
     * Key store for the ACI identity; both stores share the same SQLite bean and user service.
     */
    private final WaveStore aciStore;
    private final WaveStore pniStore;
    /**
     * Combines the ACI and PNI stores into the single data store the bridge and sender key
     * handling use.
     */
    private final SignalServiceDataStore signalServiceDataStore;
    private ProvisioningManager provisioningManager;
    private SyncMessageProcessor syncMessageProcessor;
    /**
     * Working copy of the configuration: the constructor input plus useLibsignalNet, which is
     * always overwritten with the stored preference.
     */
    private final Map<String, Object> config;
    /**
     * Cached storage service key; getStorageKey re-reads it from the database on every call.
     */
    private StorageKey storageKey;
    private boolean validAccount; // does this Equation setup have a valid Signal account
    /**
     * Taken from the "testMode" config entry; together with senderTest it keeps doInitialize from
     * fetching a sender certificate and starting a sync.
     */
    private boolean test;
    private boolean senderTest;
    /**
     * Handles the canvas (whiteboard) records; only updateCanvas adds a listener notification and
     * a network send on top of it.
     */
    private final CanvasService canvasService;
    
    /**
     * Uses a fresh storage bean and an empty configuration, which means all defaults.
     */
    public EquationManager() {
        this(new SqliteStorageBean(), 
            Map.of());
    }
    
    public EquationManager(SqliteStorageBean sqliteStorageBean) {
        this(sqliteStorageBean, 
                Map.of());
    }
    
    /**
     * Uses a fresh storage bean with the given configuration.
     */
    public EquationManager(Map<String, Object> config) {
        this(new SqliteStorageBean(), 
                config);
    }
    
    /**
     * Wires every storage-backed service and key store but touches no network; network objects are
     * created later in doInitialize.
     */
    public EquationManager(SqliteStorageBean sqliteStorageBean, Map<String,Object> inconfig) {
        validAccount = false;
        this.sqliteStorageBean = sqliteStorageBean;
        this.config = new HashMap<>();
        // Reads the caller's map directly and writes useAW into stored preferences, so it must run
        // before anything reads preferences.
        processConfiguration(inconfig);
        config.putAll(inconfig);
        // Boolean.TRUE.equals treats a missing entry, null or a non-Boolean value as false.
        test = Boolean.TRUE.equals(this.config.get("testMode"));
        senderTest = Boolean.TRUE.equals(this.config.get("senderTestMode"));
        LOG.info("TEST = " + test);
        lock = new LockImpl();
        storageRoot = sqliteStorageBean.getStorageRoot();
        networkMonitor = new NetworkMonitor();

        // Helpers
        avatarHelper = new AvatarHelper(storageRoot);
        // Receives this manager, which is still being constructed; only the fields assigned above
        // are set at this point.
        cheatManager = new CheatManager(this);
        
        
        // Services
        userService = new UserService(this.sqliteStorageBean.getBadgeData(), 
                this.sqliteStorageBean.getRecipientData(),
                this.sqliteStorageBean.getUserData(),
                this.avatarHelper);
        groupService = new GroupService(this.sqliteStorageBean.getGroupData(),
                this.sqliteStorageBean.getUserData(), 
                this);
        attachmentService = new AttachmentService(this, this.sqliteStorageBean.getAttachmentData());
        storyService = new StoryService(this, this.sqliteStorageBean.getMessageData());
        messageService = new MessageService(this, this.sqliteStorageBean.getMessageData());
        pollService = new PollService(this, this.sqliteStorageBean);
        // Both key stores are built on the same storage bean; they differ only in the ACI or PNI
        // type.
        aciStore = new WaveStore(WaveStore.Type.ACI, this.sqliteStorageBean, userService);
        pniStore = new WaveStore(WaveStore.Type.PNI, this.sqliteStorageBean, userService);
        signalServiceDataStore = new SignalServiceDataStoreImpl(aciStore, pniStore);
        this.canvasService = new CanvasService(this, sqliteStorageBean);
        
        
        // Replaces any useLibsignalNet entry from the caller with the value from stored
        // preferences, default false.
        config.put("useLibsignalNet", isUseLibsignalNet());
        // A null ACI means the database holds no registration yet, so account and storage key stay
        // null until a later registration or provisioning.
        ServiceId.Aci myAci = sqliteStorageBean.account().getAci();
        LOG.info("myAci = " + myAci);
        if (myAci != null) {
            // retrieveAccount calls Optional.get, so an ACI without a matching user record makes
            // the constructor throw NoSuchElementException.
            account = retrieveAccount(myAci);
            storageKey = sqliteStorageBean.storage().getStorageKey();
            LOG.info("StorageKey = " + (storageKey == null ? "NULL" : Goodies.obfuscate(storageKey.serialize())));
        } else {
            LOG.warning("Starting Equation without aci, we are not registered yet.");
        }
}
    
    /**
     * Same as initialize(true): a storage sync is requested.
     */
    @Override
    public boolean initialize() {
        return initialize(true);
    }
    
    /**
     * Returns false on any exception instead of throwing; the exception is logged and printed.
     */
    @Override
    public boolean initialize(boolean syncRequested) {
        boolean answer = false;
        try {
            answer = doInitialize(syncRequested);
            LOG.info("Equation initialised: " + answer);
        } catch (Exception ex) {
            LOG.warning("Error trying to initialize Equation: " + ex);
            ex.printStackTrace();
        }
        return answer;
    }
    
    /**
     * Builds the network side in a fixed order: credentials, bridge, call manager, profile and
     * sync processors, account and storage managers, attachment folder. Then, only if an account
     * exists, it fetches the sender certificate, starts downloads, creates the group manager,
     * checks one-time keys and starts the local media server. It returns true with no account,
     * false only on an authorization failure.
     */
    private boolean doInitialize(boolean syncRequested) throws IOException {
        LOG.severe("Start initializing Equation, should we sync? " + syncRequested);
        ServiceId.Aci myAci = sqliteStorageBean.account().getAci();
        LOG.info("myAci = " + myAci);
        
        // The credentials provider and device id are read before the bridge exists, because the
        // address built below and the cipher in mydecrypt depend on them.
        credentialsProvider = aciStore.getCredentialsProvider();
        localDeviceId = credentialsProvider.getDeviceId();
        LOG.info("LocalDeviceId = " + localDeviceId);
        
        // The test check reads the config map; a DummySignalBridge takes the place of the real one
        // and gets the same constructor arguments.
        if (Boolean.TRUE.equals(config.get("testMode"))) {
            System.err.println("TEST");
            signalBridge = new DummySignalBridge(this, this.config, signalServiceDataStore, null, userService);
        } else {
            System.err.println("NOTEST");
            signalBridge = new SignalBridge(this, this.config, signalServiceDataStore, null, userService);
        }
        LOG.info("SignalBridge = " + signalBridge);
        
        waveCallManager = new WaveCallManager(this, 
                sqliteStorageBean.getCallData(), 
                userService,
                groupService,
                signalBridge);
        // Passes the listener stored by an earlier setMessageListener, which may still be null;
        // setMessageListener forwards a later listener to the bridge.
        signalBridge.setMessagingClient(messageListener);
        profileManager = new ProfileManager(this, sqliteStorageBean);
        
        syncMessageProcessor = new SyncMessageProcessor(this);
        // Needs the bridge's network configuration and network API, so it must come after the
        // bridge is created.
        accountManager = new AccountManager(signalBridge.getNetworkConfiguration(), aciStore.getCredentialsProvider(), signalBridge.getNetworkAPI());
        storageManager = new StorageManager(this);
        mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(), credentialsProvider.getE164());
        
        // Initialize attachments dir
        SIGNAL_FX_ATTACHMENT_DIR = storageRoot.resolve("attachments");
        // mkdirs has no effect when the folder already exists.
        SIGNAL_FX_ATTACHMENT_DIR.toFile().mkdirs();
        // Files left from a download that was interrupted earlier are removed before new downloads
        // start.
        AttachmentUtil.deleteDownloadingFiles(SIGNAL_FX_ATTACHMENT_DIR.toFile());
        
        // Returning true here leaves validAccount false, so startListening will still refuse until
        // an account exists and initialization runs again.
        if (account == null) {
            LOG.severe("We don't have an account yet, so we can't initialize");
            return true;
        }
        
        // get our sendercertificate
        LOG.info("Get our sendercertificate");
        try {
            // With either test flag set, no network call is made here and validAccount is still
            // set below.
            if (!test && !senderTest) {
                // Don't go online when we are testing
                byte[] senderCertificate = accountManager.getSenderCertificate();
                UnidentifiedAccessUtil.setSenderCertificate(senderCertificate);
                if (syncRequested) {
                    // The storage sync runs on the internal executor so initialization does not
                    // wait for it.
                    internalExecutor.submit(() -> {
                        syncStorage();
                    });
                }
            }
        } catch (AuthorizationFailedException ex) {
            LOG.severe("Equation initialization failed."); 
            LOG.severe("TODO: propagate this to UI");
            return false;
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        validAccount = true;
        // after we have an account we can always start downloading attachments
        try {
            attachmentService.startDownloading();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        groupManager = new GroupManager(this, sqliteStorageBean, accountManager, credentialsProvider);

        // Runs asynchronously; a failed check gives a null result and is ignored, so new prekeys
        // are only generated when counts actually come back.
        accountManager.checkOneTimeKeys().whenComplete((result, error) -> {
            if (result != null) {
                handleOTP(result);
            }
        });

        // start our local mediaserver
        this.lms = new LocalMediaServer(this);
        return true;
    }
    
    /**
     * Null until doInitialize or createAccount has set it.
     */
    public SignalServiceAddress getLocalAddress() {
        return mySignalServiceAddress;
    }

    public int getLocalDeviceId() {
        return localDeviceId;
    }


    
    /**
     * Only the "useAW" key has an effect, and it is written to stored preferences. Its value is
     * cast to Boolean, so a non-Boolean value throws ClassCastException and null throws
     * NullPointerException while unboxing.
     */
    private void processConfiguration(Map<String,Object> config) {
        // An empty map means: use defaults
        for (Map.Entry<String,Object> entry: config.entrySet()) {
            if ("useAW".equals(entry.getKey())) {
                Object v = entry.getValue();
                setUseAW((Boolean)v);
            }
        }
    }
    
    /**
     * Replenishes ACI prekeys when either server count falls below 10. For example, 12 EC keys and
     * 3 Kyber keys trigger a full new batch, while 10 and 10 do not. PNI keys are not refreshed
     * here.
     */
    void handleOTP(OneTimePreKeyCounts otpk) {
        int ecCount = otpk.getEcCount();
        int kyberCount = otpk.getKyberCount();

        if ((ecCount < 10) || (kyberCount < 10)) {
            try {
                // A failed upload is logged and printed, not reported to the caller.
                generateAndRegisterKeysForType(ServiceId.Kind.ACI, aciStore);
            } catch (IOException ex) {
                LOG.warning("Could not register new prekeys ");
                ex.printStackTrace();
                // TODO report this to the client?
            }
        }
    }   
    
    public SqliteStorageBean getSqliteStorageBean() {
        return sqliteStorageBean;
    }
    
    public GroupManager getGroupManager() {
        return this.groupManager;
    }

    public SignalServiceDataStore getSignalServiceDataStore() {
        return signalServiceDataStore;
    }
    
    public MessageCollector getMessageCollector() {
        return messageCollector;
    }
    
    /**
     * Package-private so a different bridge can be set; doInitialize replaces whatever bridge was
     * set before it runs.
     */
    void setSignalBridge(SignalBridge bridge) {
        signalBridge = bridge;
    }

    public SignalBridge getSignalBridge() {
        return signalBridge;  
    }

    public WaveCallManager getWaveCallManager() {
        return waveCallManager;
    }
    
    public CheatManager getCheatManager() {
        return cheatManager;
    }

    public boolean hasCheatFor(int cheat) {
        return cheatManager.hasCheatFor(cheat);
    }
    
    public StorageManager getStorageManager() {
        return storageManager;
    }
        
    public AttachmentService getAttachmentService() {
        return attachmentService;
    }
    
    public UserService getUserService() {
        return userService;
    }
    
    public GroupService getGroupService() {
        return groupService;
    }
    
    public MessageService getMessageService() {
        return this.messageService;
    }
    
    public PollService getPollService() {
        return pollService;
    }

    public Map<String,Object> getConfiguration() {
        return config;
    }
    
    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    @Override
    public boolean addNetworkListener(Consumer<Boolean> listener) {
        return networkMonitor.addNetworkListener(listener);
    }

    /**
     * Works before or after initialize: the listener is stored and, if the bridge already exists,
     * forwarded to it at once.
     */
    @Override
    public void setMessageListener(MessagingClient mc) {
        this.messageListener = mc;
        LOG.info("Set messagingClient to " + mc + " with signalbridge = " + signalBridge);
        if (signalBridge != null) {
            signalBridge.setMessagingClient(mc);
        }
    }
    
    @Override
    public MessagingClient getWaveClient() {
        return this.messageListener;
    }

    @Override
    public Path getStorageRoot() {
        return storageRoot;
    }
    
    public WaveStore getAciStore() {
        return aciStore;
    }

    /**
     * Needs the bridge, so it can only be called after initialize().
     */
    public MessageContentProcessor getMessageContentProcessor() {
        return signalBridge.getMessageContentProcessor();
    }

    /**
     * Stops the bridge, media server, message collector and storage in that order, skipping parts
     * that were never created.
     */
    @Override
    public void shutdown() {
        LOG.info("We should shutdown Equation");
        if (signalBridge != null) {
            signalBridge.shutdown();
        }
        if (lms != null) {
            lms.shutdown();
        }
        if (messageCollector != null) {
            messageCollector.shutdown();
        }
        if (sqliteStorageBean != null) {
            sqliteStorageBean.shutdown();
        }
    }

    /**
     * Builds a local identity with no server contact: random ACI and PNI, a service password,
     * device id 1, registration ids, identity key pairs, one signed prekey per identity and a
     * random storage key, all written to the account store.
     */
    public void internalCreateAccount() throws IOException {
        SecureRandom secureRandom = new SecureRandom();
        ServiceId.Aci aci = new ServiceId.Aci(UUID.randomUUID());
        LOG.info("create ia " + aci);
        ServiceId.Pni pni = new ServiceId.Pni(UUID.randomUUID());
        
        byte[] b = new byte[16];
        secureRandom.nextBytes(b);
        String password = Base64.getEncoder()
                .encodeToString(b);
        // Base64 of 16 bytes is 24 characters ending in two padding characters; dropping the last
        // two leaves a 22-character password.
        password = password.substring(0, password.length() - 2);

        // nextInt(16384) already yields 0 to 16383 and the 0x3FFF mask keeps the value in that
        // 14-bit range; each id uses its own SecureRandom.
        int registrationId = new SecureRandom().nextInt(16384) & 0x3FFF;
        int pniRegistrationId = new SecureRandom().nextInt(16384) & 0x3FFF;
        // TODO: do in transaction?
        sqliteStorageBean.account().setAci(aci);
        sqliteStorageBean.account().setPni(pni);
        sqliteStorageBean.account().setServicePassword(password);
        // A newly created local account is always device 1; the field is set too so later code
        // sees the same id without re-reading.
        sqliteStorageBean.account().setDeviceId(1);
        localDeviceId = 1;
        sqliteStorageBean.account().setRegistrationId(String.valueOf(registrationId));
        sqliteStorageBean.account().setPniRegistrationId(String.valueOf(pniRegistrationId));
        // Both stores are reinitialized after the ids and password are written and before the key
        // pairs are stored.
        aciStore.reinitialize();
        pniStore.reinitialize();
        
        // create aci identityKeyPair
        IdentityKeyPair aciKeyPair = KeyUtil.generateIdentityKeyPair();
        sqliteStorageBean.account().setAciIdentityPrivateKey(aciKeyPair.getPrivateKey().serialize());
        sqliteStorageBean.account().setAciIdentityPublicKey(aciKeyPair.getPublicKey().serialize());
                
        IdentityKeyPair pniKeyPair = KeyUtil.generateIdentityKeyPair();
        sqliteStorageBean.account().setPniIdentityPrivateKey(pniKeyPair.getPrivateKey().serialize());
        sqliteStorageBean.account().setPniIdentityPublicKey(pniKeyPair.getPublicKey().serialize());
        
        // And after that, we also need at least one signed prekey, this is then also
        // available in our store for reuse when we create more normal ones.
        // This one can be used for senderkey generation
        SignedPreKeyRecord aciPreKeyRecord = KeyUtil.generateSignedPreKey(aciKeyPair.getPrivateKey());
        System.err.println("acipk = " + aciPreKeyRecord + " with id " + aciPreKeyRecord.getId());
        // Each signed prekey is stored under its own id in the matching store, ACI or PNI.
        aciStore.storeSignedPreKey(aciPreKeyRecord.getId(), aciPreKeyRecord);
        SignedPreKeyRecord pniPreKeyRecord = KeyUtil.generateSignedPreKey(pniKeyPair.getPrivateKey());
        System.err.println("pnipk = " + pniPreKeyRecord + " with id " + pniPreKeyRecord.getId());
        pniStore.storeSignedPreKey(pniPreKeyRecord.getId(), pniPreKeyRecord);
        
        KeyUtil.generateKyberPreKey(aciKeyPair.getPrivateKey());
        // The storage service key is 32 random bytes kept in the storage table.
        byte[] skbytes = new byte[32];
        secureRandom.nextBytes(skbytes);
        StorageKey storageKey = new StorageKey(skbytes);
        sqliteStorageBean.storage().setStorageKey(storageKey);
    }
    
    /**
     * Creates the local identity and then registers it with the given number, token and transport.
     * Any exception becomes a response carrying the exception message and status 600 rather than
     * being thrown.
     */
    @Override
    public RegistrationResponse registerAccount(String number, String token, String transport) {
        try {
            // Create (fake) account with our database
            internalCreateAccount();
            // register this account
            return signalBridge.registerAccount(number, token, transport, aciStore);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
           return new RegistrationResponse(ex.getMessage(), 600);
        }
    }

    @Override
    public RegistrationResponse confirmRegistrationCode(String code) {
        // Needs the bridge, so initialize() must have run. Only status 200 leads to a full
        // initialize(), including a storage sync.
        RegistrationResponse answer = signalBridge.confirmRegistrationCode(code);
        if (answer.getStatusCode() == 200) {
            initialize();
        }
        return answer;
    }

    /**
     * Provisioned means the ACI store reports itself initialized.
     */
    @Override
    public boolean isProvisioned() {
        return aciStore.isInitialized();
    }

    /**
     * Loads the account lazily when it is still null, for example after a registration made at
     * runtime.
     */
    @Override
    public Account getAccount() {
        if (account == null) {
            this.account = retrieveAccount();
        }
        return this.account;
    }
    
    @Override
    public List<UserRecord> getAllUsers() {
        return userService.getAllUsers();
    }
    
    @Override
    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        return userService.getUserByRecipientKey(recipientKey);
    }
    
    /**
     * Needs a user for the key; returns null when that user has no service id.
     */
    public ServiceId getServiceId(RecipientKey recipientKey) {
        UserRecord user = userService.getUserByRecipientKey(recipientKey);
        return user.getServiceId().orElse(null);
    }

    /**
     * Reads the ACI from the account store each time, so it picks up registration or transfer
     * changes.
     */
    private Account retrieveAccount() {
        ServiceId.Aci myAci = sqliteStorageBean.account().getAci();
        return retrieveAccount(myAci);
    }
    
    /**
     * Optional.get makes this throw NoSuchElementException when no user record exists for the ACI.
     */
    private Account retrieveAccount(ServiceId.Aci aci) {
        return userService.getOptionalUserByServiceId(aci)
                                .map(this::getAccountFromUserRecord)
                            .get();
    }

    /**
     * Combines the user record with stored preferences and the username link from the account
     * store; the link may be null.
     */
    private Account getAccountFromUserRecord(UserRecord user) {
        Account account = new Account(user);
        Preferences preferences = sqliteStorageBean.preference().getPreferences();
        account.setPreferences(preferences);
        account.setUsernameLink(sqliteStorageBean.account().getUsernameLink());
        if (account.getUsernameLink() != null) {
            LOG.info("Retrieving account with usernamelink = "+account.getUsernameLink().getLink());
        } else {
            LOG.info("No usernamelink for this account");
        }
        return account;
    }

    /**
     * A new UsernameService is built for each call from the bridge's network API.
     */
    @Override
    public Username reserveUsername(String nick) {
        LOG.info("Need to create a username");
        UsernameService us = new UsernameService(signalBridge.getNetworkAPI());
        return us.generateUsername(nick);
    }

    /**
     * After the server confirms, the link is saved, the cached account is pushed to the storage
     * service and the client gets a freshly read account. Storage failures are logged and the
     * method still returns true; a failure during confirmation itself propagates.
     */
    @Override
    public boolean confirmReservation(Username reservedUsername) {
        LOG.info("Need to confirm " + reservedUsername);
        UsernameService us = new UsernameService(signalBridge.getNetworkAPI());
        UsernameLink link = us.confirmUsername(reservedUsername);
        storeUsernameLinkForAccountKVS(link);
        // We'll need to update the storage record with this info and sync
        // Put this info into the storagemanager
        try {
            storageManager.updateStorageAccount(account);
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        // And also update our own account
        messageListener.updateAccount(retrieveAccount());
        return true;
    }

    /**
     * The account is re-read after the link is stored and before the storage update, so the
     * storage record and the client both get the new link. Storage failures are only logged.
     */
    @Override
    public void updateUsernameLink(UsernameLink link) {
        // Put this info into the storagemanager
        storeUsernameLinkForAccountKVS(link);
        account = retrieveAccount();
        try {
            storageManager.updateStorageAccount(account);
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        messageListener.updateAccount(account);
    }

    /**
     * Returns null when the server knows no ACI for the name; otherwise the local user for that
     * ACI.
     */
    @Override
    public UserRecord searchByUsername(String username) {
        LOG.info("Search for " + username);
        UsernameService us = new UsernameService(signalBridge.getNetworkAPI());
        String aci = us.getAciByUsername(username);
        
        return aci == null ? null
            : userService.getUserByServiceId(new ServiceId.Aci(UUID.fromString(aci)));
    }

    /**
     * A null link leaves the stored entropy, server id and color unchanged.
     */
    private void storeUsernameLinkForAccountKVS(UsernameLink link) {
        LOG.info("Storing usernamelink into account kvs");
        if (link != null) {
            sqliteStorageBean.account().setUsernameLinkEntropy(link.getEntropy());
            sqliteStorageBean.account().setUsernameLinkServerId(link.getServerId());
            sqliteStorageBean.account().setUsernameLinkColor(link.getColor());
        }
    }    
    
    /**
     * Returns empty for a null or zero-length key instead of querying the database.
     */
    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKeyBytes) {
        if (masterKeyBytes == null || masterKeyBytes.length == 0) {
            LOG.severe("Can not find a group without master key!");
            return Optional.empty();
        }
        LOG.info("asked to find group with masterKeyBytes[0] = "+masterKeyBytes[0]);
        // We need a byte[] for this lookup
        Optional<GroupRecord> answer = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes);
        LOG.info("Will return " + answer);
        return answer;
    }

    /**
     * Empty when there is no group context or no stored group for its master key.
     */
    public Optional<RecipientRecord> getGroupRecipient(SignalServiceProtos.GroupContextV2 groupContextV2) {
        if (groupContextV2 != null) {
            Optional<RecipientRecord> answer = getGroupByMasterKey(groupContextV2.getMasterKey().toByteArray())
                    .map(GroupRecord::recipient);
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("GOT GG " + answer);
            }
            return answer;
        }

        return Optional.empty();
    }

    /**
     * SQL errors are rethrown as IllegalArgumentException.
     */
    @Override
    public List<GroupRecord> getAllGroups() {
        try {
            return sqliteStorageBean.getGroupData().findAll();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }
    
    @Override
    public GroupRecord getGroupRecordByRecipientKey(RecipientKey recipientKey) {
        return sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);
    }

    /**
     * Get user keys for all users in this group except our self user.
     * @param group
     * @return 
     */
    public Set<UserKey> getGroupUsers(GroupRecord group) {
        // The set drops our own user and collapses any duplicate memberships into one key.
        UserKey selfKey = getAccount().getUser().key();
        return group.members().stream()
                .map(MembershipRecord::userKey)
                .filter(memberUserKey -> !memberUserKey.equals(selfKey))
                .collect(Collectors.toSet());
    }
    
    /**
     * SQL errors are rethrown as RuntimeException.
     */
    @Override
    public List<ChannelRecord> getAllChannels() {
        try {
            LOG.info("Need to retrieve all channels");
            List<ChannelRecord> answer = sqliteStorageBean.getChannelData().findAll();
            LOG.info("Retrieved " + answer.size() + " channels");
            return answer;
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey) {
        return sqliteStorageBean.getDraftData().findDraftForChannel(channelKey);
    }
    
    /**
     * The draft is read back after the update so the client receives the stored form; nothing is
     * sent when no draft is found.
     */
    @Override
    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest updateDraftRequest) {
        sqliteStorageBean.getDraftData().updateDraft(channelKey, updateDraftRequest);
        sqliteStorageBean.getDraftData().findDraftForChannel(channelKey).ifPresent(draft -> {
            messageListener.updatedDraft(draft);
        });
    }
    
    @Override
    public void clearDraft(ChannelKey channelKey) {
        LOG.info("Clear draft with sql bean = " + sqliteStorageBean);
        sqliteStorageBean.getDraftData().clearDraft(channelKey);
        messageListener.clearedDraft(channelKey);
    }
    
    /**
     * Returns null, not an empty Optional, when no channel exists for the recipient.
     */
    @Override
    public ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey) {
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(recipientKey);
        if (channelKey != null) {
            return sqliteStorageBean.getChannelData().findByKey(channelKey);
        }

        LOG.info("Asked to find channel with recipient key " + recipientKey + ", but couldn't find it.");
        return null;    // should be Optional<ChannelRecord>
    }

    @Override
    public PollRecord createPoll(RecipientKey recipientKey, String question, List<String> options, boolean multiple) {
        return pollService.createPoll(recipientKey, question, options, multiple);
    }
    
    @Override
    public void createPollVote(PollKey pollKey, List<Integer> votes) {
        pollService.createVote(pollKey, votes);
    }

    /**
     * Whiteboard APIs: To support Canvas.
     */
    @Override
    public List<CanvasDbRecord> getCanvasListByChannel(ChannelKey key) {
        return canvasService.getCanvasListByChannel(key);
    }

    @Override
    public List<CanvasEntryDbRecord> getCanvasHistory(ChannelKey channelKey, String canvasIdentifier) {
        return canvasService.getCanvasHistory(channelKey, canvasIdentifier);
    }

    @Override
    public CanvasDbRecord createCanvas(ChannelKey channelKey) {
        return canvasService.createCanvas(channelKey);
    }
    
    /**
     * Stores the update, tells the local client, then sends it over the network. A send failure is
     * only logged; the stored record is returned either way.
     */
    @Override
    public CanvasDbRecord updateCanvas(UpdateCanvasRequest request) {
        CanvasDbRecord storedRecord = canvasService.updateCanvas(request);
        if (messageListener != null) {
            messageListener.gotCanvasUpdate(storedRecord);
        }
        // send the canvas over signal
        try {
            signalBridge.sendCanvasMessage(storedRecord);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return storedRecord;
    }
    
    @Override
    public boolean deleteCanvas(CanvasKey canvasKey) {
        return this.canvasService.deleteCanvas(canvasKey);
    }
    
    @Override
    public void ignoreCall() {
        waveCallManager.ignoreCall();
    }

    @Override
    public void hangupCall(Call call) {
        waveCallManager.hangupCall(call);
    }

    @Override
    public void acceptCall() {
        waveCallManager.acceptCall();
    }
    
    @Override
    public List<CallRecord> getAllCalls() {
        return waveCallManager.getAllCalls();
    }

    @Override
    public void sendCallHangupMessage(Call call) {
        Thread.dumpStack();
        throw new RuntimeException();
    }

    @Override
    public void enableVideoCall(boolean enable) {
        waveCallManager.enableVideoCall(enable);
    }

    @Override
    public Call prepareOutgoingCall(RecipientKey recipientKey, boolean enableVideo) {
        return waveCallManager.prepareOutgoingCall(recipientKey, enableVideo);
    }

    @Override
    public Call prepareOutgoingGroupCall(RecipientKey recipientKey, boolean enableVideo) {
        return waveCallManager.prepareOutgoingGroupCall(recipientKey, enableVideo);
    }

    @Override
    public void startOutgoingCall() {
        waveCallManager.startOutgoingCall();
    }

    @Override
    public void startOutgoingGroupCall() {
        waveCallManager.startOutgoingGroupCall();
    }

    @Override
    public MessageRecord getMessageByKey(MessageKey key) {
        // The key must exist, because getMessageRecordFromDb reads the record without a null
        // check.
        return getMessageRecordFromDb(sqliteStorageBean.getMessageData().findByKey(key));
    }

    /**
     * Joins a message row with its poll, its sender's user record and the channel key of its
     * receiver to build the client-facing record.
     */
    public MessageRecord getMessageRecordFromDb(MessageDbRecord db) {
        PollRecord poll = this.pollService.getPollRecordByMessageKey(db.key());
        UserRecord sender = userService.getUserByUserKey(db.senderKey());
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(db.receiverKey());
        return new MessageRecord(db.key(), channelKey, sender, db.receiverKey(), db.body(),
                db.bodyRanges(),
                db.dateSent(),
                db.dateReceived(),
                db.receiptType(),
                db.receiptTimestamp(),
                db.expiresIn(),
                db.expireStarted(),
                db.storyType(),
                db.infoMessage(), null, poll,
                db.read(),
                db.viewOnce(), 
                db.flags(),
                db.originalMessageKey(),
                db.parentPath(),
                db.threadRootKey());
    }
    
    /**
     * Story messages are filtered out, so only regular conversation messages reach the client.
     */
    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey) {
        LOG.info("Ready to retrieve messages from recipient " + recipientKey);
        return sqliteStorageBean.getMessageData().getByToRecipientKey(recipientKey)
                .stream()
                .filter(r -> r.storyType() == StoryType.NONE)
                .map(this::getMessageRecordFromDb).toList();
    }

    /**
     * The store limits the result to maxItems before stories are filtered out, so fewer may come
     * back; for example, 50 rows holding 3 stories give 47 messages.
     */
    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long endTime, int maxItems) {
        return sqliteStorageBean.getMessageData().getByToRecipientKeyBefore(recipientKey, endTime, maxItems)
                .stream()
                .filter(r -> r.storyType() == StoryType.NONE)
                .map(this::getMessageRecordFromDb).toList();
    }

    /**
     * Returns null when the message has no quote. The author name is null when the quoted message
     * is no longer stored.
     */
    @Override
    public FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey) {
        QuoteRecord basis = sqliteStorageBean.getQuoteData().findQuoteByMessageKey(messageKey);
        if (basis == null) {
            return null;
        }
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(basis.quotedMessageKey());
        UserRecord userRecord = (messageRecord == null) ? null
                : userService.getUserByUserKey(messageRecord.senderKey());

        return FullQuoteRecord.fromQuote(basis, userRecord == null ? null : userRecord.name());
    }

    @Override
    public List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey) {
        // A new ReactionService is built per call with the current listener.
        ReactionService rs = new ReactionService(sqliteStorageBean, messageListener);
        return sqliteStorageBean.getReactionData().findByMessageKey(messageKey)
                .stream()
                .map(rs::getReactionRecordFromDb)
                .toList();
    }

    @Override
    public List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey) {
        return sqliteStorageBean.getAttachmentData().findByMessageKey(messageKey);
    }

    /**
     * A timestamp of zero or less means the message is not an edit. Otherwise the original is
     * looked up by sender recipient and its sent date; when it isn't found, the request stays
     * unlinked.
     */
    public void handleEditedMessage(long origTimestamp, RecipientKey recipientKey, InsertMessageRequest messageRequest) {
        if (origTimestamp > 0) {
            // Link this message to the original message, if we can find that back
            MessageDbRecord originalMessage = sqliteStorageBean.getMessageData()
                    .getByFromRecipientKeyAndDateSent(recipientKey, origTimestamp);
            if (originalMessage != null) {
                messageRequest.setOriginalMessageKey(originalMessage.key());
            }
        }
    }
    
    /**
     * Handles the client reading a channel up to a timestamp: it starts expiry timers, moves
     * lastRead, sends read receipts per sender, and always finishes by reporting the unread count.
     */
    @Override
    public void clientRead(ChannelKey channelKey, long timestamp) {
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        LOG.info("client has read channel " + channelKey + " up to " + timestamp + " and we had " + channelRecord.lastRead());
        // Only a forward move is handled; an older or equal timestamp skips straight to the unread
        // check.
        if (timestamp > channelRecord.lastRead()) {
            List<MessageDbRecord> allRecords = sqliteStorageBean.getMessageData().getByToRecipientKeyInterval(channelRecord.recipient().key(), channelRecord.lastRead(), timestamp);
            UserKey accountKey = getAccount().getUser().key();
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Lastread was " + channelRecord.lastRead() + " and raw = " + allRecords.size() + " and selfkey = " + accountKey);
            }
            
            // Info messages and our own messages get neither receipts nor expiry starts.
            List<MessageDbRecord> records = getNotMyMessageDbRecords(allRecords, accountKey);
            LOG.info("we need to send receipts for " + records.size() + " messages");
            if (records.size() > 0) {
                boolean notifyCollector = false;
                
                // A disappearing message starts its timer when read: the start is set to the read
                // timestamp only if it has not started yet and has a non-zero expiry.
                for (MessageDbRecord messageRecord : records) {
                    if (messageRecord.expireStarted() == 0 && messageRecord.expiresIn() > 0) {
                        sqliteStorageBean.getMessageData().updateExpireStarted(messageRecord.key(), timestamp);
                        notifyCollector = true;
                        LOG.info("ExpireTimer started for msg with content = "+messageRecord.body());
                    }
                }
                if (notifyCollector) {
                    // The collector is woken once after the loop, only when at least one timer was
                    // started.
                    messageCollector.trigger();
                }
                // TODO: all these sqlite calls should be in a transaction
                LOG.info("Client asks to set lastread for channel " + channelKey + " to " + timestamp);
                // lastRead only moves when at least one message from someone else lies in the
                // interval.
                sqliteStorageBean.getChannelData().updateLastRead(channelKey, timestamp);
                // Receipts are grouped per sender, so messages from A at 100 and 200 and from B at
                // 150 give one receipt to A with two timestamps and one to B.
                Map<UserKey, List<Long>> timestamps = records.stream()
                        .collect(Collectors.groupingBy(MessageDbRecord::senderKey, Collectors.mapping(MessageDbRecord::dateSent, Collectors.toList())));
                timestamps.forEach((senderKey, senderTimestamps) -> {
                    UserRecord destUser = userService.getUserByUserKey(senderKey);
                    ServiceId dest = destUser.getServiceId().orElse(null);
                    sendReadReceipt(senderTimestamps, dest);
                });
            }
        }
        // Runs even when nothing changed, so the client always gets a fresh unread count.
        checkUnreadMessagesForChannel(channelKey);
    }

    /**
     * Keeps messages that are not info messages and whose sender differs from the account; keys
     * are compared by their serialized form.
     */
    static List<MessageDbRecord> getNotMyMessageDbRecords(List<MessageDbRecord> allRecords, UserKey accountKey) {
        return allRecords.stream().filter(record -> 
                // No change messages
                record.infoMessage() == null &&
                // only the messages that others made
                !record.senderKey().serialize().equals(accountKey.serialize())
        )
        .toList();
    }
    
    /**
     * When the receipt cheat is on, no receipt is sent; send failures are logged, not thrown.
     */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) {
        if (cheatManager.hasCheatFor(CheatManager.CHEAT_RECEIPT)) {
            LOG.info("Read receipt not sent to " + serviceId + " because we are cheating");
        } else {
            try {
                signalBridge.sendReadReceipt(timestamps, serviceId);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * The returned future completes on the internal executor, exceptionally when no file exists
     * for the attachment or when reading fails or times out.
     */
    @Override
    public CompletableFuture<InputStream> getAttachmentInputStream(AttachmentKey key) {
        // We'll first have to decrypt the file, if not available yet
        CompletableFuture<InputStream> answer = new CompletableFuture<>();
        internalExecutor.submit(() -> {
            AttachmentRecord record = sqliteStorageBean.getAttachmentData().findByKey(key);
            LOG.info("Need to get inputstream for " + record);

            try {
                InputStream is0 = AttachmentUtil.getInputStream(record);
                if (is0 == null) {
                    answer.completeExceptionally(new IOException("No file found for attachment with key " + key));
                    return;
                }
                // Wraps the raw stream through getAvailableInputStream, which can throw
                // TimeoutException.
                InputStream is = AttachmentUtil.getAvailableInputStream(is0);
                answer.complete(is);
            } catch (IOException | TimeoutException ex) {
                LOG.log(Level.SEVERE, null, ex);
                answer.completeExceptionally(ex);
            }
        });
        return answer;
    }

    @Override
    public Attachment.LocalDownloadStatus getAttachmentStatus(AttachmentKey key) {
        return attachmentService.getAttachmentStatus(key);
    }
    
    public void exportCloudBackup() {
        exportCloudBackup(new BackupStatus());
    }
    
    @Override
    public void exportCloudBackup(BackupStatus backupStatus) {
        Thread.dumpStack();
        throw new RuntimeException();
    }

    @Override
    public void exportFileBackup(BackupStatus backupStatus, Path path) {
        Thread.dumpStack();
        throw new RuntimeException();
    }

    @Override
    public void requestBackfill(MessageKey messageKey, Consumer<BackfillRequestUpdate> consumer) {
        // Runs in the background. The consumer is registered with the attachment service before
        // the backfill request goes to the sync processor.
        internalExecutor.submit(() -> {
            MessageDbRecord messageDbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
            LOG.info("Request backfill for " + messageKey + " with ts = " + messageDbRecord.dateSent());
            attachmentService.registerBackfillRequest(messageKey, consumer);
            syncMessageProcessor.requestBackfill(getMessageRecordFromDb(messageDbRecord));
        });
    }
    
    /**
     * Attachments from the list are added only when the message has none of its own. The returned
     * value is the caller's timestamp, passed through unchanged.
     */
    @Override
    public long sendMessage(RecipientKey receiverKey, Message waveMessage, long timestamp, List<Attachment> attachment) throws IOException {
        if (waveMessage.getAttachment().size() == 0) {
            if (attachment != null && attachment.size() > 0) {
                for (Attachment att: attachment) {
                    waveMessage.attachment(att);
                }
            }
        }
        signalBridge.sendMessage(receiverKey, waveMessage);
        return timestamp;
    }
    
    @Override
    public long sendMessage(RecipientKey receiverKey, Message waveMessage) throws IOException {
        // Always returns 0 rather than a timestamp.
        signalBridge.sendMessage(receiverKey, waveMessage);
        return 0;
    }

    /**
     * Attachment handling is the same as for direct messages; the return value is always 0.
     */
    @Override
    public long sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage, List<Attachment> attachment) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        if (waveMessage.getAttachment().size() == 0) {
            if (attachment != null && attachment.size() > 0) {
                for (Attachment att: attachment) {
                    waveMessage.attachment(att);
                }
            }
        }
        signalBridge.sendGroupMessage(groupRecipientKey, waveMessage);
        return 0;
    }

    @Override
    public long sendGroupMessage(RecipientKey groupRecipientKey, Message message) throws IOException {
        try {
            signalBridge.sendGroupMessage(groupRecipientKey, message);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
        return message.getTimestamp();
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }
    
    /**
     * Needs a completed initialize() with an account; otherwise it throws
     * IllegalArgumentException.
     */
    @Override
    public void startListening() {
        if (!validAccount) {
            throw new IllegalArgumentException("No valid account");
        }
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {
            // The collector is created and started before the bridge starts listening. Failures
            // here are only logged, so the caller cannot tell that listening did not start.
            messageCollector = new MessageCollector(messageListener, sqliteStorageBean.getMessageData(), storyService, this::getMessageRecordFromDb);
            messageCollector.start();
            signalBridge.startListening();
        } catch (Exception ex) {
            LOG.info("We can't start listening due to " + ex);
            ex.printStackTrace();
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Re-reads the key on every call. When none is stored, a key is requested from the bridge, but
     * this call still returns the value read before the request, which is null.
     */
    public StorageKey getStorageKey() {
        storageKey = sqliteStorageBean.storage().getStorageKey();
        if (storageKey == null) {
            try {
                requestStorageKey();
            } catch (IOException ex) {
                LOG.severe("Could not request storageKey");
                ex.printStackTrace();
                // We can continue for now
            }
        }
        return storageKey;
    }
    
    private void requestStorageKey() throws IOException {
        signalBridge.requestStorageKey();
    }

    public void storeQuoteInfo(MessageKey messageKey, MessageKey quotedMessageKey, SignalServiceProtos.DataMessage.Quote quote) {
        // A fresh quote key is used with only the quote text; body ranges are empty and the type
        // is always NORMAL.
        QuoteRecord qr = new QuoteRecord(new QuoteKey(), 
                messageKey,
                quotedMessageKey, 
                quote.getText(), 
                List.of(), 
                QuoteRecord.Type.NORMAL);
        sqliteStorageBean.getQuoteData().addQuote(qr);
    }

    /**
     * For a group the timer goes through the group manager; for a contact it is sent, stored, and
     * its timer version is increased by one (3 becomes 4). Then a timer info message is inserted
     * and the client is told. Returns null if the group update fails or any exception occurs.
     */
    @Override
    public MessageRecord sendExpireTimerMessage(RecipientKey receiverKey, int timer) {
        LOG.info("Update timer to " + timer);
        RecipientRecord rec = sqliteStorageBean.getRecipientData().findByKey(receiverKey);
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        // Uses the local clock as both the request timestamp and the info message time.
        long now = System.currentTimeMillis(); //TODO: see if a synchronized timestamp is needed instead of this
        messageRequest.setTimestamp(now);
        // The sender is the cached self user, so the info message appears as sent by us.
        messageRequest.setSenderKey(sqliteStorageBean.getUserCache().getSelf().key());
        messageRequest.setReceiverKey(receiverKey);

        try {
            if (rec.isGroup()) {
                if (sendModifyGroupTimerMessage(receiverKey, timer) < 0) {
                    return null;
                }
            } else {
                this.signalBridge.sendModifyUserTimerMessage(receiverKey, timer);
                sqliteStorageBean.getRecipientData().setExpireMessages(receiverKey, timer);
                // TODO: transaction?
                int oldVersion = sqliteStorageBean.getRecipientData().findByKey(receiverKey).expireTimerVersion();
                sqliteStorageBean.getRecipientData().setExpireTimerVersion(receiverKey, oldVersion+1);
            }
            InfoMessage infoMessage = createTimerInfoMessage(timer);
            messageRequest.setInfoMessage(infoMessage);
            var messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
            messageListener.gotRecipientExpirationUpdate(receiverKey, timer);
            return getMessageByKey(messageKey);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.log(Level.SEVERE, "send expire timer message failed ", e);
        }
        return null;
    }
    
    /**
     * Returns the group manager's result, or -1 on an I/O failure; sendExpireTimerMessage treats
     * any negative value as failure.
     */
    public int sendModifyGroupTimerMessage(RecipientKey groupRecipientKey,  int timer) {
        GroupRecord group = groupService.getGroupByRecipientKey(groupRecipientKey);
        LOG.info("Need to update grouptimer to " + timer + " for group " + group.getGroupIdentifier() + " with rev = " + group.revision());
        try {
            return groupManager.updateGroupTimer(group, timer);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return -1;
        }
    }
    
    /**
     * Needs the account field to be loaded, because the sender is the account user.
     */
    private InsertMessageRequest createInfoMessageRequest(InfoMessage infoMessage, RecipientKey receiverKey, long timestamp) {
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setTimestamp(timestamp);
        messageRequest.setSenderKey(account.getUser().key());
        messageRequest.setReceiverKey(receiverKey);
        messageRequest.setInfoMessage(infoMessage);
        return messageRequest;
    }
    
    /**
     * Only remote deletion is supported; a local-only delete throws UnsupportedOperationException.
     * A contact gets the delete sent to its ACI, a group to the group. The row is then marked
     * deleted and the client told, even for a recipient of another type.
     */
    @Override
    public void deleteMessage(MessageKey messageKey, boolean remote) {
        LOG.info("Wave asks us to delete message " + messageKey+", remote = "+remote);
        // First get this message, sender should be in here
        MessageDbRecord dbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        
        RecipientRecord recipient = sqliteStorageBean.getRecipientData().findByKey(dbRecord.receiverKey());
        if (remote) {
            // send a remote delete to the contact or the group
            ServiceId destination = null;
            
            if (recipient.type() == RecipientRecord.Type.CONTACT) {
                UserDbRecord target = sqliteStorageBean.getUserData().findByRecipientKey(recipient.key());
                destination = target.aci();
                deleteUserMessage(destination, dbRecord.dateSent());
            } else if (recipient.isGroup()) {
                GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
                deleteGroupMessage(groupRecord, dbRecord.dateSent());
            } else {
                LOG.severe("We need to delete something that is not related to a contact or a group?!");
            }
            sqliteStorageBean.getMessageData().remoteDelete(messageKey);
            if (messageListener != null) {
                messageListener.gotMessageRemoved(recipient.key(), messageKey, remote);
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Send failures are logged; the caller still marks the message deleted.
     */
    private void deleteUserMessage(ServiceId target, long timestamp) {
        try {
            this.signalBridge.sendRemoteDeleteMessage(timestamp, target, null);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Any exception is logged; a group send failure still leaves the message marked deleted
     * locally.
     */
    private void deleteGroupMessage(GroupRecord myGroup, long timestamp) {
        try {
            this.signalBridge.sendRemoteDeleteMessage(timestamp, null, myGroup);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The reaction is stored and shown locally with the current time before it is sent, so a
     * failed send leaves the local reaction in place. Returns 0.
     */
    @Override
    public long sendReaction(String emoji, MessageKey messageKey, boolean remove) throws IOException {
        RecipientKey myRecipientKey = getAccount().getUser().recipient().key();
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        ReactionService rs = new ReactionService(sqliteStorageBean, messageListener);
        rs.storeAndNotifyReaction(emoji, remove, messageRecord.key(), messageRecord.receiverKey(), myRecipientKey, System.currentTimeMillis());
        signalBridge.sendReaction(emoji, messageRecord, remove);
        return 0;
    }

    /**
     * Must come before createAccount, which needs the provisioning manager created here.
     */
    @Override
    public void startProvisioning(ProvisioningClient provisioningClient) {
        LOG.info("We are requested to start the provisioning flow");
        provisioningManager = new ProvisioningManager(this, sqliteStorageBean, provisioningClient);
        provisioningManager.start();
    }

    /**
     * Like registerAccount, but without a number and token; failures become IllegalStateException.
     */
    @Override
    public void createPrimaryAccount() {
        try {
            // Create (fake) account with our database
            internalCreateAccount();
            signalBridge.registerAccount(aciStore);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("Could not create the primary account", ex);
        }
    }

    /**
     * Needs startProvisioning first. It creates the account through the provisioning manager,
     * stores the user with its ACI, PNI, number and profile key, then reloads the account,
     * credentials and local address before stopping provisioning.
     */
    @Override
    public void createAccount(ProvisioningProtos.ProvisionMessage pm, String deviceName, DeviceLinkOptions options, Consumer<String> updates) throws IOException {
        if (provisioningManager == null) {
            LOG.severe("We are asked to create an account, but there is no provisioningmanager yet. Aborting.");
            throw new IllegalArgumentException("No provisioningmanager created");
        }
        String nr = pm.getNumber();
        updates.accept("Creating local account");
        options.isCloudImport();
        options.isFileImport();
        options.isTransfer();
        options.getBackupPath();
        
        
        byte[] profileKey = provisioningManager.createAccount(nr, deviceName, aciStore, pniStore);
        // The service ids are read back from the stores that the provisioning manager filled.
        ServiceId.Aci aci = (ServiceId.Aci)aciStore.getServiceId();
        ServiceId.Pni pni = (ServiceId.Pni)pniStore.getServiceId();
        // store into database
        userService.storePniVerified(aci, pni, nr, profileKey);
        LOG.info("Created aci: " + aci + " of class " + aci.getClass());
        LOG.info("Created pni: " + pni + " of class " + pni.getClass());
        account = retrieveAccount(aci);
        credentialsProvider = aciStore.getCredentialsProvider();
        mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(), credentialsProvider.getE164());
        provisioningManager.stop();
    }

    /**
     * Runs on the common pool. An exception during the transfer, index creation or reset completes
     * the future exceptionally; failures in quote processing or starting downloads are only
     * logged.
     */
    @Override
    public CompletableFuture<Void> requestTransfer(Consumer<String> updates, byte[] ephemeralBackupKey, ServiceId.Aci aci) {
        return CompletableFuture.runAsync(() -> {
            this.signalBridge.requestTransfer(updates, ephemeralBackupKey, aci);
            LOG.info("Transfer ok, now create indexes");
            // After this, we need to do the following:
            sqliteStorageBean.createIndexes();
            // If we actually did a connection to a backup, we can get SQL errors!
            // Reset the sqlitestoragebean
            LOG.info("Indexes created");
            // The connection is reset after the transfer and index creation so later queries use
            // the imported data.
            sqliteStorageBean.resetConnection();
            LOG.info("sqlitestoragebean has been reset");
            //just retrieve new account
            account = retrieveAccount();
            LOG.info("Retrieved account");
            // And then let the client know about it, so that it can reflect the new number
            // Normally, this probably would be received in the first storage sync as well.
            messageListener.updateAccount(account);

            try {
                LOG.info("Start processQuotes");
                getMessageContentProcessor().processQuotes();
                LOG.info("Now start downloading attachments");
                attachmentService.startDownloading();
                LOG.info("Started downloading attachments");
            } catch (Exception ex) {
                ex.printStackTrace();
                LOG.log(Level.SEVERE, null, ex);
            }
        });
    }
    
    @Override
    public void unlink() {
        try {
            this.signalBridge.unlink();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public WaveStore getWaveStore() {
        return aciStore;
    }

    /**
     * Creates a signed prekey, 50 one-time EC prekeys, a last-resort Kyber prekey and 50 Kyber
     * prekeys for the given store, then uploads them all in one call. An invalid key is logged,
     * not thrown.
     */
    private void generateAndRegisterKeysForType(ServiceId.Kind type, WaveStore myWaveStore) throws IOException {
        // also generate all prekeys and ask server to store them
        try {
            KeyUtil keyUtil = new KeyUtil(myWaveStore);
            IdentityKeyPair identityKeypair = myWaveStore.getIdentityKeyPair();

            LOG.info("Generate signedPrekey and prekeys for " + type);
            SignedPreKeyRecord signedPreKey = keyUtil.generateSignedPreKey(identityKeypair, true);
            List<PreKeyRecord> records = keyUtil.generatePreKeys(50);
            KyberPreKeyRecord kyberLastResortRecord = keyUtil.generateAndStoreKyberPreKey(identityKeypair.getPrivateKey());
            List<KyberPreKeyRecord> kyberPrekeys = keyUtil.generateAndStoreKyberPreKeys(identityKeypair.getPrivateKey(), 50);

            accountManager.setPreKeys(type, identityKeypair.getPublicKey(), signedPreKey, records, kyberLastResortRecord, kyberPrekeys);
            LOG.info("Finished generateAndRegisterKeys");

        } catch (InvalidKeyException ex) {
            LOG.log(Level.SEVERE, "Wrong key", ex);
        }
    }

    
    /**
     * Fetches the group from the server by its master key; returns null on an I/O failure.
     */
    public RecipientRecord createGroupRecipient(SignalServiceProtos.GroupContextV2 groupContextV2) {
        try {
            LOG.info("We need to create a new GroupRecipient");
            GroupRecord groupRecord = retrieveGroupFromMasterKeyBytes(groupContextV2.getMasterKey().toByteArray());
            LOG.info("Created a group: " + groupRecord);
            return groupRecord.recipient();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }    
    
    /**
     * Each part of the call message is checked on its own, so one message can carry, for example,
     * an offer plus ICE updates. Any Throwable is logged and the rest of incoming processing
     * continues.
     */
    public void processCallMessage(SignalServiceProtos.Content content, UserRecord sender, int senderDeviceId, long timestamp) {
        // handle callMessage
        SignalServiceProtos.CallMessage callMessage = content.getCallMessage();
        LOG.info("Process callmessage");
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("we got a callmsg, Content = " + content + " and callmessage = " + callMessage + " and timestamp = " + timestamp);
        }
        try {
            if (callMessage.hasOpaque()) {
                handleCallOpaqueMessage(sender.aci(), senderDeviceId, callMessage.getOpaque());
            }
            if (callMessage.hasOffer()) {
                handleCallOfferMessage(content, callMessage.getOffer(), sender, senderDeviceId, timestamp);
            }
            if (callMessage.hasAnswer()) {
                handleCallAnswerMessage(content, callMessage.getAnswer(), sender, senderDeviceId);
            }
            if (callMessage.hasHangup()) {
                handleHangupMessage(callMessage.getHangup(), timestamp);
            }
            if (!callMessage.getIceUpdateList().isEmpty()) {
                handleIceMessages(content, callMessage.getIceUpdateList(), senderDeviceId);
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error processing callmessage. We ignore and proceed", t);
            // this is not a big deal, the client doesn't need to notice this.
        }
        LOG.info("Handled callmsg");
        
    }

    private void handleCallOpaqueMessage(ServiceId.Aci aci, int senderDeviceId, SignalServiceProtos.CallMessage.Opaque omsg) {
        // report to callmanager
        LOG.info("handle opaque message from " + aci);
        waveCallManager.receivedOpaqueMessage(aci, senderDeviceId, omsg.getData().toByteArray());
        LOG.info("handled opaque call.");
    }

    /**
     * Only a non-null call created from the offer is sent to the client.
     */
    void handleCallOfferMessage(SignalServiceProtos.Content content, SignalServiceProtos.CallMessage.Offer message, UserRecord sender, int senderDeviceId, long timestamp) {
        // create a Call instance and pass it to callmanager
        // TODO: check if we have a null sender here ...
        Call call = waveCallManager.handleCallOfferMessage(content, message, sender, senderDeviceId, timestamp);

        if (call != null) {
            messageListener.gotCallUpdate(call);
        } else {
            LOG.info("No call created, offer is ignored.");
        }
    }
    
    /**
     * The sender must have a service id, since Optional.get throws otherwise. Any failure in the
     * call manager becomes IllegalArgumentException, which processCallMessage catches.
     */
    private void handleCallAnswerMessage(SignalServiceProtos.Content content, SignalServiceProtos.CallMessage.Answer message, UserRecord sender, int senderDeviceId) {
        long callId = message.getId();
        ServiceId senderId = sender.getServiceId().get();
        SignalServiceAddress senderAddress = new SignalServiceAddress(senderId);
        try {
            waveCallManager.receivedAnswer(callId, content, message, senderAddress, senderDeviceId);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * When the call manager reports the hangup as handled, the client is sent a null call.
     */
    private void handleHangupMessage(SignalServiceProtos.CallMessage.Hangup hm, long timestamp) {
        // report to callmanager
        if (waveCallManager.handleHangupSignalMessage(hm, timestamp, localDeviceId)) {
            messageListener.gotCallUpdate(null);
        }
    }

    /**
     * Looks up the call by id; SQL errors are logged and no info message is written.
     */
    public void clientNotifyCallMessage(long callId, InfoMessage.Type type, long timestamp) {
        try {
            CallKey callKey = sqliteStorageBean.getCallData().findByCallId(callId);
            clientNotifyCallMessage(callKey, type, timestamp);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Writes an info message of the given type into the call's conversation and sends the stored
     * record to the client.
     */
    public void clientNotifyCallMessage(CallKey callKey, InfoMessage.Type type, long timestamp) {
        CallDbRecord callRecord = sqliteStorageBean.getCallData().findByKey(callKey);
        // at this point we should have the information we need on this dbrecord
        RecipientKey key = callRecord.conversationRecipient().key();
        // TODO: data!
        InfoMessage infoMessage = new InfoMessage(type);
        var imr = createInfoMessageRequest(infoMessage, key, timestamp);
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(imr);
        MessageRecord messageRecord = getMessageByKey(messageKey);
        messageListener.gotMessageRecord(messageRecord);
    }
    
    /**
     * A null list is logged and ignored rather than thrown.
     */
    private void handleIceMessages(SignalServiceProtos.Content content, List<SignalServiceProtos.CallMessage.IceUpdate> icemessages, int senderDeviceId) {
        if (icemessages == null) {
            LOG.log(Level.SEVERE, "Null icemessages, should be fatal!", new NullPointerException());
            return;
        }
        LOG.info("We will handle  " + icemessages.size() + " received iceMessages");
        waveCallManager.handleReceivedIceCandidates(senderDeviceId, icemessages);
        LOG.info("Handled receivedIceMessage");
    }

    /**
     * Decrypts one envelope with a new cipher per call, which gets its own new lock rather than
     * the shared one. It returns null for an envelope with no destination, one not addressed to
     * our ACI or PNI, a PNI envelope that carries a source, one without a session, and a
     * duplicate. Other decrypt errors propagate.
     */
    public SignalServiceCipherResult mydecrypt(SignalServiceEnvelope ssenvelope) throws Exception {
        LOG.info("Decrypt with acistore = " + aciStore + " with sid = " + aciStore.getServiceId());

        // We should use a mutex for this store and that earlier cipher class. Locktest?
        // And probably we are not thread safe for using aciStore etc.
        // Maybe not for this getProtocolStore method
                
        MySignalCipher cipher = new MySignalCipher(mySignalServiceAddress,
                localDeviceId, 
                aciStore, 
                new LockImpl(), 
                SignalBridge.getCertificateValidator(),
                signalBridge.getNetworkConfiguration());
        ServiceId.Aci aci = credentialsProvider.getAci();
        ServiceId.Pni pni = credentialsProvider.getPni();
        SignalServiceCipherResult answer = null;
        int myHash = Objects.hashCode(ssenvelope);
        try {
            int bl = ssenvelope.getContent().length;
            LOG.info("I need to decrypt envelope " + myHash + " with " + bl + " bytes and ts = " + ssenvelope.getTimestamp());
            SignalServiceProtos.Envelope envelope = ssenvelope.getEnvelope();
            ServiceId destination = envelope.hasDestinationServiceId() ? ServiceId.parseFromString(envelope.getDestinationServiceId())
                    : null;
            LOG.info("DESTID = "+(destination == null ? null : destination.toServiceIdString())+" and aci = " + credentialsProvider.getAci().toServiceIdString());
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("envelope = " + ssenvelope.getEnvelope());
            }
            if (destination == null) {
                LOG.log(Level.SEVERE, "Got envelope without destination address, ignore!");
                return null;
            }
            // we should have a valid destination, which equals our number or our uuid
            if (!aci.equals(destination) && !pni.equals(destination)) {
                LOG.log(Level.SEVERE, " Got envelope with destination that is not us: " + destination);
                return null;
            }


            if (pni.equals(destination) && envelope.hasSourceServiceId()) {
                LOG.info("Received a message at our PNI. Marking as needing a PNI signature");
                LOG.log(Level.SEVERE, "NOT SUPPORTED!");
                return null;
            }

            answer = cipher.decrypt(ssenvelope.getEnvelope(), ssenvelope.getServerDeliveredTimestamp());
            // A sender key distribution message inside the content is processed into the ACI store
            // right after decryption.
            if (answer.getContent().hasSenderKeyDistributionMessage()) {
                handleSenderKeyDistributionMessage(envelope, 
                        answer.getMetadata().getSourceServiceId(), 
                        answer.getMetadata().getSourceDeviceId(), 
                        new SenderKeyDistributionMessage(answer.getContent().getSenderKeyDistributionMessage().toByteArray()), signalServiceDataStore.aci());
            }
            LOG.info("Decryption done.");
        } catch (ProtocolNoSessionException e) {
            // We need to send a null message
            SignalServiceAddress address = new SignalServiceAddress(e.getSenderAci());
            // When no session exists, a null message is sent to the sender's ACI and null is
            // returned.
            signalBridge.sendNullMessage(address);
        } catch (ProtocolDuplicateMessageException pdme) {
            LOG.warning("We got a duplicate message, ignore this message. " + pdme);
        }
        
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("mydecrypt will return " + answer);
        }
        return answer;
    }


    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage sssm, UserRecord sender, RecipientRecord threadRecipient) throws InvalidMessageException, IOException {
        syncMessageProcessor.processSyncMessage(envelope, sssm, sender, threadRecipient);
    }
    
    /**
     * A null ACI throws. A missing user record is only logged, and the profile is still fetched
     * with a null recipient key.
     */
    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.Aci aci,  byte[] profileKeyBytes) {
        if (aci == null) {
            throw new IllegalArgumentException("Empty ACI");
        }
        Optional<UserRecord> userRecord = userService.getOptionalUserByServiceId(aci);
        RecipientKey recipientKey = userRecord.map(user -> 
                user.recipient().key())
                .orElse(null);
        
        if (recipientKey == null) {
            LOG.severe("Can't find a record for a user which profile we have to retrieve!");
        }
        
        return retrieveAndStoreProfile(aci, profileKeyBytes, recipientKey);
    }    
    
    private CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.Aci aci, byte[] profileKeyBytes, RecipientKey recipientKey) {
        // TODO Actually, we should check if we hae a profileKey, and if not, request one
        // from the owner through an incomplete sessionBuilder
        // if we don't have a sessionStore (and we don't get one from the contact sent) then
        // we need to send the own profileKey through an sync incomplete sessionbuilder
        
        return profileManager.retrieveAndStoreProfile(aci, profileKeyBytes, recipientKey);
    }
    
    /**
     * Applies reads done on other devices: it starts expiry timers, keeps the newest read time per
     * conversation, moves each channel's lastRead forward and reports unread counts. The first
     * entry whose sender or message cannot be found ends the method, so later entries and the
     * channel updates are not processed.
     */
    private void processReadMessages(List<SignalServiceProtos.SyncMessage.Read> messages, long expireStarted) {
        // We should be able to get different readarrays for different conversations (receiverkey's)
        Map<RecipientKey, Long> receiverKey_timestamp = new HashMap<>();
        // these are read message on other devices, we need to process the reads
        //       (1) lookup to whom (which conversation) this is related
        //       (2) send a Wave message to the Client to notify this. This will also include the conversation key
        //           and up to which timestamp
        boolean notifyCollector = false;
        for (SignalServiceProtos.SyncMessage.Read msg: messages) {
            ServiceId senderId = new ServiceId.Aci(UUID.fromString(msg.getSenderAci()));
            UserRecord sender = this.userService.getUserByServiceId(senderId);
            if (sender == null) {
                LOG.info("Can't find sender from read notification");
                return;
            }
            MessageDbRecord message = sqliteStorageBean.getMessageData()
                    .getByFromRecipientKeyAndDateSent(sender.recipient().key(), msg.getTimestamp());
            if (message == null) {
                LOG.info("Can't find message from read notification, might be expired and deleted");
                return;
            }
            LOG.info("Got read message for " + message.receiverKey()+" with expin = "+message.expiresIn()+" and started = "+message.expireStarted());
            // Set the expirationStarted
            if (message.expiresIn() > 0 && message.expireStarted() == 0) {

                sqliteStorageBean.getMessageData().updateExpireStarted(message.key(), expireStarted);
                LOG.info("expireStarted = " + expireStarted + " and exp = "+message.expiresIn() + " for " + message.key());
                // to trigger the timing for the messageCollector from here
                notifyCollector = true;
            }

            // Only the newest read per conversation is kept; reads at 100 and 250 for one
            // conversation leave 250.
            Long v = receiverKey_timestamp.get(message.receiverKey());
            if (v == null || v < msg.getTimestamp()) {
                // Only store the highest timestamp here
                receiverKey_timestamp.put(message.receiverKey(), msg.getTimestamp());
            }
        }
        if (notifyCollector) {
            messageCollector.trigger();
        }
        
        Set<ChannelKey> channelKeys = new HashSet<>();
        for (Map.Entry<RecipientKey, Long> entry: receiverKey_timestamp.entrySet()) {
            RecipientKey receiverKey = entry.getKey();
            long time = entry.getValue();
            
            // Find and update channel here
            ChannelRecord channelRecord = getChannelByRecipientKey(receiverKey);
            // A channel is only updated when the synced time is newer than its current lastRead.
            if (time > channelRecord.lastRead()) {
                channelKeys.add(channelRecord.key());
                sqliteStorageBean.getChannelData().updateLastRead(channelRecord.key(), time);
                // Get the messageDbRecords
                int unreadCount = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(receiverKey, time);
                LOG.info("check unread messages will return " + unreadCount);
                // Now let Wave know about the changes
                // This means the change in the channelRecord for the client (including calcLastSeen) + number of messages unread
                messageListener.gotReadUpdate(receiverKey, time, unreadCount);
            }
        }
        // Each updated channel is checked again through checkUnreadMessagesForChannel, which sends
        // another read update to the client.
        channelKeys.forEach(k -> {
            checkUnreadMessagesForChannel(k);
        });
    }
    
    /**
     * Counts messages after the channel's lastRead and reports the count to the client if a
     * listener is set; the count is returned either way.
     */
    public int checkUnreadMessagesForChannel(ChannelKey channelKey) {
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
                int unreadCount = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(channelRecord.recipient().key(),
                        channelRecord.lastRead());
                LOG.info("check unread messages will return " + unreadCount);
                // Now let Wave know about the changes
                // This means the change in the channelRecord for the client (including calcLastSeen) + number of messages unread
        if (messageListener != null) {
            messageListener.gotReadUpdate(channelRecord.recipient().key(), channelRecord.lastRead(), unreadCount);
        }
        return unreadCount;
    }

    // TODO add param: Optional dateSent + userKey to do search for a user
    @Override
    public List<ChannelRecord> searchChannels(String query, int limit, int offset) {
        return sqliteStorageBean.getChannelData().queryChannels(query, limit, offset);
    }

    /**
     * The ProfileKey constructor checks the bytes and throws for invalid input, which is caught
     * and logged. The client is sent the updated user only after the asynchronous fetch succeeds.
     */
    @Override
    public void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] pkb) {
        try {
            LOG.info("Trying to get profile for "+uuid.toString());
            // validate the profile key bytes
            new ProfileKey(pkb);
            ServiceId.Aci aci = new ServiceId.Aci(uuid);
            CompletableFuture<SignalServiceProfile> fut = retrieveAndStoreProfile(aci, pkb);
            fut.thenAccept(ssp -> {
                LOG.info("Got new profile, notify client");
                messageListener.updateUser(userService.getUserByServiceId(aci));
            }).exceptionally((ex) -> {
                LOG.severe("Got exception! " + ex);
                return null;
            });
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        }

    }
    
    @Override
    public List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey) {
        return sqliteStorageBean.getReceiptData().findByMessageKey(messageKey);
    }
    
    /**
     * The binary form wins when it is non-empty. Otherwise the string form is used; when both are
     * empty or null, or parsing fails, IllegalArgumentException is thrown.
     */
    public static ServiceId getPlainOrBinaryServiceId(final String serviceIdString, final ByteString serviceIdBytes) {
        if (serviceIdBytes != null && !serviceIdBytes.isEmpty()) {
            final var bin = serviceIdBytes.toByteArray();
            try {
                return ServiceId.parseFromBinary(bin);
            } catch (ServiceId.InvalidServiceIdException ex) {
                LOG.severe("Error parsing binary serviceId " + Goodies.obfuscate(bin));
                throw new IllegalArgumentException("Invalid binary serviceId", ex);
            }
        } else if (serviceIdString != null && !serviceIdString.isEmpty()) {
            try {
                return ServiceId.parseFromString(serviceIdString);
            } catch (ServiceId.InvalidServiceIdException ex) {
                LOG.severe("Error parsing binary serviceIdString " + serviceIdString);
                throw new IllegalArgumentException("Invalid plaintext serviceId", ex);
            }
        }  else {
            throw new IllegalArgumentException("No serviceIdString or serviceIdBytes provided");
        }
    }
    
    /**
     * The target message is found by the target author's recipient and its sent timestamp;
     * IllegalArgumentException is thrown when it is missing. With the thumb-switch cheat on, the
     * emoji bytes are flipped before storing.
     */
    public void processIncomingReaction(SignalServiceProtos.DataMessage.Reaction reaction, RecipientKey senderKey, long msgTimestamp) {
        UserRecord user = this.userService.getUserByServiceId(getPlainOrBinaryServiceId(reaction.getTargetAuthorAci(), reaction.getTargetAuthorAciBinary()));
        MessageDbRecord originalMessage = this.sqliteStorageBean.getMessageData()
                .getByFromRecipientKeyAndDateSent(user.recipient().key(), reaction.getTargetSentTimestamp());
        if (originalMessage == null) {
            throw new IllegalArgumentException("Could not find reaction with timestamp " + reaction.getTargetSentTimestamp() + " and userkey = " + user.recipient().key().serialize());
        }

        LOG.info("REACTION, senderKey = " + senderKey + ", targetauthoraci = " + reaction.getTargetAuthorAci());
        ReactionService rs = new ReactionService(sqliteStorageBean, messageListener);
        String emoji = reaction.getEmoji();
        if (hasCheatFor(CheatManager.CHEAT_INCOMING_THUMB_SWITCH)) {
            // new String uses the platform default charset to decode the flipped bytes.
            emoji = new String(CheatManager.flipThumbsUpDown(reaction.getEmojiBytes().toByteArray()));
        }
        rs.storeAndNotifyReaction(emoji, reaction.getRemove(), originalMessage.key(), originalMessage.receiverKey(), senderKey, msgTimestamp);
    }

    /**
     * Runs on the calling thread; initialize submits it to the executor instead.
     */
    public void syncStorage() {
        LOG.info("SyncStorage, delegate to StorageManager");
        storageManager.syncStorage();
        LOG.info("SyncStorage done");
    }

    /**
     * Returns null both for bytes that aren't a valid group identifier and for groups that aren't
     * stored.
     */
    public GroupRecord getGroupByGroupIdentifier(byte[] groupIdentifierBytes) {
        try {
            return sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(new GroupIdentifier(groupIdentifierBytes)).orElse(null);
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }        
    }
    
    /**
     * Stores the group record first, then refreshes it from the server. A null result means the
     * server refused access, so the client is not told. Invalid master key bytes become
     * IllegalArgumentException, and I/O errors are logged.
     */
    void processGroup(SignalStorageRecord signalStorageRecord) {
        StorageRecord storageRecord = signalStorageRecord.getRecord();
        LOG.info("Process (group) storageRecord " + storageRecord);
        final var groupV2Record = storageRecord.getGroupV2();
        try {
            final var groupMasterKey = new GroupMasterKey(groupV2Record.getMasterKey().toByteArray());
            // store the grouprecord into the database
            sqliteStorageBean.getGroupData().createOrUpdate(signalStorageRecord.getId(), groupV2Record);
            
            GroupRecord group = retrieveGroupFromMasterKeyBytes(groupMasterKey.serialize());
            if (group == null) {
                LOG.info("Could not retrieve group from signalgrouprecord, maybe we left?");
                return;
            }

            // and let the messagelistener know about this
            messageListener.updateGroupRecord(group);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * Contacts without an ACI are skipped. Others are stored, and a profile fetch is queued on the
     * worker for contacts not marked unregistered. The stored identity key for device 1 is
     * compared with the record's key, and the client is sent the stored user.
     */
    void processContact(SignalStorageRecord signalStorageRecord, ExecutorService workerService) {
        StorageRecord storageRecord = signalStorageRecord.getRecord();
        LOG.info("Process signalSR = " + signalStorageRecord);
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Process storageRecord = " + storageRecord);
        }
        ContactRecord scr = storageRecord.getContact();
        if (scr.getAci() == null || scr.getAci().isEmpty()) {
            LOG.warning("We have a contact without an ACI, which we don't add for now.");
        } else {
            String aciUuid = scr.getAci();
            LOG.info("processing " + aciUuid+" with pni = "+scr.getPni()+" and nr = " + scr.getE164()+" and hidden = "+scr.getHidden() + "and muteuntil = " + scr.getMutedUntilTimestamp()+ " and uts = "+scr.getUnregisteredAtTimestamp());
            UserRecord user = userService.storeContactRecord(signalStorageRecord.getId(), scr);
            final var pkb = scr.getProfileKey().toByteArray();
            LOG.info("We have a profile");
            // An unregistered timestamp of 0 means the contact is still registered, so its profile
            // is fetched.
            if (scr.getAci() != null && scr.getUnregisteredAtTimestamp() == 0) {
                LOG.info("Send a job to workerService from thread " + Thread.currentThread());
                workerService.submit(() -> {
                    LOG.severe("SHOULD retrieving profile for " + aciUuid);
                    retrieveAndStoreProfile(new ServiceId.Aci(UUID.fromString(aciUuid)), pkb, user.recipient().key());
                    LOG.severe("DID NOT retrieving profile for " + aciUuid);
                });
            }
            // now let's check if there's an identitykey we should store
            IdentityStoreRecord oldIdentity = sqliteStorageBean.getIdentityData().findByAddress(new SignalProtocolAddress(aciUuid, 1));
            if (oldIdentity == null) {
                LOG.info("No identity key for " + scr.getAci());
            } else {
                // We probably already have this identitykey, but let's get the one from the contactrecord as well
                byte[] newb = scr.getIdentityKey().toByteArray();
                // Identity keys are compared byte for byte in serialized form; a change is only
                // logged.
                if (Arrays.equals(newb, oldIdentity.identityKey().getPublicKey().serialize())) {
                    LOG.info("IdentityKey for " + scr.getAci() + " did not change");
                } else {
                    LOG.info("We have a new identityKey for " + scr.getAci());
                    // TODO: save the identitykey and notify the UI
                }
            }

            // now let the messagelistener know about this
            messageListener.updateUser(userService.getUserByUserKey(user.key()));
        }
    }
    
    /**
     * Needs the cached account. Writes the record into the user, preference and account stores,
     * applies pins, then clears or downloads the avatar depending on the avatar path. The account
     * is reloaded and sent to the client; any failure is only logged.
     */
    void processAccount(SignalStorageRecord signalStorageRecord) {
        LOG.info("Before processing, account = " + account.getUser().aci());
        StorageId storageId = signalStorageRecord.getId();
        StorageRecord storageRecord = signalStorageRecord.getRecord();
        AccountRecord accountRecord = storageRecord.getAccount();
        try {
            LOG.info("Process account record");
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("record = " + accountRecord);
            }
            userService.storeAccountRecord(storageId, account.getUser().key(), accountRecord);
            sqliteStorageBean.preference().storeAccountRecord(accountRecord);
            sqliteStorageBean.account().storeAccountRecord(accountRecord);
            processPinnedInfo(accountRecord);
            String avatarUrl = accountRecord.getAvatarUrlPath();
            // An empty avatar path means the account has no avatar, so the local file is removed.
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                LOG.info("Account explicitly has no avatar");
                avatarHelper.clearAvatarFile(getAccount().getUser().recipient().key());
            } else {
                LOG.info("Account has avatar");
                ProfileKey pk = new ProfileKey(accountRecord.getProfileKey().toByteArray());
                storeAvatar(avatarUrl, pk, getAccount().getUser().recipient().key());
            }

            this.account = retrieveAccount();

            LOG.info("Inform messageListener about our account");
            if (this.messageListener != null) {
                LOG.info("We should inform the app about a new account for " + account.getUser().aci());
                this.messageListener.updateAccount(this.account);
            }
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "This is a real major error, please report.", ex);
        }
    }
    
    /**
     * Makes channel pins match the account record. Every channel pinned beforehand that the record
     * no longer lists is unpinned. For example, A and B pinned with a record listing B and C
     * leaves B and C pinned and A unpinned.
     */
    void processPinnedInfo(AccountRecord accountRecord) throws SQLException {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Process pinned info for " + accountRecord);
        }
        List<ChannelRecord> allRecords = sqliteStorageBean.getChannelData().findAll();
        // Snapshot of the channels pinned before this update; each one listed again is removed
        // from it below.
        ArrayList<ChannelRecord> oldPinned = allRecords.stream().filter(r -> r.pinned())
                .collect(Collectors.toCollection(ArrayList::new));

        if (accountRecord.getPinnedConversationsCount() > 0) {
            for (AccountRecord.PinnedConversation conv: accountRecord.getPinnedConversationsList()) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Process conv "+ conv);
                }
                ChannelKey channelKey = null;

                if (conv.hasContact()) {
                    String serviceId = conv.getContact().getServiceId();
                    try {
                        // Either this is serviceid or uuid
                        ServiceId realServiceId = ServiceId.parseFromString(serviceId);
                        UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(realServiceId);

                        channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(user.recipientKey());
                    } catch (ServiceId.InvalidServiceIdException ex) {
                        LOG.severe("Wrong serviceId: " + serviceId);
                    }
                }
                // For a group entry, the channel is found through the group stored for its master
                // key.
                if (conv.hasGroupMasterKey()) {
                    byte[] gmk = conv.getGroupMasterKey().toByteArray();
                    GroupRecord groupRecord = this.groupService.getGroupByMasterKey(gmk);
                    channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(groupRecord.recipient().key());
                }

                if (channelKey != null) {
                    boolean pinned = sqliteStorageBean.getChannelData().pin(channelKey);
                    ChannelRecord cr = sqliteStorageBean.getChannelData().findByKey(channelKey);
                    if (this.messageListener != null) {
                        this.messageListener.recipientUpdateNeeded(cr.recipient().key());
                    }
                    // Remove from oldPinned list
                    oldPinned.remove(cr);
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.finest("channel = " + cr);
                    }
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.finer("Pinning channel resulted in " + pinned);
                    }
                } //else we don't have that record (yet?) Should we queue for later processing?

            }
        }
        
        // Unpin the old pinnedness
        if (oldPinned.size() > 0) {
            LOG.info("We need to unpin " + oldPinned.size() + " elements.");
            // TODO: all these are sql functions, wrap into transaction?
            
            for (ChannelRecord oldOne: oldPinned) {
                sqliteStorageBean.getChannelData().unpin(oldOne.key());
                if (messageListener != null) {
                    messageListener.recipientUpdateNeeded(oldOne.recipient().key());
                }
            }
        }
    }
    
    
    
    /**
     * Downloads the encrypted avatar to a temporary file, decrypts it with the profile key while
     * storing it, and deletes the temporary file in finally, even after a failure.
     */
    void storeAvatar(String urlPath, ProfileKey pk, RecipientKey recipientKey) throws IOException {
        // TODO refactor this to the avatarhelper
        File avatarFile = Files.createTempFile("avt", "prof").toFile(); 
        try {
            signalBridge.getNetworkAPI().retrieveProfileAvatar(urlPath, avatarFile);
            ProfileCipherInputStream is = new ProfileCipherInputStream(new FileInputStream(avatarFile), pk);
            avatarHelper.setAvatar(recipientKey, is);
        } finally {
            avatarFile.delete();
        }
    }
    
    /**
     * The bridge returns the group avatar as a stream, which is stored for the recipient; the
     * stored path is returned.
     */
    Path storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {
        InputStream is = this.signalBridge.storeGroupAvatar(urlPath, gsp, recipientKey);
        return avatarHelper.setAvatar(recipientKey, is);
    }    
    
    /**
     * Fetches the group state from the server first; null means no access and leaves the database
     * untouched. A missing local row is then created. The avatar is downloaded when its URL is
     * non-empty, the stored group is updated with a null avatar path otherwise, and the updated
     * row is read back.
     */
    public GroupRecord retrieveGroupFromMasterKeyBytes(byte[] masterKeyBytes) throws IOException {
        try {
            LOG.info("We will ask the server to retrieve a group with known master key");
            GroupMasterKey groupMasterKey = new GroupMasterKey(masterKeyBytes);
            // requestDecryptedGroup returns null only for a 403; other server errors throw
            // IllegalArgumentException.
            DecryptedGroup decryptedGroup = requestDecryptedGroup(groupMasterKey); 
            if (decryptedGroup == null) {
                LOG.warning("We can't get a decryptedgroup for these mkb, return null");
                return null;
            }
            
            // We probably also need to check if we have to update the group
            GroupRecord group = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            if (group == null) {
                group = createNewGroup(masterKeyBytes);
            }
            String avatarPathString = null;

            if (decryptedGroup != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("We will update group named " + decryptedGroup.getTitle());
                }
                Path avatarPath;
                // We can update the group info
                // Should check if the revision has been updated
                // Group title and avatar
                String avatarUrl = decryptedGroup.getAvatar();
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("finer for " + decryptedGroup.getTitle() + " = " + avatarUrl);
                    // If there is no updated avatar, we should remove the existing
                }
                if (!avatarUrl.isEmpty()) {
                    avatarPath = storeGroupAvatar(avatarUrl, GroupSecretParams.deriveFromMasterKey(groupMasterKey), group.recipient().key());
                    avatarPathString = avatarPath.toString();
                } 
                // we should actually depends on internalgroupupdate messages to do this
                // so, not really updateWithAvatar, but just update with this info, and then update in the lower level if
                // the corresponding userinfo in the membership actually changed
                sqliteStorageBean.getGroupData().updateWithAvatar(groupMasterKey, decryptedGroup, avatarPathString);
                // Read again so the returned record includes the title, members and avatar just
                // written.
                group = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            } else {
                // TODO: group missing info??
                LOG.info("No decrypted group could be obtained for this group. Return stored version.");
            }

            return group;
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }

    /**
     * Creates a local group row holding only the master key, under a storage id made of 32 random
     * bytes.
     */
    private GroupRecord createNewGroup(byte[] mkb) {
        byte[] idb = new byte[32];
        (new SecureRandom()).nextBytes(idb);

        GroupV2Record.Builder builder = GroupV2Record.newBuilder();
        builder.setMasterKey(ByteString.copyFrom(mkb));
        final var key = sqliteStorageBean.getGroupData().createOrUpdate(StorageId.forGroupV2(idb), builder.build());

        return sqliteStorageBean.getGroupData().findByKey(key);
    }

    
    /**
     * Processes a sender key distribution message from the given sender and device into the sender
     * key store, guarded by the shared lock.
     */
    private void handleSenderKeyDistributionMessage(SignalServiceProtos.Envelope envelope, ServiceId serviceId, int deviceId, SenderKeyDistributionMessage message, SignalServiceAccountDataStore senderKeyStore) {
        LOG.info("Handle SKDM for " + serviceId);
        SignalProtocolAddress sender = new SignalProtocolAddress(serviceId.toServiceIdString(), deviceId);
        new SignalGroupSessionBuilder(lock, new GroupSessionBuilder(senderKeyStore)).process(sender, message);
    }    

    void processCallEnded(CallDbRecord dbRecord) {
        // This might be triggered when a call has arrived unanswered and has ended.
        // We should store a callrecord, so that the causing call initiator can see
        // the "missed call" etc.
        // this means, we should store an infoMessage, and then forward that to the
        // client for rendering.
        LOG.severe("CALL ENDED, NEED TO PROCESS INFO AND ADD CALLRECORD");
    }

    /**
     * Derives the group secret params from the master key and fetches the group with a fresh
     * authorization. A 403 returns null; any other response code or verification error becomes
     * IllegalArgumentException.
     */
    private DecryptedGroup requestDecryptedGroup(GroupMasterKey groupMasterKey) {
        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(groupMasterKey);
        // maybe we need to verify the credential?? We'd need a group for that
        
        GroupsV2AuthorizationString authorization = accountManager.getAuthorization(groupSecretParams);
        try {
            return accountManager.getGroupsV2Api().getGroup(groupSecretParams, authorization);
        } catch (NonSuccessfulResponseCodeException e) {
            final var res = e.getCode();
            if (res == 403) {
                LOG.info("No permission to get this group info");
            } else {
                throw new IllegalArgumentException(e);
            }
            LOG.info("We were requested to decrypt a group that we're not a member of, return null");
            return null;
        } catch (IOException | InvalidGroupStateException | VerificationFailedException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Maps a protocol style number to the local style; an unknown number is logged and gives NONE
     * instead of failing.
     */
    public static BodyRange.Style getStyleFromProto(int protoStyle) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Need to process proto BodyRange with style = " + protoStyle);
        }
        return switch (protoStyle) {
            case SignalServiceProtos.BodyRange.Style.BOLD_VALUE ->
                BodyRange.Style.BOLD;
            case SignalServiceProtos.BodyRange.Style.ITALIC_VALUE ->
                BodyRange.Style.ITALIC;
            case SignalServiceProtos.BodyRange.Style.SPOILER_VALUE ->
                BodyRange.Style.SPOILER;
            case SignalServiceProtos.BodyRange.Style.STRIKETHROUGH_VALUE ->
                BodyRange.Style.STRIKETHROUGH;
            case SignalServiceProtos.BodyRange.Style.MONOSPACE_VALUE ->
                BodyRange.Style.MONOSPACE;
            default -> {
                LOG.warning("Unrecognized style: " + protoStyle);
                yield BodyRange.Style.NONE;
            }
        };
    }
    
    /**
     * Stores the mute time through the storage manager, then syncs storage on the calling thread;
     * returns false when either step fails with a key or I/O error.
     */
    @Override
    public boolean updateMuteUntil(RecipientKey recipientKey, long muteUntil) {
        try {
            this.storageManager.setMuteUntil(recipientKey, muteUntil);
            syncStorage();
            return true;
        } catch (IOException | InvalidKeyException ex) {
            ex.printStackTrace();
            System.getLogger(EquationManager.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            return false;
        }
    }

    /**
     * A null ACI means the change was made by us.
     */
    InfoMessage createTimerInfoMessage(int timer) {
        return createTimerInfoMessage(timer, null);
    }
    
    /**
     * Picks one of four info types. Timer 0 with no ACI gives "disabled by me"; timer 3600 with an
     * ACI gives "changed by other" with that ACI and "3600".
     */
    public InfoMessage createTimerInfoMessage(int timer, ServiceId.Aci aci) {
        // Update InfoMessage to reflect the change in a conversation
        InfoMessage message;
        if (aci == null) {
            // Timer change by me
            message = timer == 0 ? new InfoMessage(InfoMessage.Type.INFO_TIMER_DISABLED_ME)
            : new InfoMessage(InfoMessage.Type.INFO_TIMER_ME, String.valueOf(timer));
        } else {
            // Timer change by someone else
            message = timer == 0 ? new InfoMessage(InfoMessage.Type.INFO_TIMER_DISABLED_OTHER, aci.toServiceIdString())
            : new InfoMessage(InfoMessage.Type.INFO_TIMER_OTHER, aci.toServiceIdString(), String.valueOf(timer));
        }
        return message;
    }    

    /**
     * Each network option below is a stored boolean preference that defaults to false when absent.
     */
    @Override
    public boolean isUseProxy() {
        return sqliteStorageBean.preference().getBoolean("proxy.use", false);
    }

    @Override
    public void setUseProxy(boolean v) {
        sqliteStorageBean.preference().putBoolean("proxy.use", v);
    }
    
    @Override
    public boolean isUseQuic() {
        return sqliteStorageBean.preference().getBoolean("useQuic", false);
    }

    @Override
    public void setUseQuic(boolean v) {
        sqliteStorageBean.preference().putBoolean("useQuic", v);
    }

    @Override
    public boolean isUseAW() {
        return sqliteStorageBean.preference().getBoolean("useAW", false);
    }

    @Override
    public void setUseAW(boolean v) {
        sqliteStorageBean.preference().putBoolean("useAW", v);
    }

    /**
     * Final because the constructor calls it while building the configuration.
     */
    @Override
    public final boolean isUseLibsignalNet() {
        return sqliteStorageBean.preference().getBoolean("useLibsignalNet", false);
    }

    @Override
    public void setUseLibsignalNet(boolean v) {
        sqliteStorageBean.preference().putBoolean("useLibsignalNet", v);
    }
    
    @Override
    public ChannelRecord getChannelByKey(ChannelKey key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<SearchMessageRecord> searchMessages(String query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<SearchMessageRecord> searchMessagesByRecipientKey(String query, RecipientKey recipientKey) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<StickerPackRecord, List<StickerRecord>> getStickerPacks() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void storeReactionRecord(CreateReactionRequest reactionRecord) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendReaction(RecipientKey destinationKey, RecipientKey authorKey, String emoji, MessageKey targetMessageKey, boolean remove) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long sendGroupReaction(GroupRecord group, RecipientKey authorKey, String emoji, MessageKey targetMessageKey, boolean remove) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long sendStickerMessage(RecipientKey receiverKey, SendStickerRequest sticker) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> members) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void processStoryMessage(SignalServiceProtos.Envelope envelope, UserDbRecord sender, SignalServiceProtos.StoryMessage msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Needs the bridge, so it can only be called after initialize().
     */
    @Override
    public List<MessageAnalysisEntry> getMessageAnalysisEntries() {
        return signalBridge.getMessageAnalyzer().getEntries();
    }

    /**
     * Stores the pin, pushes the cached account to the storage service, and tells the client about
     * the recipient. Failures are printed and do not reach the caller.
     */
    @Override
    public void setPin(ChannelKey key, boolean b) {
        LOG.info("Set pin for conversation " + key + " to " + b);
        try {
            LOG.info("update");
            sqliteStorageBean.getChannelData().setPin(key, b);
            storageManager.updateStorageAccount(this.account);
            var rKey = sqliteStorageBean.getChannelData().findByKey(key).recipient().key();
            messageListener.recipientUpdateNeeded(rKey);
            LOG.info("update done");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public CompletableFuture<ExportService.Status> exportConversation(RecipientKey key, ExportOptions options, File destination) {
        // A new export service is built for each call.
        var exportService = new ExportService(this);
        return exportService.export(key, options, destination);
    }

    /**
     * Deletes all sessions stored under our ACI for the user's service id; returns false when no
     * user exists for the recipient key.
     */
    @Override
    public boolean deleteSessionsForRecipient(RecipientKey recipientKey) {
        // Get the recipient
        // Get the ACI of the recipient
        // Remove all sessions of this conversation with libsignal_sessionstore that are sessions with that aci
        // Be aware: not all conversations are with ACI
        UserRecord userRecord = this.userService.getUserByRecipientKey(recipientKey);
        if (userRecord != null) {
            final ServiceId serviceId = userRecord.serviceId();
            sqliteStorageBean.getSessionData().deleteAllFor(this.account.getUser().aci(), serviceId.toServiceIdString());
            LOG.info("Deleted sessions for " + serviceId.toServiceIdString());
            return true;
        }
        return false;
    }

    @Override
    public CompletableFuture<Boolean> setThreadRoot(MessageKey messageKey) {
        LOG.info("Marking " + messageKey + " as a ThreadRoot.");
        // Runs on the common pool and completes with the message service's result.
        return CompletableFuture.supplyAsync(
                () -> this.messageService.ensureThreadRoot(messageKey));
    }
}
