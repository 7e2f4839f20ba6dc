package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

/** A poll, carried by the message messageKey. */
public record PollDbRecord(PollKey key, MessageKey messageKey, String question, List<String> options, boolean multiple) {
}
