/*
 * Each recipient's avatar file is named by RecipientKey.serialize(). setAvatar creates the folder
 * when needed and writes over any earlier file.
 */
package io.pelvilin.equation.util;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

// One avatar file per recipient under <storageRoot>/avatars.
public class AvatarHelper {

    private final Path dir;

    public AvatarHelper(Path root) {
        dir = root.resolve("avatars");
    }

    public Path getAvatarPath(RecipientKey key) {
        return dir.resolve(key.serialize());
    }

    public Path setAvatar(RecipientKey key, InputStream is) throws IOException {
        Files.createDirectories(dir);
        // The caller's stream is closed here even when the copy fails, so ownership passes to this
        // method.
        try (is) {
            Files.copy(is, getAvatarPath(key), StandardCopyOption.REPLACE_EXISTING);
        }
        return getAvatarPath(key);
    }

    public void clearAvatarFile(RecipientKey key) {
        // File.delete returns false for a missing file and the result is ignored, so clearing an
        // absent avatar does nothing.
        getAvatarPath(key).toFile().delete();
    }
}
