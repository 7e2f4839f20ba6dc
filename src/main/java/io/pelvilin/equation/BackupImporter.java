package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.signal.SignalBridge;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.internal.backup.AccountData;
import org.whispersystems.signalservice.internal.backup.BackupInfo;
import org.whispersystems.signalservice.internal.backup.Chat;
import org.whispersystems.signalservice.internal.backup.ChatItem;
import org.whispersystems.signalservice.internal.backup.Contact;
import org.whispersystems.signalservice.internal.backup.Frame;
import org.whispersystems.signalservice.internal.backup.Recipient;

/**
 * Imports a device-transfer archive: account data, recipients (contacts, groups, self), chats and their text
 * messages, stored through the data-access classes.
 */
public class BackupImporter {

    private static final Logger LOG = Logger.getLogger(BackupImporter.class.getName());

    private final SqliteStorageBean storageBean;
    private final byte[] ephemeralKey;
    private final ServiceId.Aci aci;
    private EquationManager equation;
    private Consumer<String> updates = s -> { };
    private final Map<Long, RecipientKey> recipients = new HashMap<>();
    private final Map<Long, UserKey> users = new HashMap<>();
    private final Map<Long, RecipientKey> chats = new HashMap<>();
    private UserDbRecord self;

    public BackupImporter(SqliteStorageBean storageBean, byte[] ephemeralKey, ServiceId.Aci aci) {
        this.storageBean = storageBean;
        this.ephemeralKey = ephemeralKey;
        this.aci = aci;
    }

    public void setEquation(EquationManager equation) {
        this.equation = equation;
    }

    public void setUpdates(Consumer<String> updates) {
        this.updates = updates;
    }

    public void importBackup(Path path) throws IOException {
        updates.accept("Importing backup");
        InputStream is;
        try {
            is = SignalBridge.getBackupInputStream(path, ephemeralKey, aci);
        } catch (GeneralSecurityException | InvalidInputException | IllegalArgumentException ex) {
            throw new IOException("Backup could not be opened: " + ex.getMessage(), ex);
        }
        int frames = 0;
        int messages = 0;
        try (is) {
            BackupInfo info = BackupInfo.parseDelimitedFrom(is);
            if (info == null) {
                throw new IOException("Empty backup");
            }
            LOG.info("Backup version " + info.getVersion() + " made at " + info.getBackupTimeMs());
            Frame frame;
            while ((frame = Frame.parseDelimitedFrom(is)) != null) {
                switch (frame.getItemCase()) {
                    case ACCOUNT -> importAccount(frame.getAccount());
                    case RECIPIENT -> importRecipient(frame.getRecipient());
                    case CHAT -> importChat(frame.getChat());
                    case CHATITEM -> messages += importChatItem(frame.getChatItem()) ? 1 : 0;
                    default -> LOG.fine("Skipping empty frame");
                }
                if (++frames % 500 == 0) {
                    updates.accept("Imported " + frames + " items");
                }
            }
        }
        LOG.info("Imported " + frames + " frames, " + messages + " messages" + (equation == null ? "" : " for " + equation.getStorageRoot()));
        updates.accept("Imported " + messages + " messages");
    }

    private UserDbRecord self() {
        if (self == null) {
            UserDbRecord user = storageBean.getUserData().findByAci(aci);
            self = user != null ? user : storageBean.getUserData().createUser(aci, storageBean.account().getPni(), storageBean.account().getNumber());
        }
        return self;
    }

    private void importAccount(AccountData account) {
        if (!account.getProfileKey().isEmpty()) {
            storageBean.account().setProfileKey(account.getProfileKey().toByteArray());
            storageBean.getUserData().setProfileKey(self().key(), account.getProfileKey().toByteArray());
        }
        if (account.hasUsername()) {
            storageBean.account().setUsername(account.getUsername());
            storageBean.getUserData().setUsername(self().key(), account.getUsername());
        }
        storageBean.getUserData().setProfileName(self().key(), account.getGivenName(), account.getFamilyName());
    }

    private void importRecipient(Recipient recipient) {
        switch (recipient.getDestinationCase()) {
            case SELF -> {
                recipients.put(recipient.getId(), self().recipientKey());
                users.put(recipient.getId(), self().key());
            }
            case CONTACT -> {
                UserDbRecord user = importContact(recipient.getContact());
                if (user != null) {
                    recipients.put(recipient.getId(), user.recipientKey());
                    users.put(recipient.getId(), user.key());
                }
            }
            case GROUP -> {
                var data = storageBean.getGroupData();
                var groupKey = data.createGroup(recipient.getGroup().getMasterKey().toByteArray());
                if (!recipient.getGroup().getTitle().isEmpty()) {
                    data.setTitle(groupKey, recipient.getGroup().getTitle());
                }
                recipients.put(recipient.getId(), data.findByKey(groupKey).recipient().key());
            }
            default -> LOG.fine("Skipping recipient " + recipient.getId());
        }
    }

    private UserDbRecord importContact(Contact contact) {
        UserData data = storageBean.getUserData();
        ServiceId.Aci contactAci = contact.hasAci() ? new ServiceId.Aci(uuid(contact.getAci())) : null;
        ServiceId.Pni pni = contact.hasPni() ? new ServiceId.Pni(uuid(contact.getPni())) : null;
        if (contactAci == null && pni == null) {
            return null;
        }
        String number = contact.hasE164() ? "+" + contact.getE164() : null;
        UserDbRecord user = contactAci != null ? data.findByAci(contactAci) : data.findByPni(pni);
        if (user == null) {
            user = data.createUser(contactAci, pni, number);
        }
        if (contact.hasProfileKey()) {
            data.setProfileKey(user.key(), contact.getProfileKey().toByteArray());
        }
        if (contact.hasProfileGivenName() || contact.hasProfileFamilyName()) {
            data.setProfileName(user.key(), contact.getProfileGivenName(), contact.getProfileFamilyName());
        }
        if (contact.hasUsername()) {
            data.setUsername(user.key(), contact.getUsername());
        }
        if (contact.getBlocked()) {
            storageBean.getRecipientData().setBlocked(user.recipientKey(), true);
        }
        return data.findByKey(user.key());
    }

    private void importChat(Chat chat) {
        RecipientKey key = recipients.get(chat.getRecipientId());
        if (key == null) {
            LOG.warning("Chat " + chat.getId() + " refers to unknown recipient " + chat.getRecipientId());
            return;
        }
        chats.put(chat.getId(), key);
        if (chat.getExpirationTimerMs() > 0) {
            storageBean.getRecipientData().setExpireMessages(key, (int) (chat.getExpirationTimerMs() / 1000));
        }
        if (chat.getMuteUntilMs() > 0) {
            storageBean.getRecipientData().setMuteUntil(key, chat.getMuteUntilMs());
        }
    }

    private boolean importChatItem(ChatItem item) {
        RecipientKey chat = chats.get(item.getChatId());
        UserKey author = users.get(item.getAuthorId());
        if (chat == null || author == null || !item.hasStandardMessage()) {
            LOG.fine("Skipping chat item sent at " + item.getDateSent());
            return false;
        }
        InsertMessageRequest request = new InsertMessageRequest();
        request.setSenderKey(author);
        request.setReceiverKey(chat);
        request.setTimestamp(item.getDateSent());
        request.setContent(item.getStandardMessage().getText().getBody());
        MessageKey key = storageBean.getMessageData().insertMessage(request);
        storageBean.getMessageData().markRead(key, item.hasOutgoing() || item.getIncoming().getRead());
        return true;
    }

    private static UUID uuid(ByteString bytes) {
        ByteBuffer bb = bytes.asReadOnlyByteBuffer();
        return new UUID(bb.getLong(), bb.getLong());
    }
}
