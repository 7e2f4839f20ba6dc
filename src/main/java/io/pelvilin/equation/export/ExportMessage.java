/*
 * Holds one exported message and its parts. The constructor fills timestamp, author name and body
 * from a MessageRecord; quote, reactions and attachments stay null until their setters run, and
 * the nested classes carry those parts.
 */
package io.pelvilin.equation.export;

import io.pelvilin.equation.model.MessageRecord;
import java.util.List;

// One message as an export writes it; Jackson writes the public fields.
public class ExportMessage {

    public long timestamp;
    public String authorName;
    public String body;
    public Quote quote;
    public List<Reaction> reactions;
    public List<Attachment> attachments;

    public ExportMessage(MessageRecord m) {
        // The timestamp is the sent date of the message.
        timestamp = m.dateSent();
        // The author name is null when the record has no sender.
        authorName = m.sender() == null ? null : m.sender().name();
        body = m.body();
    }

    /**
     * Lets the body set from the record be replaced after construction.
     */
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

    /**
     * The quoted message's timestamp and text.
     */
    public static class Quote {
        public long timestamp;
        public String quote;

        public Quote(long timestamp, String quote) {
            this.timestamp = timestamp;
            this.quote = quote;
        }
    }

    /**
     * One reaction as its emoji and the reacting author's name.
     */
    public static class Reaction {
        public String emoji, authorName;

        public Reaction(String emoji, String authorName) {
            this.emoji = emoji;
            this.authorName = authorName;
        }
    }

    /**
     * One attachment as its path, content type and upload timestamp.
     */
    public static class Attachment {
        public String path, contentType;
        public long uploadTimestamp;

        public Attachment(String path, String contentType, long uploadTimestamp) {
            this.path = path;
            this.contentType = contentType;
            this.uploadTimestamp = uploadTimestamp;
        }
    }
}
