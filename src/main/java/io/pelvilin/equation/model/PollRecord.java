package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.poll.PollKey;
import io.pelvilin.clientdata.poll.PollVoteRecord;
import java.util.List;

/**
 * A poll with its question, option texts, whether several choices are allowed, and the votes cast.
 */
public record PollRecord(PollKey key, MessageKey messageKey, String question, List<String> options, boolean multiple,
        List<PollVoteRecord> votes) {
}
