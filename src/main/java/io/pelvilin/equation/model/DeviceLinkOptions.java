package io.pelvilin.equation.model;

import java.nio.file.Path;

/**
 * Immutable choices for linking a device: cloud import, file import and transfer flags, plus a
 * backup path. The constructor checks nothing, so any mix of flags and a null path are accepted.
 */
public class DeviceLinkOptions {
    private final boolean cloudImport;
    private final boolean fileImport;
    private final boolean transfer;
    private final Path backupPath;

    public DeviceLinkOptions(boolean cloudImport, boolean fileImport, boolean transfer, Path backupPath) {
        this.cloudImport = cloudImport;
        this.fileImport = fileImport;
        this.transfer = transfer;
        this.backupPath = backupPath;
    }

    public boolean isCloudImport() {
        return cloudImport;
    }

    public boolean isFileImport() {
        return fileImport;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public Path getBackupPath() {
        return backupPath;
    }
}
