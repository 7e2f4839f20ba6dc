package io.pelvilin.equation.model;

import java.nio.file.Path;

// A local file to send, or the local place of a received attachment.
public record Attachment(Path path, String contentType, String fileName) {

    public enum LocalDownloadStatus { PENDING, DOWNLOADING, DOWNLOADED, FAILED }

    public Path getPath() {
        return path;
    }
}
