package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.storage.SignalStorageRecord;
import io.pelvilin.equation.user.Account;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.usernames.BaseUsernameException;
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

/**
 * Syncs contacts, groups and the account record with the storage service. The manifest and every record are
 * encrypted with AES-256-GCM (12-byte IV first) under keys derived from the storage key.
 */
public class StorageManager {

    private static final Logger LOG = Logger.getLogger(StorageManager.class.getName());
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final EquationManager equationManager;
    private final SqliteStorageBean storageBean;

    private record Manifest(long version, List<ManifestRecord.Identifier> identifiers) {
    }

    public StorageManager(EquationManager equationManager) {
        this.equationManager = equationManager;
        this.storageBean = equationManager.getSqliteStorageBean();
    }

    /**
     * Reads a newer manifest than the last one processed and processes its contacts, groups and account record.
     */
    public synchronized void syncStorage() {
        StorageKey key = storageKey();
        if (key == null) {
            LOG.warning("No storage key yet, cannot sync storage");
            return;
        }
        try {
            Manifest manifest = readManifest(key);
            if (manifest == null || manifest.version() == storageBean.storage().getManifestVersion()) {
                LOG.info("Storage manifest unchanged: " + (manifest == null ? "none" : manifest.version()));
                return;
            }
            List<SignalStorageRecord> records = readRecords(key, manifest.identifiers());
            ExecutorService workers = Executors.newFixedThreadPool(4);
            try {
                records.stream().filter(r -> r.getRecord().hasContact())
                        .forEach(r -> safely(r, () -> equationManager.processContact(r, workers)));
                records.stream().filter(r -> r.getRecord().hasGroupV2())
                        .forEach(r -> safely(r, () -> equationManager.processGroup(r)));
                workers.shutdown();
                workers.awaitTermination(60, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                workers.shutdownNow();
            }
            if (equationManager.getAccount() != null) {
                records.stream().filter(r -> r.getRecord().hasAccount())
                        .forEach(r -> safely(r, () -> equationManager.processAccount(r)));
            }
            storageBean.storage().setManifestVersion(manifest.version());
            storageBean.storage().setLastSyncTime(System.currentTimeMillis());
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, "Storage sync failed", ex);
        }
    }

    private static void safely(SignalStorageRecord record, Runnable job) {
        try {
            job.run();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Could not process storage record " + record, ex);
        }
    }

    /**
     * Writes our account record (profile, preferences, pinned conversations, username and link) as a new
     * manifest version.
     */
    public synchronized void updateStorageAccount(Account account) throws IOException, InvalidKeyException {
        UserDbRecord self = storageBean.getUserCache().getSelf();
        UsernameLink link = storageBean.account().getUsernameLink();
        if (link != null) {
            resolveUsername(link, self);
        }
        AccountRecord.Builder pinned = AccountRecord.newBuilder();
        try {
            for (ChannelRecord channel : storageBean.getChannelData().findAll()) {
                if (channel.pinned()) {
                    pinned.addPinnedConversations(pinnedConversation(channel.recipient()));
                }
            }
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
        StorageId id = update(ManifestRecord.Identifier.Type.ACCOUNT_VALUE, StorageRecord::hasAccount, old -> {
            AccountRecord.Builder b = (old == null ? AccountRecord.getDefaultInstance() : old.getAccount()).toBuilder();
            byte[] profileKey = storageBean.account().getProfileKey();
            if (profileKey != null) {
                b.setProfileKey(ByteString.copyFrom(profileKey));
            }
            if (self != null && self.givenName() != null) {
                b.setGivenName(self.givenName()).setFamilyName(self.familyName() == null ? "" : self.familyName());
            }
            String number = storageBean.account().getNumber();
            if (number != null) {
                b.setE164(number);
            }
            Preferences prefs = storageBean.preference().getPreferences();
            b.setReadReceipts(prefs.readReceipts()).setTypingIndicators(prefs.typingIndicators())
                    .setSealedSenderIndicators(prefs.sealedSenderIndicators()).setLinkPreviews(prefs.linkPreviews());
            b.clearPinnedConversations().addAllPinnedConversations(pinned.getPinnedConversationsList());
            String username = storageBean.account().getUsername();
            b.setUsername(username == null ? "" : username);
            if (link != null) {
                b.setUsernameLink(AccountRecord.UsernameLink.newBuilder()
                        .setEntropy(ByteString.copyFrom(link.getEntropy()))
                        .setServerId(ByteString.copyFrom(ByteBuffer.allocate(16)
                                .putLong(link.getServerId().getMostSignificantBits())
                                .putLong(link.getServerId().getLeastSignificantBits()).array()))
                        .setColor(link.getColor()));
            }
            return StorageRecord.newBuilder().setAccount(b).build();
        });
        if (id != null && self != null) {
            storageBean.getUserData().setStorageId(self.key(), id.getRaw());
        }
    }

    /**
     * Stores the mute state locally and in the contact or group record on the storage service.
     */
    public synchronized void setMuteUntil(RecipientKey recipientKey, long muteUntil) throws IOException, InvalidKeyException {
        storageBean.getRecipientData().setMuteUntil(recipientKey, muteUntil);
        RecipientRecord recipient = storageBean.getRecipientData().findByKey(recipientKey);
        if (recipient.isGroup()) {
            GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(recipientKey);
            ByteString masterKey = ByteString.copyFrom(group.masterKeyBytes());
            StorageId id = update(ManifestRecord.Identifier.Type.GROUPV2_VALUE,
                    r -> r.getGroupV2().getMasterKey().equals(masterKey), old -> {
                        GroupV2Record.Builder b = old == null ? GroupV2Record.newBuilder().setMasterKey(masterKey)
                                .setBlocked(recipient.blocked()) : old.getGroupV2().toBuilder();
                        return StorageRecord.newBuilder().setGroupV2(b.setMutedUntilTimestamp(muteUntil)).build();
                    });
            if (id != null) {
                storageBean.getGroupData().createOrUpdate(id, GroupV2Record.newBuilder().setMasterKey(masterKey)
                        .setBlocked(recipient.blocked()).setMutedUntilTimestamp(muteUntil).build());
            }
        } else {
            UserDbRecord user = storageBean.getUserData().findByRecipientKey(recipientKey);
            if (user == null || user.aci() == null) {
                LOG.warning("No user with an ACI for " + recipientKey + ", mute stays local");
                return;
            }
            String aci = user.aci().toServiceIdString();
            StorageId id = update(ManifestRecord.Identifier.Type.CONTACT_VALUE,
                    r -> r.getContact().getAci().equals(aci), old -> {
                        ContactRecord.Builder b = old == null ? newContact(user, recipient) : old.getContact().toBuilder();
                        return StorageRecord.newBuilder().setContact(b.setMutedUntilTimestamp(muteUntil)).build();
                    });
            if (id != null) {
                storageBean.getUserData().setStorageId(user.key(), id.getRaw());
            }
        }
    }

    private static ContactRecord.Builder newContact(UserDbRecord user, RecipientRecord recipient) {
        ContactRecord.Builder b = ContactRecord.newBuilder().setAci(user.aci().toServiceIdString())
                .setBlocked(recipient.blocked()).setHidden(recipient.hidden());
        if (user.pni() != null) {
            b.setPni(user.pni().getRawUUID().toString());
        }
        if (user.number() != null) {
            b.setE164(user.number());
        }
        if (user.profileKey() != null) {
            b.setProfileKey(ByteString.copyFrom(user.profileKey()));
        }
        if (user.givenName() != null) {
            b.setGivenName(user.givenName());
        }
        if (user.familyName() != null) {
            b.setFamilyName(user.familyName());
        }
        return b;
    }

    private AccountRecord.PinnedConversation pinnedConversation(RecipientRecord recipient) {
        if (recipient.isGroup()) {
            GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(recipient.key());
            return AccountRecord.PinnedConversation.newBuilder()
                    .setGroupMasterKey(ByteString.copyFrom(group.masterKeyBytes())).build();
        }
        UserDbRecord user = storageBean.getUserData().findByRecipientKey(recipient.key());
        AccountRecord.PinnedConversation.Contact.Builder contact = AccountRecord.PinnedConversation.Contact.newBuilder();
        user.getServiceId().ifPresent(s -> contact.setServiceId(s.toServiceIdString()));
        if (user.number() != null) {
            contact.setE164(user.number());
        }
        return AccountRecord.PinnedConversation.newBuilder().setContact(contact).build();
    }

    /**
     * The username is not kept by the confirm step: read it back from our link on the service.
     */
    private void resolveUsername(UsernameLink link, UserDbRecord self) {
        try {
            byte[] encrypted = network().getUsernameLink(link.getServerId());
            String username = Username.fromLink(new Username.UsernameLink(link.getEntropy(), encrypted)).getUsername();
            storageBean.account().setUsername(username);
            if (self != null) {
                storageBean.getUserData().setUsername(self.key(), username);
            }
        } catch (IOException | BaseUsernameException ex) {
            LOG.log(Level.WARNING, "Could not read our username from its link", ex);
        }
    }

    /**
     * Replaces (or adds) the first record of this type that matches with change(old or null), as a new
     * manifest version. Returns the new record's id, or null when there is no storage key.
     */
    private StorageId update(int type, Predicate<StorageRecord> match, UnaryOperator<StorageRecord> change)
            throws IOException, InvalidKeyException {
        StorageKey key = storageKey();
        if (key == null) {
            LOG.warning("No storage key, the storage service is not updated");
            return null;
        }
        for (int attempt = 0;; attempt++) {
            Manifest manifest = readManifest(key);
            if (manifest == null) {
                manifest = new Manifest(0, List.of());
            }
            List<ManifestRecord.Identifier> ofType = manifest.identifiers().stream()
                    .filter(i -> i.getTypeValue() == type).toList();
            SignalStorageRecord old = readRecords(key, ofType).stream()
                    .filter(r -> match.test(r.getRecord())).findFirst().orElse(null);
            StorageRecord record = change.apply(old == null ? null : old.getRecord());
            byte[] raw = new byte[16];
            RANDOM.nextBytes(raw);
            List<ManifestRecord.Identifier> ids = new ArrayList<>(manifest.identifiers());
            if (old != null) {
                ids.removeIf(i -> i.getTypeValue() == type && Arrays.equals(i.getRaw().toByteArray(), old.getId().getRaw()));
            }
            ids.add(ManifestRecord.Identifier.newBuilder().setRaw(ByteString.copyFrom(raw)).setTypeValue(type).build());
            long version = manifest.version() + 1;
            byte[] manifestBytes = ManifestRecord.newBuilder().setVersion(version).addAllIdentifiers(ids).build().toByteArray();
            WriteOperation.Builder op = WriteOperation.newBuilder()
                    .setManifest(StorageManifest.newBuilder().setVersion(version)
                            .setValue(ByteString.copyFrom(encrypt(key.deriveManifestKey(version), manifestBytes))))
                    .addInsertItem(StorageItem.newBuilder().setKey(ByteString.copyFrom(raw))
                            .setValue(ByteString.copyFrom(encrypt(key.deriveItemKey(raw), record.toByteArray()))));
            if (old != null) {
                op.addDeleteKey(ByteString.copyFrom(old.getId().getRaw()));
            }
            try {
                network().writeStorage(op.build());
            } catch (NonSuccessfulResponseCodeException ex) {
                if (ex.getCode() == 409 && attempt == 0) {
                    LOG.info("Storage manifest changed meanwhile, retry");
                    continue;
                }
                throw ex;
            }
            if (storageBean.storage().getManifestVersion() == manifest.version()) {
                storageBean.storage().setManifestVersion(version);
            }
            return StorageId.forType(raw, type);
        }
    }

    private Manifest readManifest(StorageKey key) throws IOException, InvalidKeyException {
        StorageManifest manifest = network().getStorageManifest();
        if (manifest == null) {
            return null;
        }
        ManifestRecord record = ManifestRecord.parseFrom(
                decrypt(key.deriveManifestKey(manifest.getVersion()), manifest.getValue().toByteArray()));
        return new Manifest(manifest.getVersion(), record.getIdentifiersList());
    }

    private List<SignalStorageRecord> readRecords(StorageKey key, List<ManifestRecord.Identifier> identifiers)
            throws IOException, InvalidKeyException {
        if (identifiers.isEmpty()) {
            return List.of();
        }
        Map<ByteString, Integer> types = new HashMap<>();
        identifiers.forEach(i -> types.put(i.getRaw(), i.getTypeValue()));
        List<SignalStorageRecord> answer = new ArrayList<>();
        for (StorageItem item : network().readStorageItems(identifiers.stream().map(i -> i.getRaw().toByteArray()).toList())) {
            byte[] raw = item.getKey().toByteArray();
            StorageRecord record = StorageRecord.parseFrom(decrypt(key.deriveItemKey(raw), item.getValue().toByteArray()));
            answer.add(new SignalStorageRecord(StorageId.forType(raw, types.getOrDefault(item.getKey(), 0)), record));
        }
        return answer;
    }

    private StorageKey storageKey() {
        StorageKey key = storageBean.storage().getStorageKey();
        return key != null ? key : equationManager.getStorageKey();
    }

    private NetworkAPI network() {
        return equationManager.getSignalBridge().getNetworkAPI();
    }

    static byte[] encrypt(byte[] key, byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] ct = cipher.doFinal(plain);
            return ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static byte[] decrypt(byte[] key, byte[] data) throws InvalidKeyException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (AEADBadTagException ex) {
            throw new InvalidKeyException("Storage data does not decrypt with our storage key", ex);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
