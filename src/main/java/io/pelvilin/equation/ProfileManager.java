package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.ProfileCipherInputStream;
import io.pelvilin.equation.util.AvatarHelper;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;

/**
 * Fetches the profiles users upload (encrypted with their profile key), decrypts and stores them.
 */
public class ProfileManager {

    private static final Logger LOG = Logger.getLogger(ProfileManager.class.getName());

    private final EquationManager equationManager;
    private final SqliteStorageBean storageBean;
    private final AvatarHelper avatarHelper;

    public ProfileManager(EquationManager equationManager, SqliteStorageBean storageBean) {
        this.equationManager = equationManager;
        this.storageBean = storageBean;
        this.avatarHelper = new AvatarHelper(storageBean.getStorageRoot());
    }

    /**
     * Fetches, decrypts and stores the profile of this user (name, about, avatar, profile key). The key must
     * have 32 bytes; otherwise nothing is requested and the future fails.
     */
    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.Aci aci, byte[] profileKeyBytes,
            RecipientKey recipientKey) {
        ProfileKey profileKey;
        try {
            profileKey = new ProfileKey(profileKeyBytes);
        } catch (InvalidInputException | RuntimeException ex) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid profile key for " + aci, ex));
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return fetchAndStore(aci, profileKey, recipientKey);
            } catch (IOException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    private SignalServiceProfile fetchAndStore(ServiceId.Aci aci, ProfileKey profileKey, RecipientKey recipientKey) throws IOException {
        NetworkAPI network = equationManager.getSignalBridge().getNetworkAPI();
        NetworkAPI.ProfileResponse response = network.getProfile(aci, profileKey.getProfileKeyVersion(aci).serialize());
        UserKey userKey = equationManager.getUserService().getUserByServiceId(aci).key();
        if (recipientKey == null) {
            recipientKey = storageBean.getUserData().findByKey(userKey).recipientKey();
        }
        storageBean.getUserData().setProfileKey(userKey, profileKey.serialize());
        if (response.name() != null && response.name().length > 0) {
            String[] parts = text(profileKey, response.name()).split("\0", -1);
            storageBean.getUserData().setProfileName(userKey, parts[0], parts.length > 1 ? parts[1] : null);
        }
        storageBean.getUserData().setAbout(userKey, text(profileKey, response.about()), text(profileKey, response.aboutEmoji()));
        String avatarPath = response.avatarPath();
        if (avatarPath != null && !avatarPath.isEmpty()) {
            equationManager.storeAvatar(avatarPath, profileKey, recipientKey);
            storageBean.getUserData().setAvatarPath(userKey, avatarHelper.getAvatarPath(recipientKey).toString());
        } else {
            avatarHelper.clearAvatarFile(recipientKey);
            storageBean.getUserData().setAvatarPath(userKey, null);
        }
        LOG.info("Stored profile of " + aci);
        return new SignalServiceProfile(response.identityKey(), response.name(), response.about(), response.aboutEmoji(),
                avatarPath, response.unidentifiedAccess(), response.unrestrictedUnidentifiedAccess());
    }

    /**
     * Decrypts a zero-padded UTF-8 profile field; null stays null.
     */
    private static String text(ProfileKey profileKey, byte[] encrypted) throws IOException {
        if (encrypted == null || encrypted.length == 0) {
            return null;
        }
        byte[] plain = ProfileCipherInputStream.decrypt(profileKey, encrypted);
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return new String(plain, 0, end, StandardCharsets.UTF_8);
    }
}
