/*
 * Reads a decrypted device-transfer stream and writes account settings, users, groups, chat
 * settings and plain text messages into local storage. The stream starts with a BackupInfo header,
 * followed by length-delimited Frame messages. Recipient frames fill the id maps that chat frames
 * rely on, and chat frames fill the chat map that chat-item frames rely on. A frame that refers to
 * an id not yet mapped is therefore skipped. Progress text goes to the updates consumer at the
 * start and at the end.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.signal.SignalBridge;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.backup.BackupInfo;
import org.whispersystems.signalservice.internal.backup.Contact;
import org.whispersystems.signalservice.internal.backup.Frame;

// Imports a device-transfer archive: account data, recipients (self, contacts, groups), chats and text messages.
public class BackupImporter {

    private final SqliteStorageBean db;
    private final byte[] ephemeralKey;
    private final ServiceId.Aci aci;
    /**
     * A no-op by default, so importBackup can report progress even when setUpdates was never
     * called.
     */
    private Consumer<String> updates = s -> { };
    /**
     * Maps a backup recipient id to its user. Only self and contact recipients are added here, so
     * a chat item whose author is a group or unmapped id is not imported.
     */
    private final Map<Long, UserDbRecord> users = new HashMap<>();
    /**
     * Maps a backup recipient id to a local recipient key, for users and groups alike. A chat
     * whose recipient id is absent here is skipped.
     */
    private final Map<Long, RecipientKey> recipients = new HashMap<>();
    /**
     * Maps a backup chat id to the recipient key of its conversation. Chat items are stored
     * against this key.
     */
    private final Map<Long, RecipientKey> chats = new HashMap<>();

    public BackupImporter(SqliteStorageBean storageBean, byte[] ephemeralKey, ServiceId.Aci aci) {
        this.db = storageBean;
        this.ephemeralKey = ephemeralKey;
        this.aci = aci;
    }

    public void setEquation(EquationManager equation) {
    }

    public void setUpdates(Consumer<String> updates) {
        this.updates = updates;
    }

    public void importBackup(Path path) throws IOException {
        updates.accept("Importing backup");
        int messages = 0;
        // The stream is opened with the ephemeral key and the account's ACI. Try-with-resources
        // closes it on every exit, including the wrapped failures below.
        try (InputStream is = SignalBridge.getBackupInputStream(path, ephemeralKey, aci)) {
            // parseDelimitedFrom returns null at end of stream, so a null header means the stream
            // holds nothing at all.
            if (BackupInfo.parseDelimitedFrom(is) == null) {
                throw new IOException("Empty backup");
            }
            var userData = db.getUserData();
            UserDbRecord self = userData.findByAci(aci);
            // The loop ends when parseDelimitedFrom returns null at end of stream. Frames of kinds
            // not matched below are read and dropped.
            for (Frame f; (f = Frame.parseDelimitedFrom(is)) != null; ) {
                if (f.hasAccount()) {
                    var a = f.getAccount();
                    // An empty profile key leaves the stored key as it is. The profile name,
                    // however, is always written from the frame.
                    if (!a.getProfileKey().isEmpty()) {
                        db.account().setProfileKey(a.getProfileKey().toByteArray());
                        userData.setProfileKey(self.key(), a.getProfileKey().toByteArray());
                    }
                    userData.setProfileName(self.key(), a.getGivenName(), a.getFamilyName());
                    if (a.hasUsername()) {
                        db.account().setUsername(a.getUsername());
                        userData.setUsername(self.key(), a.getUsername());
                    }
                } else if (f.hasRecipient()) {
                    var r = f.getRecipient();
                    // A self recipient maps to the account's own user, and a contact is found or
                    // created through contact(). A contact with neither ACI nor PNI yields null
                    // and falls through to the group check.
                    UserDbRecord user = r.hasSelf() ? self : r.hasContact() ? contact(r.getContact()) : null;
                    if (user != null) {
                        users.put(r.getId(), user);
                        recipients.put(r.getId(), user.recipientKey());
                    } else if (r.hasGroup()) {
                        var groups = db.getGroupData();
                        var key = groups.createGroup(r.getGroup().getMasterKey().toByteArray());
                        groups.setTitle(key, r.getGroup().getTitle());
                        recipients.put(r.getId(), groups.findByKey(key).recipient().key());
                    }
                } else if (f.hasChat() && recipients.containsKey(f.getChat().getRecipientId())) {
                    var c = f.getChat();
                    RecipientKey key = recipients.get(c.getRecipientId());
                    chats.put(c.getId(), key);
                    // The timer is stored in whole seconds. For example, 86400000 ms becomes
                    // 86400, and any remainder below one second is truncated.
                    if (c.getExpirationTimerMs() > 0) {
                        db.getRecipientData().setExpireMessages(key, (int) (c.getExpirationTimerMs() / 1000));
                    }
                    if (c.getMuteUntilMs() > 0) {
                        db.getRecipientData().setMuteUntil(key, c.getMuteUntilMs());
                    }
                } else if (f.hasChatItem() && f.getChatItem().hasStandardMessage() && chats.containsKey(f.getChatItem().getChatId())
                        && users.containsKey(f.getChatItem().getAuthorId())) {
                    var item = f.getChatItem();
                    InsertMessageRequest request = new InsertMessageRequest();
                    request.setSenderKey(users.get(item.getAuthorId()).key());
                    request.setReceiverKey(chats.get(item.getChatId()));
                    request.setTimestamp(item.getDateSent());
                    request.setContent(item.getStandardMessage().getText().getBody());
                    // insertMessage returns the new key, which markRead then uses. Outgoing
                    // messages count as read, and incoming ones keep the read flag from the
                    // backup.
                    db.getMessageData().markRead(db.getMessageData().insertMessage(request), item.hasOutgoing() || item.getIncoming().getRead());
                    messages++;
                }
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Backup could not be opened", ex);
        }
        // Only reached when the whole stream was read without an exception.
        updates.accept("Imported " + messages + " messages");
    }

    /**
     * Looks up by ACI when present, otherwise by PNI, and creates the user if not found, storing
     * the E164 with a "+" prefix. Profile fields are only overwritten when the backup has them.
     * The blocked flag is only ever set, never cleared.
     */
    private UserDbRecord contact(Contact c) {
        var data = db.getUserData();
        ServiceId.Aci contactAci = c.hasAci() ? new ServiceId.Aci(uuid(c.getAci())) : null;
        ServiceId.Pni pni = c.hasPni() ? new ServiceId.Pni(uuid(c.getPni())) : null;
        if (contactAci == null && pni == null) {
            return null;
        }
        UserDbRecord user = contactAci != null ? data.findByAci(contactAci) : data.findByPni(pni);
        if (user == null) {
            user = data.createUser(contactAci, pni, c.hasE164() ? "+" + c.getE164() : null);
        }
        if (c.hasProfileKey()) {
            data.setProfileKey(user.key(), c.getProfileKey().toByteArray());
        }
        if (c.hasProfileGivenName() || c.hasProfileFamilyName()) {
            data.setProfileName(user.key(), c.getProfileGivenName(), c.getProfileFamilyName());
        }
        if (c.hasUsername()) {
            data.setUsername(user.key(), c.getUsername());
        }
        if (c.getBlocked()) {
            db.getRecipientData().setBlocked(user.recipientKey(), true);
        }
        return user;
    }

    /**
     * Reads the first 8 bytes as the most significant half and the next 8 as the least significant
     * half, in ByteBuffer's default big-endian order. Fewer than 16 bytes throws
     * BufferUnderflowException, which importBackup wraps as an IOException.
     */
    private static UUID uuid(ByteString bytes) {
        ByteBuffer bb = bytes.asReadOnlyByteBuffer();
        return new UUID(bb.getLong(), bb.getLong());
    }
}
