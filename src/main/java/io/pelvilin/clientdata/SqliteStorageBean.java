package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.badge.BadgeData;
import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.canvas.CanvasEntryData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.draft.DraftData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.keys.IdentityData;
import io.pelvilin.clientdata.keys.PreKeyData;
import io.pelvilin.clientdata.keys.SenderKeyData;
import io.pelvilin.clientdata.keys.SessionData;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.clientdata.keyvalue.PreferenceValues;
import io.pelvilin.clientdata.keyvalue.StorageValues;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.poll.PollData;
import io.pelvilin.clientdata.proxy.ProxyData;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.user.UserCache;
import io.pelvilin.clientdata.user.UserData;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one SQLite database of Equation, {@code <storageRoot>/equation.db}, and its data-access objects.
 * All data-access objects share one connection and lock this bean while they use it.
 */
public class SqliteStorageBean {

    private static final Logger LOG = Logger.getLogger(SqliteStorageBean.class.getName());
    private static final String DB_FILE = "equation.db";

    private final Path storageRoot;
    private Connection connection;

    private final AccountValues accountValues = new AccountValues(this);
    private final StorageValues storageValues = new StorageValues(this);
    private final PreferenceValues preferenceValues = new PreferenceValues(this);
    private final AttachmentData attachmentData = new AttachmentData(this);
    private final BadgeData badgeData = new BadgeData(this);
    private final CallData callData = new CallData(this);
    private final CanvasData canvasData = new CanvasData(this);
    private final CanvasEntryData canvasEntryData = new CanvasEntryData(this);
    private final ChannelData channelData = new ChannelData(this);
    private final DraftData draftData = new DraftData(this);
    private final GroupData groupData = new GroupData(this);
    private final IdentityData identityData = new IdentityData(this);
    private final SessionData sessionData = new SessionData(this);
    private final PreKeyData preKeyData = new PreKeyData(this);
    private final SenderKeyData senderKeyData = new SenderKeyData(this);
    private final MessageData messageData = new MessageData(this);
    private final ReceiptData receiptData = new ReceiptData(this);
    private final PollData pollData = new PollData(this);
    private final ProxyData proxyData = new ProxyData(this);
    private final QuoteData quoteData = new QuoteData(this);
    private final ReactionData reactionData = new ReactionData(this);
    private final RecipientData recipientData = new RecipientData(this);
    private final UserData userData = new UserData(this);
    private final UserCache userCache = new UserCache(this);

    public SqliteStorageBean() {
        this(Path.of(System.getProperty("user.home"), ".equation"));
    }

    public SqliteStorageBean(Path storageRoot) {
        this.storageRoot = storageRoot;
        try {
            Files.createDirectories(storageRoot);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        open();
    }

    private synchronized void open() {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + storageRoot.resolve(DB_FILE));
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA busy_timeout = 5000");
                boolean fresh;
                try (ResultSet rs = st.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='kv'")) {
                    fresh = rs.next() && rs.getInt(1) == 0;
                }
                if (fresh) {
                    LOG.info("Creating the database schema in " + storageRoot);
                    for (String sql : schemaStatements()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Can not open the database in " + storageRoot, ex);
        }
    }

    private static List<String> schemaStatements() {
        try (InputStream is = SqliteStorageBean.class.getResourceAsStream("/schema.sql")) {
            String text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            return Arrays.stream(text.split(";\\s*\\n"))
                    .map(s -> s.lines().filter(l -> !l.startsWith("--")).reduce("", (a, b) -> a + "\n" + b).trim())
                    .filter(s -> !s.isEmpty())
                    .toList();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public Path getStorageRoot() {
        return storageRoot;
    }

    public synchronized Connection getConnection() {
        return connection;
    }

    public synchronized void createIndexes() {
        try (Statement st = connection.createStatement()) {
            for (String sql : schemaStatements()) {
                if (sql.startsWith("CREATE INDEX")) {
                    st.execute(sql);
                }
            }
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "Could not create indexes", ex);
        }
    }

    /**
     * Closes the connection and opens a new one, e.g. after the database file was replaced.
     */
    public synchronized void resetConnection() {
        close();
        open();
    }

    public synchronized void shutdown() {
        close();
    }

    private void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                connection.close();
            }
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "Error closing the database", ex);
        }
    }

    public AccountValues account() {
        return accountValues;
    }

    public StorageValues storage() {
        return storageValues;
    }

    public PreferenceValues preference() {
        return preferenceValues;
    }

    public AttachmentData getAttachmentData() {
        return attachmentData;
    }

    public BadgeData getBadgeData() {
        return badgeData;
    }

    public CallData getCallData() {
        return callData;
    }

    public CanvasData getCanvasData() {
        return canvasData;
    }

    public CanvasEntryData getCanvasEntryData() {
        return canvasEntryData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public DraftData getDraftData() {
        return draftData;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public IdentityData getIdentityData() {
        return identityData;
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    public PreKeyData getPreKeyData() {
        return preKeyData;
    }

    public SenderKeyData getSenderKeyData() {
        return senderKeyData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }

    public PollData getPollData() {
        return pollData;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }

    public QuoteData getQuoteData() {
        return quoteData;
    }

    public ReactionData getReactionData() {
        return reactionData;
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public UserData getUserData() {
        return userData;
    }

    public UserCache getUserCache() {
        return userCache;
    }
}
