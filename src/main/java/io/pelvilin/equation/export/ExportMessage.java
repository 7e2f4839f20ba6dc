package io.pelvilin.equation.export;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import io.pelvilin.equation.model.MessageRecord;

import java.util.List;

/**
 * One message as it is written to an export; Jackson writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ExportMessage {

    long timestamp;
    String authorName;
    String body;
    Quote quote;
    List<Reaction> reactions;
    List<Attachment> attachments;

    public ExportMessage(MessageRecord messageRecord) {
        this.timestamp = messageRecord.dateSent();
        this.authorName = messageRecord.sender() == null ? null : messageRecord.sender().name();
        this.body = messageRecord.body();
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    public void setReactions(List<Reaction> reactions) {
        this.reactions = reactions;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Quote {
        long timestamp;
        String quote;

        public Quote(long timestamp, String quote) {
            this.timestamp = timestamp;
            this.quote = quote;
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Reaction {
        String emoji;
        String authorName;

        public Reaction(String emoji, String authorName) {
            this.emoji = emoji;
            this.authorName = authorName;
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Attachment {
        String path;
        String contentType;
        long uploadTimestamp;

        public Attachment(String path, String contentType, long uploadTimestamp) {
            this.path = path;
            this.contentType = contentType;
            this.uploadTimestamp = uploadTimestamp;
        }
    }
}
