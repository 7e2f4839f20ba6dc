/*
 * Fetches one user's profile by ACI, decrypts its text fields with that user's profile key and
 * writes the key, name, about text and avatar path into the user table. retrieveAndStoreProfile
 * checks the key on the caller's thread, then runs fetchAndStore on the default async executor.
 * fetchAndStore decrypts each encrypted field through text. It stores or clears the avatar file
 * through AvatarHelper, which is rooted at the storage bean's storage root.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.net.ProfileCipherInputStream;
import io.pelvilin.equation.util.AvatarHelper;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Fetches the profiles users upload (encrypted with their profile key), decrypts and stores them. */
public class ProfileManager {

    private final EquationManager equationManager;
    private final SqliteStorageBean storageBean;
    private final AvatarHelper avatarHelper;

    public ProfileManager(EquationManager equationManager, SqliteStorageBean storageBean) {
        this.equationManager = equationManager;
        this.storageBean = storageBean;
        this.avatarHelper = new AvatarHelper(storageBean.getStorageRoot());
    }

    /** A key that is not 32 bytes fails the future before any request. */
    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.Aci aci, byte[] profileKeyBytes,
            RecipientKey recipientKey) {
        ProfileKey key;
        try {
            key = new ProfileKey(profileKeyBytes);
        } catch (Exception ex) {
            // The parse failure is kept as the cause; the caller sees it only through the returned
            // future, never as a thrown exception.
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid profile key", ex));
        }
        // supplyAsync with no executor uses the common ForkJoinPool. The checked IOException is
        // wrapped so it can cross the lambda; join() then throws CompletionException with that
        // IOException as its cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return fetchAndStore(aci, key, recipientKey);
            } catch (IOException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    private SignalServiceProfile fetchAndStore(ServiceId.Aci aci, ProfileKey key, RecipientKey recipientKey) throws IOException {
        // Only the profile key version derived for this ACI goes with the request, not the key
        // itself; the name, about and emoji fields of the response come back encrypted.
        var r = equationManager.getSignalBridge().getNetworkAPI().getProfile(aci, key.getProfileKeyVersion(aci).serialize());
        var users = storageBean.getUserData();
        UserKey userKey = equationManager.getUserService().getUserByServiceId(aci).key();
        // A null recipient key is looked up from the user's row. It is needed only to place the
        // avatar file.
        if (recipientKey == null) {
            recipientKey = users.findByKey(userKey).recipientKey();
        }
        // The key is stored before any field is decrypted, so it stays stored even if a later
        // decryption throws IOException.
        users.setProfileKey(userKey, key.serialize());
        String name = text(key, r.name());
        if (name != null) {
            // The limit of 2 splits only at the first NUL. For example, "Ana\0Lee" gives given
            // name "Ana" and family name "Lee", and "Ana" alone gives a null family name.
            String[] parts = name.split("\0", 2);
            users.setProfileName(userKey, parts[0], parts.length > 1 ? parts[1] : null);
        }
        users.setAbout(userKey, text(key, r.about()), text(key, r.aboutEmoji()));
        String avatar = r.avatarPath();
        // A null or empty avatar path means the user has no avatar, so the local file is deleted
        // and the column cleared.
        if (avatar == null || avatar.isEmpty()) {
            avatarHelper.clearAvatarFile(recipientKey);
            users.setAvatarPath(userKey, null);
        } else {
            // The remote path and key go to EquationManager to store the file for this recipient;
            // the column then gets the local path AvatarHelper computes for the same recipient.
            equationManager.storeAvatar(avatar, key, recipientKey);
            users.setAvatarPath(userKey, avatarHelper.getAvatarPath(recipientKey).toString());
        }
        // The result is built from the raw response fields, so name, about and emoji are the
        // values as received, not the decrypted text stored above.
        return new SignalServiceProfile(r.identityKey(), r.name(), r.about(), r.aboutEmoji(), avatar, r.unidentifiedAccess(),
                r.unrestrictedUnidentifiedAccess());
    }

    /** Decrypts a zero-padded UTF-8 profile field; null or empty gives null. */
    private static String text(ProfileKey key, byte[] encrypted) throws IOException {
        // The regex strips only the trailing run of NULs. Decrypted "Bo\0Li\0\0\0" becomes
        // "Bo\0Li", so the separator between given and family name survives for the split in
        // fetchAndStore.
        return encrypted == null || encrypted.length == 0 ? null
                : new String(ProfileCipherInputStream.aesGcm(false, key.serialize(), encrypted), UTF_8).replaceAll("\0+$", "");
    }
}
