/*
 * Turns the stored messages of one conversation into a plain text file, a JSON file or a set of
 * linked HTML pages, and copies their attachments into an attachments folder beside the output.
 * export picks the format and runs the work off the calling thread; the JSON and HTML paths build
 * ExportMessage objects through createExportMessage, which fills in the body with mentions
 * resolved, the quote, the reactions and the stored attachments using three pluggable functions.
 * Attachments that cannot be read at once are requested through the manager's backfill and copied
 * later when a download update arrives, using maps and a counter kept on the instance, which
 * nothing here resets between exports.
 */
package io.pelvilin.equation.export;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.user.UserRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;

/**
 * Exports messages in various formats
 *
 */
public class ExportService {

    /**
     * Result of an asynchronous export: DONE when the chosen writer returns normally, FAILED when
     * it throws anything.
     */
    public enum Status {
        DONE,
        FAILED
    }

    private static final Logger LOG = Logger.getLogger(ExportService.class.getName());
    private final EquationManager equation;
    /**
     * Account user whose messages are styled as "mine" in HTML; stays null with the mapper-only
     * constructor, so isMe then answers false for every message.
     */
    private UserRecord me = null;
    /**
     * Date shown in day headers, in the system default zone, the same zone toEpochDay uses, so a
     * header's date matches the day the messages were grouped by.
     */
    DateTimeFormatter dateFormatter = DateTimeFormatter
            .ofPattern("dd-MM-yyyy")
            .withZone(ZoneId.systemDefault());

    /**
     * Time of day shown before each text line and in each HTML bubble, in the system default zone.
     */
    DateTimeFormatter formatter = DateTimeFormatter
            .ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Turns a mentioned account's UUID into the display name that replaces the mention placeholder
     * in the body.
     */
    Function<UUID, String> uuidMapper;
    /**
     * Looks up the quoted message for a message key; a null function or a null result means no
     * quote is attached.
     */
    Function<MessageKey, ExportMessage.Quote> quoteRetriever;
    /**
     * Looks up the reactions for a message key; a null function or a null result means no
     * reactions are attached.
     */
    Function<MessageKey, List<ExportMessage.Reaction>> reactionRetriever;

    /**
     * Wires all three lookup functions to the manager when it is non-null; with a null manager
     * every function stays null, so bodies with mentions cannot be resolved.
     */
    public ExportService(EquationManager equation) {
        this.equation = equation;
        if (equation != null) {
            me = equation.getAccount().getUser();
            // The quote takes its timestamp from the quoted message's own stored record and its
            // text from the quote record; if that stored record is missing the quote is logged and
            // dropped.
            quoteRetriever = (MessageKey key) -> {
                FullQuoteRecord fqr = equation.getQuoteByMessageKey(key);
                if (fqr != null) {
                    MessageDbRecord mdbrecord = equation.getSqliteStorageBean().getMessageData().findByKey(fqr.quotedMessageKey());
                    if (mdbrecord == null) {
                        LOG.info("COULD NOT FIND QUOTE, orig key = " + key + " and fqr = " + fqr);
                        return null;
                    }
                    return new ExportMessage.Quote(mdbrecord.dateSent(), fqr.body());
                }
                return null;
            };
            // Each reaction's author key is resolved to a user so the export shows a name; an
            // empty or null list gives null, leaving the export without reactions.
            reactionRetriever = (MessageKey key) -> {
                List<ReactionRecord> rrs = equation.getReactionsByMessageKey(key);
                if (rrs != null && !rrs.isEmpty()) {
                    ArrayList<ExportMessage.Reaction> reactions = new ArrayList<>();
                    for (ReactionRecord rr : rrs) {
                        UserRecord author = equation.getUserByRecipientKey(rr.authorRecipientKey());
                        reactions.add(new ExportMessage.Reaction(rr.emoji(), author.name()));
                    }
                    return reactions;
                }
                return null;
            };
            // The UUID is turned back into its string form and parsed as a service id; an unknown
            // user or an unparseable id both give the word unknown, the latter also logged.
            uuidMapper = (UUID uuid) -> {
                try {
                    Optional<UserRecord> userOpt = equation.getUserService().getOptionalUserByServiceId(ServiceId.parseFromString(uuid.toString()));
                    if (!userOpt.isPresent()) {
                        return "unknown";
                    }
                    return userOpt.get().name();
                } catch (ServiceId.InvalidServiceIdException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
                return "unknown";
            };
        }
    }

    /**
     * Builds a service with no manager: only mentions are resolved, quotes and reactions stay off
     * until their setters are called, and attachments are never stored.
     */
    public ExportService(Function<UUID, String> uuidMapper) {
        this.equation = null;
        this.uuidMapper = uuidMapper;
    }

    public void setQuoteRetriever(Function<MessageKey, ExportMessage.Quote> quoteRetriever) {
        this.quoteRetriever = quoteRetriever;
    }

    public void setReactionRetriever(Function<MessageKey, List<ExportMessage.Reaction>> reactionRetriever) {
        this.reactionRetriever = reactionRetriever;
    }

    /**
     * Same as the two-argument form with no media directory, so no attachment files are stored or
     * listed.
     */
    public ExportMessage createExportMessage(MessageRecord messageRecord) {
        return createExportMessage(messageRecord, null);
    }

    /**
     * Assembles one export record: body with mentions replaced, then quote and reactions if their
     * functions exist and return something, then attachments when a media directory is given.
     */
    public ExportMessage createExportMessage(MessageRecord messageRecord, Path mediaPath) {
        ExportMessage answer = new ExportMessage(messageRecord);
        answer.setBody(getMessageBody(messageRecord));
        if (quoteRetriever != null) {
            ExportMessage.Quote quote = quoteRetriever.apply(messageRecord.key());
            if (quote != null) {
                answer.setQuote(quote);
            }
        }
        if (reactionRetriever != null) {
            List<ExportMessage.Reaction> reactions = reactionRetriever.apply(messageRecord.key());
            if (reactions != null) {
                answer.setReactions(reactions);
            }
        }
        if (mediaPath != null) {
            List<ExportMessage.Attachment> storedMedia = storeAttachments(messageRecord, mediaPath);
            // An empty attachment list is not set, so messages without files keep the
            // ExportMessage default for attachments.
            if (storedMedia != null && !storedMedia.isEmpty()) {
                answer.setAttachments(storedMedia);
            }
        }
        return answer;
    }

    /**
     * Runs on the common fork-join pool through supplyAsync. HTML and JSON treat destinationFile
     * as a directory that receives several files; every other type writes destinationFile itself
     * as one text file.
     */
    public CompletableFuture<Status> export(RecipientKey key, ExportOptions options, File destinationFile) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<MessageRecord> messages = equation.getMessagesForRecipientKey(key);
                ExportOptions.ExportType exportType = options.getExportType();
                LOG.info("ExportType = " + exportType);
                if (exportType.equals(ExportOptions.ExportType.HTML)) {
                    htmlExport(messages, destinationFile.toPath(), options);
                } else if (exportType.equals(ExportOptions.ExportType.JSON)) {
                    jsonExport(messages, destinationFile.toPath(), options);
                } else {
                    textExport(messages, destinationFile.toPath(), options);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                LOG.severe("Export failed because of " + ex);
                return Status.FAILED;
            }
            LOG.info("Export done");
            return Status.DONE;
        });
    }

    /**
     * Writes a text transcript: a MESSAGES heading, then one line per message, with a dated header
     * line each time a message falls on a later local day.
     */
    void textExport(List<MessageRecord> messages, Path destination, ExportOptions options) throws IOException {
        // writeString creates or truncates the file first, so the appending writer below starts
        // from a clean file with the heading.
        Files.writeString(destination, "MESSAGES\n");
        LOG.info("got " + messages.size() + " messages.");
        // Starting at day 0 means any message after the epoch day opens the first header; later
        // headers appear only when the day number grows.
        long day = 0;
        try (BufferedWriter writer = Files.newBufferedWriter(destination, StandardOpenOption.APPEND)) {
            for (MessageRecord message : messages) {
                long ts = message.dateSent();
                long newday = toEpochDay(ts);
                if (newday > day) {
                    writer.newLine();
                    writer.write("=== " + dateFormatter.format(Instant.ofEpochMilli(ts)) + " ===");
                    writer.newLine();
                    day = newday;
                }
                writer.write(formatMessageRecord(message));
                writer.newLine();
            }
        }
        LOG.info("Wrote them");
    }

    /**
     * Writes all messages as one pretty-printed JSON array in messages.json inside destinationDir,
     * with attachment files stored under destinationDir/attachments as each record is built.
     */
    void jsonExport(List<MessageRecord> messages, Path destinationDir, ExportOptions options) throws IOException {
        Path destination = destinationDir.resolve("messages.json");
        Path mediaDir = destinationDir.resolve("attachments");
        LOG.info("Json export to " + destination + " starts");
        // Only the output directory is created here; the attachments folder is created when the
        // first attachment file is copied.
        Files.createDirectories(destinationDir);
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
        mapper.setDefaultPrettyPrinter(pp);
        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
        try {
            BufferedWriter bw = Files.newBufferedWriter(destination);
            try (SequenceWriter seqWriter = writer.writeValues(bw)) {
                // init(true) makes the sequence writer open a JSON array before the first record
                // and close it when the try block ends, so the file is one valid array.
                seqWriter.init(true);
                for (MessageRecord messageRecord : messages) {
                    ExportMessage exportMessage = createExportMessage(messageRecord, mediaDir);
                    seqWriter.write(exportMessage);
                }
            }
        } catch (IOException e) {
            LOG.severe("Exception writing json content: " + e);
            e.printStackTrace();
            throw e;
        }
        LOG.info("Json export to " + destination + " done");
    }

    /**
     * Writes HTML pages named 0.html, 1.html and so on in destinationDir, at most 100 messages
     * each, with previous and next links between pages. Example: 250 messages give 0.html (0 to
     * 99, next only), 1.html (100 to 199, both links) and 2.html (200 to 249, previous only).
     */
    void htmlExport(List<MessageRecord> messages, Path destinationDir, ExportOptions options) throws IOException {
        LOG.info("HTML export to " + destinationDir + " starts");
        Path mediaPath = destinationDir.resolve("attachments");
        // Created before any page so every page can link into attachments relative to its own
        // folder.
        Files.createDirectories(mediaPath);
        final int NUM_PER_PAGE = 100;
        int numMessages = messages.size();
        String filename = "0.html";
        Path destination = destinationDir.resolve(filename);
        // Up to 100 messages fit on one page, written to 0.html with no page links; 101 messages
        // already produce two pages.
        if (numMessages < (NUM_PER_PAGE + 1)) {
            partialHtmlExport(messages, destination, mediaPath, -1, -1);
        } else {
            int pageCount = 0;
            int count = 0;
            while (count < numMessages) {
                destination = destinationDir.resolve(pageCount + ".html");
                List<MessageRecord> subList = messages.subList(count, Math.min(count + NUM_PER_PAGE, numMessages));
                boolean hasNextPage = (count + NUM_PER_PAGE) < numMessages;
                // For the first page pageCount - 1 is -1, which suppresses the previous link; the
                // last page passes -1 for next.
                partialHtmlExport(subList, destination, mediaPath, pageCount - 1, hasNextPage ? pageCount + 1 : -1);
                count += NUM_PER_PAGE;
                pageCount++;
            }
        }

    }

    /**
     * Writes one complete HTML page: head and styles, an optional previous link, each message with
     * day separators, an optional next link and the closing tags. prev and next are page numbers,
     * and -1 leaves that link out.
     */
    void partialHtmlExport(List<MessageRecord> messages, Path destination, Path mediaPath, int prev, int next) throws IOException {
        Files.writeString(destination, HTML_START);
        LOG.info("got " + messages.size() + " messages.");
        long day = 0;
        try (BufferedWriter writer = Files.newBufferedWriter(destination, StandardOpenOption.APPEND)) {
            if (prev > -1) {
                String pp = prev + ".html";
                writer.write(String.format(HTML_PREV_PAGE, pp));
                writer.newLine();
            }
            for (MessageRecord message : messages) {
                // The export record is built first because it both supplies the bubble's content
                // and stores the message's attachments as a side effect.
                ExportMessage exportMessage = createExportMessage(message, mediaPath);
                long ts = message.dateSent();
                long newday = toEpochDay(ts);
                // Same day-grouping rule as the text export: a separator appears when the local
                // day number grows, and each page starts again from 0, so each page opens with its
                // own separator.
                if (newday > day) {
                    writer.newLine();
                    writer.write(String.format(HTML_TEMPLATE_DATE_SEP, dateFormatter.format(Instant.ofEpochMilli(ts))));
                    writer.newLine();
                    day = newday;
                }
                writer.write(formatExportedMessageRecordToHtml(message, exportMessage, mediaPath));
                writer.newLine();
            }
            if (next > -1) {
                String pp = next + ".html";
                writer.write(String.format(HTML_NEXT_PAGE, pp));
                writer.newLine();
            }
            writer.write(HTML_END);
        }
        LOG.info("Wrote them");
    }

    /**
     * Converts epoch milliseconds to a day count in the system default zone, so messages near
     * midnight group by local date rather than UTC.
     */
    long toEpochDay(long t) {
        Instant timeInstant = Instant.ofEpochMilli(t);
        ZonedDateTime zonedDateTime = timeInstant.atZone(ZoneId.systemDefault());
        return zonedDateTime.toLocalDate().toEpochDay();
    }

    /**
     * Produces a line such as "[09:15:00] name: text"; a null body becomes empty text after the
     * colon.
     */
    String formatMessageRecord(MessageRecord msg) {
        long ts = msg.dateSent();
        Instant timeInstant = Instant.ofEpochMilli(ts);
        String date = formatter.format(timeInstant);
        return "[" + date + "] " + msg.sender().name() + ": " + (msg.body() == null ? "" : msg.body());
    }

    /**
     * Page head and stylesheet written at the start of every HTML page; the class names here
     * (message, mine, other, date, sender, text, quote, reply, image, reactions, reaction,
     * dayseparator) must match those produced by the templates and builders below.
     */
    private static final String HTML_START = "<html>\n"
            + "<head>\n"
            + "    <link href=\"https://fonts.googleapis.com/css2?family=Inter:wght@300;400;600;700&display=swap\" rel=\"stylesheet\">\n"
            + "    <style>\n"
            + "    body {\n"
            + "      font-family: \"Inter\", system-ui, -apple-system, \"Segoe UI\", Roboto, Arial, sans-serif;\n"
            + "      background: #f7f8fb;\n"
            + "      margin: 0;\n"
            + "      padding: 20px;\n"
            + "    }\n"
            + "\n"
            + "    .dayseparator {\n"
            + "      text-align: center;\n"
            + "      color: #6b7280;\n"
            + "      font-weight: 600;\n"
            + "      margin: 20px 0;\n"
            + "      font-size: 0.9rem;\n"
            + "    }\n"
            + "\n"
            + "    .message {\n"
            + "      display: flex;\n"
            + "      flex-direction: column;\n"
            + "      max-width: 70%;\n"
            + "      margin-bottom: 12px;\n"
            + "      position: relative;\n"
            + "      clear: both;\n"
            + "    }\n"
            + "\n"
            + "    /* Outgoing (mine) messages aligned right */\n"
            + "    .message.mine {\n"
            + "      margin-left: auto;\n"
            + "      align-items: flex-end;\n"
            + "    }\n"
            + "\n"
            + "    /* Incoming (other) messages aligned left */\n"
            + "    .message.other {\n"
            + "      margin-right: auto;\n"
            + "      align-items: flex-start;\n"
            + "    }\n"
            + "\n"
            + "    .date {\n"
            + "      font-size: 0.75rem;\n"
            + "      color: #9ca3af;\n"
            + "      margin-bottom: 2px;\n"
            + "    }\n"
            + "\n"
            + "    .sender {\n"
            + "      font-size: 0.8rem;\n"
            + "      font-weight: 600;\n"
            + "      margin-bottom: 2px;\n"
            + "      color: #2563eb;\n"
            + "    }\n"
            + "\n"
            + "    .message.mine .sender {\n"
            + "      color: #111827;\n"
            + "    }\n"
            + "\n"
            + "    .text {\n"
            + "      padding: 10px 12px;\n"
            + "      border-radius: 14px;\n"
            + "      line-height: 1.4;\n"
            + "      font-size: 0.95rem;\n"
            + "      word-break: break-word;\n"
            + "      box-shadow: 0 1px 3px rgba(0,0,0,0.08);\n"
            + "    }\n"
            + "\n"
            + "    /* Bubble colors */\n"
            + "    .message.other .text {\n"
            + "      background: #ffffff;\n"
            + "      border: 1px solid #e5e7eb;\n"
            + "    }\n"
            + "\n"
            + "    .message.mine .text {\n"
            + "      background: #dbeafe;\n"
            + "      border: 1px solid #bfdbfe;\n"
            + "    }\n"
            + "\n"
            + "    /* Quote/reply styling */\n"
            + "    .quote {\n"
            + "      background: #f3f4f6;\n"
            + "      border-left: 3px solid #9ca3af;\n"
            + "      border-radius: 8px;\n"
            + "      padding: 6px 8px;\n"
            + "      margin-bottom: 6px;\n"
            + "      font-size: 0.85rem;\n"
            + "      color: #374151;\n"
            + "    }\n"
            + "\n"
            + "    .reply {\n"
            + "      margin-top: 4px;\n"
            + "    }\n"
            + "\n"
            + "    /* Attachments */\n"
            + "    .image {\n"
            + "      display: block;\n"
            + "      max-width: 280px;\n"
            + "      width: 100%;\n"
            + "      height: auto;\n"
            + "      border-radius: 10px;\n"
            + "      margin-top: 8px;\n"
            + "      box-shadow: 0 1px 4px rgba(0,0,0,0.08);\n"
            + "    }\n"
            + "\n"
            + "    /* Reactions as badges at bottom of bubble */\n"
            + "    .reactions {\n"
            + "      display: flex;\n"
            + "      gap: 6px;\n"
            + "      margin-top: 4px;\n"
            + "      font-size: 0.8rem;\n"
            + "    }\n"
            + "\n"
            + "    .reaction {\n"
            + "      background: #f3f4f6;\n"
            + "      border-radius: 12px;\n"
            + "      padding: 2px 8px;\n"
            + "      border: 1px solid #e5e7eb;\n"
            + "    }\n"
            + "\n"
            + "    .message.mine + .reactions {\n"
            + "      justify-content: flex-end;\n"
            + "    }\n"
            + "    </style>\n"
            + "</head>\n"
            + "<body>\n";
    private static final String HTML_END = "</body>\n</html>\n";
    /**
     * Filled with the formatted date of the first message of a new day.
     */
    private static final String HTML_TEMPLATE_DATE_SEP = "<div class=\"dayseparator\">%s</div>";
    /**
     * Filled with the file name of the previous page, such as 2.html.
     */
    private static final String HTML_PREV_PAGE = "<a href=\"%s\">previous page</a>";
    private static final String HTML_NEXT_PAGE = "<a href=\"%s\">next page</a>";

    /**
     * Format arguments in order: mine or other, time, escaped sender name, body HTML that already
     * includes attachment markup.
     */
    private static final String HTML_TEMPLATE
            = "<div class=\"message %s\">\n"
            + "    <span class=\"date\">%s</span>\n"
            + "    <span class=\"sender\">%s</span>\n"
            + "    <div class=\"text\">%s</div>\n"
            + "</div>\n";

    /**
     * Like the plain template, with the escaped quoted text inserted before the reply body;
     * arguments are class, time, sender, quote, body.
     */
    private static final String HTML_TEMPLATE_QUOTE
            = "<div class=\"message %s\">\n"
            + "    <span class=\"date\">%s</span>\n"
            + "    <span class=\"sender\">%s</span>\n"
            + "    <div class=\"text\">\n"
            + "        <div class=\"quote\">%s</div>\n"
            + "        <div class=\"reply\">%s</div>\n"
            + "    </div>\n"
            + "</div>\n";

    /**
     * Formats the exported message into html, followed by its reactions
     */
    String formatExportedMessageRecordToHtml(MessageRecord messageRecord, ExportMessage msg, Path mediaPath) {
        // The time shown comes from the export record, while isMe checks the original record's
        // sender.
        long ts = msg.timestamp;
        Instant timeInstant = Instant.ofEpochMilli(ts);
        String date = formatter.format(timeInstant);
        String attText = addAttachments(msg, mediaPath);
        String reactions = formatReactions(msg);
        // Only the message text is escaped; attachment markup is appended afterwards because it
        // already carries escaped paths and must stay as real tags.
        String body = escapeHtml(msg.body) + attText;
        String messageClass = isMe(messageRecord) ? "mine" : "other";
        String answer = msg.quote != null
                ? String.format(HTML_TEMPLATE_QUOTE, messageClass, date, escapeHtml(msg.authorName), escapeHtml(msg.quote.quote), body)
                : String.format(HTML_TEMPLATE, messageClass, date, escapeHtml(msg.authorName), body);
        // Reactions follow the message's closing div rather than sitting inside it, so they are a
        // sibling block, which is what the ".message.mine + .reactions" rule in the stylesheet
        // selects to right-align them.
        return answer + reactions;

    }

    /**
     * Returns empty text when there are no reactions; otherwise one badge per reaction, each
     * showing the emoji with the author's name in brackets, both escaped.
     */
    String formatReactions(ExportMessage msg) {
        String answer = "";
        if (msg.reactions == null || msg.reactions.isEmpty()) {
            return answer;
        }
        answer = "<div class=\"reactions\">&nbsp;";
        for (ExportMessage.Reaction reaction : msg.reactions) {
            answer += "<div class=\"reaction\">" + escapeHtml(reaction.emoji) + " (" + escapeHtml(reaction.authorName) + ")</div>";
        }
        answer += "</div>";
        return answer;
    }

    /**
     * Creates html links to the attachments of the exported message, showing
     * images inline
     */
    String addAttachments(ExportMessage em, Path mediaPath) {
        // No attachments gives empty text, so the bubble holds only the message text.
        String answer = "";
        if (em.attachments == null) {
            return answer;
        }
        for (ExportMessage.Attachment p : em.attachments) {
            // Paths are relative, like attachments/file.jpg, and resolve correctly because every
            // HTML page sits in the same directory as the attachments folder.
            String img = escapeHtml(p.path);
            // Images are shown inline and wrapped in a link to the full file; any other type
            // becomes a plain link whose text is its path.
            if (isImage(p.contentType)) {
                answer += "<a href=\"" + img + "\"><img src=\"" + img + "\" class=\"image\"></a>";
            } else {
                answer += "<a href=\"" + img + "\">" + img + "</a>";
            }
        }
        return answer;
    }

    /**
     * Stores all attachments of a message and returns a list of those
     * attachments. Paths consist of the name of the media directory and the
     * file name, such as attachments/name-of-file.jpg
     */
    List<ExportMessage.Attachment> storeAttachments(MessageRecord msg, Path mediaPath) {
        // Stays empty when there is no manager, so exports built with the mapper-only constructor
        // carry no attachments.
        List<ExportMessage.Attachment> imgList = new ArrayList<>();
        if (equation != null) {
            List<AttachmentRecord> atts = equation.getAttachmentsByMessageKey(msg.key());
            LOG.finer("Need to download attachments for msg = " + msg + " and atts = " + atts);
            for (AttachmentRecord att : atts) {
                try {
                    String fileName = att.fileName();
                    if (fileName != null) {
                        // Only the last name element is kept, and only if it lands directly inside
                        // the media folder; any other name falls through to a generated one.
                        fileName = baseFileName(mediaPath, fileName);
                    }
                    if (fileName == null) {
                        // Generated names use the serialized attachment key plus an extension
                        // taken from the content type; types missing from EXTENSIONS get no
                        // extension.
                        String extension = getExtensionByContentType(att.contentType());
                        fileName = att.key().serialize() + extension;
                    }
                    Path p = mediaPath.resolve(fileName);
                    // Existing files are never overwritten by a new attachment: the suffix goes
                    // after the whole name, so photo.jpg becomes photo.jpg_1, then photo.jpg_2, up
                    // to photo.jpg_98.
                    int suf = 1;
                    while (Files.exists(p) && suf < 100) { // no more than 100 numbered dupes
                        LOG.finer("file named " + p + " already exists");
                        // On the 99th step the counter jumps to a random number of at least 100,
                        // and the increment after it pushes the counter past the loop limit, so
                        // that random name is the last one tried.
                        if (suf == 99) {
                            // if there are too many duplicates, use random suffix
                            suf = 100 + (new Random()).nextInt(1 << 29);
                        }
                        p = mediaPath.resolve(fileName + "_" + suf);
                        suf++;
                    }

                    LOG.finer("Storing attachment with name " + p);
                    // The recorded path is the last two elements of p, the media folder's name and
                    // the file name, so it stays relative to the export directory.
                    int segs = p.getNameCount();
                    ExportMessage.Attachment attmsg = new ExportMessage.Attachment(p.subpath(segs - 2, segs).toString(), att.contentType(), att.uploadTimestamp());
                    // The entry is listed before any copy happens, so the export refers to the
                    // file even when its content arrives later through backfill.
                    imgList.add(attmsg);
                    if (downloadFromMediaService(att, p)) {
                        LOG.finer("Download to " + p + " is ok");
                        continue;
                    }
                    // Reached only when no content stream is available yet; the path chosen above
                    // is handed to the backfill so the later copy lands at the name already
                    // listed.
                    backfillRequest(msg, att, p);
                    LOG.finer("No inputStream for attachment " + att + " of message " + msg.dateSent());
                } catch (IOException ex) {
                    LOG.severe("Could not download attachment!");
                    ex.printStackTrace();
                }
            }
        }
        return imgList;
    }

    /**
     * Copies the attachment's content to p and sets the file's modified time to the upload time,
     * returning true; returns false without touching the disk when no stream is available. A null
     * resource in try-with-resources is allowed and is simply not closed.
     */
    boolean downloadFromMediaService(AttachmentRecord att, Path p) throws IOException {
        try (InputStream is = AttachmentUtil.getInputStream(att)) {
            if (is != null) {
                LOG.finer("Store attachment ");
                Files.createDirectories(p.getParent());
                // REPLACE_EXISTING lets the later backfill copy overwrite a file at the same path.
                Files.copy(is, p, StandardCopyOption.REPLACE_EXISTING);
                FileTime createdTimestamp = FileTime.fromMillis(att.uploadTimestamp());
                Files.setAttribute(p, "basic:lastModifiedTime", createdTimestamp);
                return true;
            }
        }
        return false;
    }

    /**
     * Destination path for each attachment waiting on backfill, read by the update consumer
     * through the update's old key.
     */
    Map<AttachmentKey, Path> attachmentKeyDestinationMap = new HashMap<>();
    /**
     * Attachment record for each attachment waiting on backfill, needed to open its stream once
     * the download is reported.
     */
    Map<AttachmentKey, AttachmentRecord> attachmentKeyRecordMap = new HashMap<>();
    /**
     * Messages that already have a backfill request, so each message is requested once even if
     * several of its attachments are missing.
     */
    List<MessageKey> messageBackfillList = new LinkedList<>();
    /**
     * Counts backfill attempts over the life of this instance, including skipped ones.
     */
    int bcount = 0;
    /**
     * Once switched off it is never switched back on by the code here.
     */
    boolean allowbackfill = true;

    /**
     * Calls 1 to 100 may proceed; from call 101 on the flag is off and every later attachment is
     * skipped without a request.
     */
    void backfillRequest(MessageRecord msg, AttachmentRecord att, Path destination) {
        bcount++;
        if (bcount > 100) {
            allowbackfill = false;
        }
        if (!allowbackfill) {
            // for now we limit backfills
            LOG.info("We don't do more than 100 backfills atm");
            return;
        }
        LOG.finer("Try backfill for " + msg + ", count = " + bcount);
        // Both maps are filled before the duplicate check, so a second missing attachment of an
        // already requested message can still be found when that message's update arrives.
        attachmentKeyDestinationMap.put(att.key(), destination);
        attachmentKeyRecordMap.put(att.key(), att);
        if (messageBackfillList.contains(msg.key())) {
            // we already have a backfill request in progress for this message
            LOG.info("We already have a backfill request for attachments of this message");
            return;
        }
        LOG.finer("ATTKEYMAP = " + attachmentKeyRecordMap);

        // Reacts only to DOWNLOADED updates: it finds the original record and path by the old
        // attachment key and repeats the copy; every failure, including a missing entry, is caught
        // and logged so the update source is not disturbed.
        Consumer<BackfillRequestUpdate> consumer = (BackfillRequestUpdate bpr) -> {
            LOG.info("Info available for backfillrequest " + bpr + " with key = " + bpr.getAttachmentKey() + " and oldkey = " + bpr.getOldKey());
            if (BackfillRequestUpdate.Status.DOWNLOADED == bpr.getStatus()) {
                try {
                    LOG.finer("Download should be ready, now copy");
                    AttachmentKey oldAttachmentKey = bpr.getOldKey();
                    AttachmentRecord attRecord = attachmentKeyRecordMap.get(oldAttachmentKey);
                    Path p = attachmentKeyDestinationMap.get(oldAttachmentKey);
                    LOG.finer("File is copied to " + p);
                    downloadFromMediaService(attRecord, p);
                } catch (Throwable t) {
                    LOG.info("Unexpected issue");
                    t.printStackTrace();
                }
            }
        };
        // Marked before the request is made so a repeat for the same message is caught by the
        // check above.
        messageBackfillList.add(msg.key());
        equation.requestBackfill(msg.key(), consumer);
    }

    /**
     * Replaces each mention range's placeholder character with the mapped user name; bodies
     * without ranges are returned unchanged. The list the record returns is sorted in place.
     */
    String getMessageBody(MessageRecord messageRecord) {
        List<BodyRange> bodyRanges = messageRecord.bodyRanges();
        if (bodyRanges == null) {
            return messageRecord.body();
        }
        // Ranges are handled from the highest start offset down. Example: in "Hi X and Y" with
        // mentions at 3 and 9, replacing Y with a three-letter name first leaves offset 3 still
        // pointing at X.
        bodyRanges.sort(Comparator.comparingInt(BodyRange::start).reversed());
        // go from back to front, so earlier offsets stay valid
        String body = messageRecord.body();

        for (BodyRange br : bodyRanges) {
            if (br.isMention()) {
                UUID uuid = UUID.fromString(br.mentionAci());
                String user = uuidMapper.apply(uuid);
                body = body.substring(0, br.start())
                        + user // replace first char by user
                        + body.substring(br.start() + 1);
            }
        }
        return body;
    }

    /**
     * Extensions for generated attachment names; any other content type gets none.
     */
    private static final Map<String, String> EXTENSIONS = Map.of(
            "image/jpeg", ".jpg",
            "image/png", ".png",
            "image/gif", ".gif",
            "application/pdf", ".pdf"
    );

    private String getExtensionByContentType(String contentType) {
        return EXTENSIONS.getOrDefault(contentType, "");
    }

    /**
     * Returns the last name element of the given name if it denotes a file
     * directly inside dir, or null otherwise.
     */
    private static String baseFileName(Path dir, String name) {
        // Example with a folder named attachments: "../a.jpg" keeps "a.jpg", which resolves
        // directly inside the folder and is accepted, while ".." normalizes to the folder's parent
        // and returns null. Names the file system cannot parse also give null.
        try {
            Path fn = dir.getFileSystem().getPath(name).getFileName();
            if (fn == null) {
                return null;
            }
            Path resolved = dir.resolve(fn).normalize();
            if (!dir.normalize().equals(resolved.getParent())) {
                return null;
            }
            return fn.toString();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private boolean isImage(String contentType) {
        LOG.info("Need to know if this is an image, ct = " + contentType);
        // Compares in lower case, so "IMAGE/PNG" counts as an image as well.
        if (contentType.toLowerCase().startsWith("image")) {
            return true;
        }
        return false;
    }

    private boolean isMe(MessageRecord msg) {
        // Outgoing messages are recognized by comparing the sender's aci with the account user's
        // aci.
        return me == null ? false : msg.sender().aci().equals(me.aci());
    }

    /**
     * Null becomes empty text so templates never print the word null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first; doing it later would turn the entities produced by the
        // other replacements into double-escaped text such as &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
