package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class PollData extends DataAccess {

    private static final String OPTION_SEPARATOR = "\u001f";

    public PollData(SqliteStorageBean bean) {
        super(bean);
    }

    public PollKey createPoll(MessageKey messageKey, String question, List<String> options, boolean multiple) {
        PollKey key = new PollKey();
        update("INSERT INTO polls (id, message_key, question, options, multiple) VALUES (?, ?, ?, ?, ?)",
                key, messageKey, question, String.join(OPTION_SEPARATOR, options), multiple);
        return key;
    }

    public PollDbRecord findByKey(PollKey key) {
        return queryOne("SELECT * FROM polls WHERE id = ?", PollData::map, key);
    }

    public PollDbRecord findByMessageKey(MessageKey messageKey) {
        return queryOne("SELECT * FROM polls WHERE message_key = ?", PollData::map, messageKey);
    }

    /**
     * Replaces the vote of this user; an empty list removes it.
     */
    public void setVote(PollKey key, UserKey voterKey, List<Integer> options) {
        if (options.isEmpty()) {
            update("DELETE FROM poll_votes WHERE poll_key = ? AND voter_key = ?", key, voterKey);
        } else {
            update("INSERT OR REPLACE INTO poll_votes (poll_key, voter_key, options) VALUES (?, ?, ?)", key, voterKey,
                    String.join(",", options.stream().map(String::valueOf).toList()));
        }
    }

    public List<PollVoteRecord> getVotes(PollKey key) {
        return query("SELECT * FROM poll_votes WHERE poll_key = ? ORDER BY rowid", rs -> new PollVoteRecord(key,
                key(rs, "voter_key", UserKey::new),
                Arrays.stream(rs.getString("options").split(",")).map(Integer::valueOf).toList()), key);
    }

    private static PollDbRecord map(ResultSet rs) throws SQLException {
        return new PollDbRecord(key(rs, "id", PollKey::new), key(rs, "message_key", MessageKey::new),
                rs.getString("question"), Arrays.asList(rs.getString("options").split(OPTION_SEPARATOR, -1)),
                rs.getInt("multiple") != 0);
    }
}
