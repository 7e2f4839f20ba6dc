/*
 * Stores polls attached to messages and each voter's current choice. createPoll adds one poll row
 * with a new random key, and setVote leaves at most one vote row for that voter and poll.
 */
package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public class PollData extends DataAccess {

    public PollData(SqliteStorageBean bean) {
        super(bean);
    }

    public PollKey createPoll(MessageKey messageKey, String question, List<String> options, boolean multiple) {
        PollKey key = new PollKey();
        // The returned key is the only handle to the new row besides findByMessageKey.
        insert("polls", new PollDbRecord(key, messageKey, question, options, multiple));
        return key;
    }

    public PollDbRecord findByKey(PollKey key) {
        return one(PollDbRecord.class, "polls WHERE key = ?", key);
    }

    public PollDbRecord findByMessageKey(MessageKey messageKey) {
        return one(PollDbRecord.class, "polls WHERE messageKey = ?", messageKey);
    }

    public void setVote(PollKey key, UserKey voterKey, List<Integer> options) {
        // Removes this voter's earlier votes first, so a vote is replaced rather than added. An
        // empty option list just withdraws the vote. Example: changing [0] to [1, 2] leaves a
        // single row holding [1, 2].
        update("DELETE FROM pollVotes WHERE pollKey = ? AND voterKey = ?", key, voterKey);
        if (!options.isEmpty()) {
            insert("pollVotes", new PollVoteRecord(key, voterKey, options));
        }
    }

    public List<PollVoteRecord> getVotes(PollKey key) {
        return all(PollVoteRecord.class, "pollVotes WHERE pollKey = ?", key);
    }
}
