package io.pelvilin.equation.util;

import io.pelvilin.clientdata.recipient.RecipientKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * Keeps one avatar file per recipient under {@code <storageRoot>/avatars}.
 */
public class AvatarHelper {

    private static final Logger LOG = Logger.getLogger(AvatarHelper.class.getName());

    private final Path avatarDir;

    public AvatarHelper(Path root) {
        this.avatarDir = root.resolve("avatars");
    }

    public Path getAvatarPath(RecipientKey recipientKey) {
        return avatarDir.resolve(recipientKey.serialize());
    }

    public Path setAvatar(RecipientKey recipientKey, InputStream is) throws IOException {
        Files.createDirectories(avatarDir);
        Path destination = getAvatarPath(recipientKey);
        try (is) {
            Files.copy(is, destination, StandardCopyOption.REPLACE_EXISTING);
        }
        LOG.fine("Stored avatar for " + recipientKey + " at " + destination);
        return destination;
    }

    public void clearAvatarFile(RecipientKey recipientKey) {
        try {
            Files.deleteIfExists(getAvatarPath(recipientKey));
        } catch (IOException ex) {
            LOG.warning("Could not remove avatar of " + recipientKey + ": " + ex);
        }
    }
}
