package io.pelvilin.equation.model;

import java.nio.file.Path;

/**
 * A local file to send, or the local place of a received attachment.
 */
public class Attachment {

    public enum LocalDownloadStatus { PENDING, DOWNLOADING, DOWNLOADED, FAILED }

    private final Path path;
    private final String contentType;
    private final String fileName;

    public Attachment(Path path, String contentType, String fileName) {
        this.path = path;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public Attachment(Path path, String contentType) {
        this(path, contentType, path.getFileName().toString());
    }

    public Path getPath() {
        return path;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
