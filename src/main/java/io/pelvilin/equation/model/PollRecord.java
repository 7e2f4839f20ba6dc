package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.poll.PollKey;
import io.pelvilin.clientdata.poll.PollVoteRecord;

import java.util.List;

/**
 * A poll with everyone's current vote.
 */
public record PollRecord(PollKey key, MessageKey messageKey, String question, List<String> options, boolean multiple,
        List<PollVoteRecord> votes) {

    /** The number of votes for each option. */
    public int[] counts() {
        int[] answer = new int[options.size()];
        for (PollVoteRecord vote : votes) {
            for (int i : vote.options()) {
                if (i >= 0 && i < answer.length) {
                    answer[i]++;
                }
            }
        }
        return answer;
    }
}
