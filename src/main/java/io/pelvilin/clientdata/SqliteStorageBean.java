/*
 * Owns the single JDBC connection to equation.db under a storage root (the user's home .equation
 * folder by default) and builds the data-access objects on it. Construction goes through
 * resetConnection. It closes any old connection, creates the folder and opens the file, and it
 * runs every statement of the /schema.sql resource only when the file did not exist beforehand.
 * createIndexes replays just the index statements of that same resource. The methods that touch
 * the connection are synchronized on the bean, which is the same lock the data-access objects
 * take.
 */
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
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The one SQLite database, {@code <storageRoot>/equation.db}; its data-access objects share the connection and
 * lock this bean while they use it.
 */
public class SqliteStorageBean {

    private final Path storageRoot;
    private Connection connection;

    public SqliteStorageBean() {
        this(Path.of(System.getProperty("user.home"), ".equation"));
    }

    public SqliteStorageBean(Path storageRoot) {
        this.storageRoot = storageRoot;
        resetConnection();
    }

    /**
     * Cuts the schema text at every ';' and executes each non-blank piece, so no statement in
     * schema.sql may contain a ';' of its own. With indexesOnly set, only pieces whose text
     * contains "INDEX" run: a "CREATE INDEX ..." piece runs and a "CREATE TABLE ..." piece is
     * skipped.
     */
    private void run(boolean indexesOnly) throws Exception {
        try (Statement st = connection.createStatement(); InputStream schema = getClass().getResourceAsStream("/schema.sql")) {
            for (String sql : new String(schema.readAllBytes()).split(";")) {
                if (!sql.isBlank() && (!indexesOnly || sql.contains("INDEX"))) {
                    st.execute(sql);
                }
            }
        }
    }

    public Path getStorageRoot() {
        return storageRoot;
    }

    /**
     * Returns whichever connection is current. resetConnection closes it and opens another, so a
     * Connection kept across a reset is a closed one.
     */
    public synchronized Connection getConnection() {
        return connection;
    }

    /**
     * Runs only the index statements of the schema on the current connection; any failure, SQL or
     * I/O, is rethrown as IllegalStateException.
     */
    public synchronized void createIndexes() {
        try {
            run(true);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized void resetConnection() {
        // Closing first lets a reset run on a live bean; in the constructor the field is still
        // null, so nothing is closed.
        shutdown();
        try {
            Files.createDirectories(storageRoot);
            Path db = storageRoot.resolve("equation.db");
            // Checked before connecting, because opening a SQLite file creates it; checked
            // afterwards it would always exist and the schema would never run.
            boolean fresh = !Files.exists(db);
            connection = DriverManager.getConnection("jdbc:sqlite:" + db);
            if (fresh) {
                run(false);
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized void shutdown() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Each accessor builds a new object bound to this bean and nothing is cached here, so every
     * call returns a fresh instance that reaches the database through this bean.
     */
    public AccountValues account() {
        return new AccountValues(this);
    }

    public StorageValues storage() {
        return new StorageValues(this);
    }

    public PreferenceValues preference() {
        return new PreferenceValues(this);
    }

    public AttachmentData getAttachmentData() {
        return new AttachmentData(this);
    }

    public BadgeData getBadgeData() {
        return new BadgeData(this);
    }

    public CallData getCallData() {
        return new CallData(this);
    }

    public CanvasData getCanvasData() {
        return new CanvasData(this);
    }

    public CanvasEntryData getCanvasEntryData() {
        return new CanvasEntryData(this);
    }

    public ChannelData getChannelData() {
        return new ChannelData(this);
    }

    public DraftData getDraftData() {
        return new DraftData(this);
    }

    public GroupData getGroupData() {
        return new GroupData(this);
    }

    public IdentityData getIdentityData() {
        return new IdentityData(this);
    }

    public SessionData getSessionData() {
        return new SessionData(this);
    }

    public PreKeyData getPreKeyData() {
        return new PreKeyData(this);
    }

    public SenderKeyData getSenderKeyData() {
        return new SenderKeyData(this);
    }

    public MessageData getMessageData() {
        return new MessageData(this);
    }

    public ReceiptData getReceiptData() {
        return new ReceiptData(this);
    }

    public PollData getPollData() {
        return new PollData(this);
    }

    public ProxyData getProxyData() {
        return new ProxyData(this);
    }

    public QuoteData getQuoteData() {
        return new QuoteData(this);
    }

    public ReactionData getReactionData() {
        return new ReactionData(this);
    }

    public RecipientData getRecipientData() {
        return new RecipientData(this);
    }

    public UserData getUserData() {
        return new UserData(this);
    }

    public UserCache getUserCache() {
        return new UserCache(this);
    }
}
