/*
 * Keeps contacts, groups and our account record in step with the storage service. syncStorage
 * reads the remote manifest, decrypts its records through records and hands each to
 * EquationManager: contacts first, then groups, then the account. updateStorageAccount and
 * setMuteUntil each build one changed record and write it through update, which swaps that record
 * and uploads a new manifest version. Keys come from storageKey, and the manifest version kept in
 * storage marks what has already been processed. The public methods are synchronized on the
 * instance, so one manager never runs a sync and a write at the same time.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.storage.SignalStorageRecord;
import io.pelvilin.equation.user.Account;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.usernames.Username;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;
import org.whispersystems.signalservice.internal.storage.ManifestRecord;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.StorageRecord;
import org.whispersystems.signalservice.internal.storage.WriteOperation;

import static io.pelvilin.equation.net.ProfileCipherInputStream.aesGcm;
import static org.whispersystems.signalservice.internal.storage.ManifestRecord.Identifier.Type.ACCOUNT_VALUE;
import static org.whispersystems.signalservice.internal.storage.ManifestRecord.Identifier.Type.CONTACT_VALUE;
import static org.whispersystems.signalservice.internal.storage.ManifestRecord.Identifier.Type.GROUPV2_VALUE;
import static org.whispersystems.signalservice.internal.storage.StorageRecord.RecordCase.ACCOUNT;
import static org.whispersystems.signalservice.internal.storage.StorageRecord.RecordCase.CONTACT;
import static org.whispersystems.signalservice.internal.storage.StorageRecord.RecordCase.GROUPV2;

/** Syncs contacts, groups and the account record with the storage service, encrypted with keys from the storage key. */
public class StorageManager {

    private static final Logger LOG = Logger.getLogger(StorageManager.class.getName());

    private final EquationManager equationManager;
    private final SqliteStorageBean storageBean;

    public StorageManager(EquationManager equationManager) {
        this.equationManager = equationManager;
        this.storageBean = equationManager.getSqliteStorageBean();
    }

    /** Processes the contacts, groups and account record of a manifest newer than the last one processed. */
    public synchronized void syncStorage() {
        try {
            StorageKey key = storageKey();
            StorageManifest manifest = network().getStorageManifest();
            // Nothing happens without a key, without a remote manifest, or when the remote version
            // equals the stored one. The check is equality, so with local 7 a remote 7 returns
            // here, while a remote 8 or a remote 6 is processed.
            if (key == null || manifest == null || manifest.getVersion() == storageBean.storage().getManifestVersion()) {
                return;
            }
            // All records are read and decrypted before any is processed. A read or decrypt
            // failure goes to the outer catch and leaves the stored version unchanged, so the next
            // call tries again.
            List<SignalStorageRecord> records = records(key, manifest);
            // The four worker threads are handed only to processContact; groups and the account
            // run on the calling thread.
            ExecutorService workers = Executors.newFixedThreadPool(4);
            // The records are walked in three passes in fixed order, so every contact is handled
            // or queued before any group, and the account comes last. Contact work queued on the
            // workers may still be running during the later passes.
            for (StorageRecord.RecordCase type : List.of(CONTACT, GROUPV2, ACCOUNT)) {
                for (SignalStorageRecord r : records) {
                    // Each pass skips records of other types. The account record is also skipped
                    // while no account is loaded.
                    if (r.getRecord().getRecordCase() != type || type == ACCOUNT && equationManager.getAccount() == null) {
                        continue;
                    }
                    try {
                        switch (type) {
                            case CONTACT -> equationManager.processContact(r, workers);
                            case GROUPV2 -> equationManager.processGroup(r);
                            // Only ACCOUNT reaches the default branch, because the loop visits
                            // just these three cases.
                            default -> equationManager.processAccount(r);
                        }
                    } catch (RuntimeException ex) {
                        // A failing record is logged and the rest continue. The manifest version
                        // still advances below, so that record is not retried until the remote
                        // manifest changes.
                        LOG.log(Level.WARNING, "Could not process " + r, ex);
                    }
                }
            }
            workers.shutdown();
            // shutdown lets the queued contact tasks finish, and the wait lasts at most 60
            // seconds. The version and sync time below are stored whether or not the wait ended in
            // time.
            workers.awaitTermination(60, TimeUnit.SECONDS);
            storageBean.storage().setManifestVersion(manifest.getVersion());
            storageBean.storage().setLastSyncTime(System.currentTimeMillis());
        } catch (Exception ex) {
            // Every exception ends here, including an interrupt during the wait, so the method
            // never throws and the stored version stays where it was.
            LOG.log(Level.SEVERE, "Storage sync failed", ex);
        }
    }

    /** Writes our account record (profile, preferences, pins, username and link) as a new manifest version. */
    public synchronized void updateStorageAccount(Account account) throws IOException, InvalidKeyException {
        var values = storageBean.account();
        UserDbRecord self = storageBean.getUserCache().getSelf();
        UsernameLink link = values.getUsernameLink();
        // The username is refreshed from its link first: the server returns the encrypted username
        // for the link's server id, and the link entropy decrypts it. On success both the account
        // values and our user row get it, so the record built below carries it. On failure the
        // warning is logged and the previously stored username is used.
        if (link != null) {
            try {
                String name = Username.fromLink(new Username.UsernameLink(link.getEntropy(), network().getUsernameLink(link.getServerId())))
                        .getUsername();
                values.setUsername(name);
                storageBean.getUserData().setUsername(self.key(), name);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Could not read our username from its link", ex);
            }
        }
        List<AccountRecord.PinnedConversation> pins = new ArrayList<>();
        try {
            // Pins are collected in the order findAll returns the channels; a database error
            // surfaces as IOException before anything is written.
            for (ChannelRecord c : storageBean.getChannelData().findAll()) {
                if (c.pinned()) {
                    pins.add(pin(c.recipient()));
                }
            }
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
        // The existing account record, if any, is the base, so fields not set here keep their
        // remote values. With none, the record starts from the default instance.
        StorageId id = update(ACCOUNT_VALUE, StorageRecord::hasAccount, old -> {
            AccountRecord.Builder b = (old == null ? AccountRecord.getDefaultInstance() : old.getAccount()).toBuilder();
            // The profile key and phone number are written only when present; otherwise the old
            // values stay.
            Optional.ofNullable(values.getProfileKey()).ifPresent(k -> b.setProfileKey(ByteString.copyFrom(k)));
            Optional.ofNullable(values.getNumber()).ifPresent(b::setE164);
            // The names are replaced only when a given name exists, and a null family name is then
            // written as "".
            if (self.givenName() != null) {
                b.setGivenName(self.givenName()).setFamilyName(Optional.ofNullable(self.familyName()).orElse(""));
            }
            var p = storageBean.preference().getPreferences();
            // The preferences overwrite the old ones. The pinned list is cleared and refilled as a
            // whole, and a missing username becomes "".
            b.setReadReceipts(p.readReceipts()).setTypingIndicators(p.typingIndicators())
                    .setSealedSenderIndicators(p.sealedSenderIndicators()).setLinkPreviews(p.linkPreviews())
                    .clearPinnedConversations().addAllPinnedConversations(pins)
                    .setUsername(Optional.ofNullable(values.getUsername()).orElse(""));
            if (link != null) {
                // The server id UUID is written as 16 big-endian bytes, most significant half
                // first. For example, 00000000-0000-0001-0000-000000000002 becomes seven zero
                // bytes, 01, seven zero bytes, 02.
                b.setUsernameLink(AccountRecord.UsernameLink.newBuilder().setEntropy(ByteString.copyFrom(link.getEntropy()))
                        .setServerId(ByteString.copyFrom(ByteBuffer.allocate(16).putLong(link.getServerId().getMostSignificantBits())
                                .putLong(link.getServerId().getLeastSignificantBits()).array())).setColor(link.getColor()));
            }
            return StorageRecord.newBuilder().setAccount(b).build();
        });
        // update returns null only when there is no storage key; nothing was written then, and the
        // stored id is left as it was.
        if (id != null) {
            storageBean.getUserData().setStorageId(self.key(), id.getRaw());
        }
    }

    /** Stores the mute state locally and in the contact or group record on the storage service. */
    public synchronized void setMuteUntil(RecipientKey recipientKey, long muteUntil) throws IOException, InvalidKeyException {
        // The local mute is saved first, whether or not the remote update later succeeds or a key
        // exists.
        storageBean.getRecipientData().setMuteUntil(recipientKey, muteUntil);
        RecipientRecord recipient = storageBean.getRecipientData().findByKey(recipientKey);
        if (recipient.isGroup()) {
            ByteString master = ByteString.copyFrom(storageBean.getGroupData().getGroupByRecipientKey(recipientKey).masterKeyBytes());
            // This record becomes the new remote record when none exists. It is also what is
            // stored locally under the new id, even when an older remote record was updated.
            GroupV2Record record = GroupV2Record.newBuilder().setMasterKey(master).setBlocked(recipient.blocked())
                    .setMutedUntilTimestamp(muteUntil).build();
            // Groups are matched by master key bytes. An existing group record keeps every field
            // except the mute timestamp.
            StorageId id = update(GROUPV2_VALUE, r -> r.getGroupV2().getMasterKey().equals(master), old -> StorageRecord.newBuilder()
                    .setGroupV2(old == null ? record : old.getGroupV2().toBuilder().setMutedUntilTimestamp(muteUntil).build()).build());
            if (id != null) {
                storageBean.getGroupData().createOrUpdate(id, record);
            }
            return;
        }
        UserDbRecord user = storageBean.getUserData().findByRecipientKey(recipientKey);
        // A contact without an ACI is muted only locally; nothing goes to the storage service.
        if (user.aci() == null) {
            return;
        }
        String aci = user.aci().toServiceIdString();
        StorageId id = update(CONTACT_VALUE, r -> r.getContact().getAci().equals(aci), old -> {
            // An existing contact keeps all its fields. A new one starts with ACI, blocked and
            // hidden, plus number, profile key and names when present, and both get the mute
            // timestamp.
            ContactRecord.Builder b = old != null ? old.getContact().toBuilder()
                    : ContactRecord.newBuilder().setAci(aci).setBlocked(recipient.blocked()).setHidden(recipient.hidden());
            if (old == null) {
                Optional.ofNullable(user.number()).ifPresent(b::setE164);
                Optional.ofNullable(user.profileKey()).ifPresent(k -> b.setProfileKey(ByteString.copyFrom(k)));
                Optional.ofNullable(user.givenName()).ifPresent(b::setGivenName);
                Optional.ofNullable(user.familyName()).ifPresent(b::setFamilyName);
            }
            return StorageRecord.newBuilder().setContact(b.setMutedUntilTimestamp(muteUntil)).build();
        });
        if (id != null) {
            storageBean.getUserData().setStorageId(user.key(), id.getRaw());
        }
    }

    /**
     * Builds one pinned entry. A group is identified by its master key, a contact by its service
     * id and number, each only when present.
     */
    private AccountRecord.PinnedConversation pin(RecipientRecord recipient) {
        var b = AccountRecord.PinnedConversation.newBuilder();
        if (recipient.isGroup()) {
            return b.setGroupMasterKey(ByteString.copyFrom(storageBean.getGroupData().getGroupByRecipientKey(recipient.key()).masterKeyBytes())).build();
        }
        UserDbRecord user = storageBean.getUserData().findByRecipientKey(recipient.key());
        var contact = AccountRecord.PinnedConversation.Contact.newBuilder();
        user.getServiceId().ifPresent(s -> contact.setServiceId(s.toServiceIdString()));
        Optional.ofNullable(user.number()).ifPresent(contact::setE164);
        return b.setContact(contact).build();
    }

    /** Replaces (or adds) the first matching record of this type with change(old or null) in a new manifest version. */
    private StorageId update(int type, Predicate<StorageRecord> match, UnaryOperator<StorageRecord> change) throws IOException {
        StorageKey key = storageKey();
        if (key == null) {
            return null;
        }
        for (int attempt = 0;; attempt++) {
            StorageManifest manifest = network().getStorageManifest();
            // With no manifest the base version is 0 and there are no records, so the write
            // creates version 1 holding only the new record.
            long version = manifest == null ? 0 : manifest.getVersion();
            List<SignalStorageRecord> all = records(key, manifest);
            // The predicate is tested only on records of the wanted type, so the accessors in
            // setMuteUntil's predicates read the matching record kind.
            SignalStorageRecord old = all.stream().filter(r -> r.getId().type() == type && match.test(r.getRecord())).findFirst().orElse(null);
            byte[] raw = new byte[16];
            // Each write gets a fresh random 16-byte item id, and the item key is derived from
            // those same bytes; records later derives the decryption key from the id the same way.
            new SecureRandom().nextBytes(raw);
            // change runs once per attempt, with the matched record or null.
            WriteOperation.Builder op = WriteOperation.newBuilder().addInsertItem(StorageItem.newBuilder().setKey(ByteString.copyFrom(raw))
                    .setValue(ByteString.copyFrom(aesGcm(true, key.deriveItemKey(raw), change.apply(old == null ? null : old.getRecord()).toByteArray()))));
            List<ManifestRecord.Identifier> ids = new ArrayList<>();
            for (SignalStorageRecord r : all) {
                // The replaced item is deleted and left out of the new manifest; every other
                // identifier is carried over with its type.
                if (r == old) {
                    op.addDeleteKey(ByteString.copyFrom(r.getId().getRaw()));
                } else {
                    ids.add(ManifestRecord.Identifier.newBuilder().setRaw(ByteString.copyFrom(r.getId().getRaw())).setTypeValue(r.getId().type()).build());
                }
            }
            ids.add(ManifestRecord.Identifier.newBuilder().setRaw(ByteString.copyFrom(raw)).setTypeValue(type).build());
            // The manifest is encrypted under the key for its own version. A remote version 7
            // becomes 8, encrypted with deriveManifestKey(8), which is the key records derives
            // from getVersion().
            long next = version + 1;
            op.setManifest(StorageManifest.newBuilder().setVersion(next).setValue(ByteString.copyFrom(aesGcm(true, key.deriveManifestKey(next),
                    ManifestRecord.newBuilder().setVersion(next).addAllIdentifiers(ids).build().toByteArray()))));
            try {
                network().writeStorage(op.build());
            } catch (NonSuccessfulResponseCodeException ex) {
                // 409 means the remote manifest moved on since it was read.
                if (ex.getCode() == 409 && attempt == 0) {
                    continue;
                }
                throw ex;
            }
            // The local version moves forward only if it equalled the version this write built on.
            // For example, local 7 over remote 7 becomes 8, but local 5 over remote 7 stays 5, so
            // the next sync still processes the remote changes it has not seen.
            if (storageBean.storage().getManifestVersion() == version) {
                storageBean.storage().setManifestVersion(next);
            }
            return StorageId.forType(raw, type);
        }
    }

    /** The records of this manifest (none without one), decrypted. */
    List<SignalStorageRecord> records(StorageKey key, StorageManifest m) throws IOException {
        List<SignalStorageRecord> answer = new ArrayList<>();
        var ids = m == null ? List.<ManifestRecord.Identifier>of()
                : ManifestRecord.parseFrom(aesGcm(false, key.deriveManifestKey(m.getVersion()), m.getValue().toByteArray())).getIdentifiersList();
        if (ids.isEmpty()) {
            return answer;
        }
        // The raw id to type map lets each returned item get its manifest type. ByteString
        // compares by content, so the item key finds its entry.
        Map<ByteString, Integer> types = new HashMap<>();
        ids.forEach(i -> types.put(i.getRaw(), i.getTypeValue()));
        for (StorageItem item : network().readStorageItems(ids.stream().map(i -> i.getRaw().toByteArray()).toList())) {
            byte[] raw = item.getKey().toByteArray();
            answer.add(new SignalStorageRecord(StorageId.forType(raw, types.get(item.getKey())),
                    StorageRecord.parseFrom(aesGcm(false, key.deriveItemKey(raw), item.getValue().toByteArray()))));
        }
        return answer;
    }

    private StorageKey storageKey() {
        StorageKey key = storageBean.storage().getStorageKey();
        // The locally stored key wins; EquationManager's key is the fallback, and the result is
        // null when neither exists.
        return key != null ? key : equationManager.getStorageKey();
    }

    private NetworkAPI network() {
        return equationManager.getSignalBridge().getNetworkAPI();
    }
}
