package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.Optional;

public class DraftData extends DataAccess {

    public DraftData(SqliteStorageBean bean) {
        super(bean);
    }

    public Optional<DraftRecord> findDraftForChannel(ChannelKey channelKey) {
        return Optional.ofNullable(queryOne("SELECT * FROM drafts WHERE channel_key = ?", rs -> new DraftRecord(channelKey,
                rs.getString("body"), BodyRange.deserialize(rs.getString("body_ranges")),
                key(rs, "quoted_message_key", MessageKey::new), rs.getLong("updated")), channelKey));
    }

    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest request) {
        update("INSERT OR REPLACE INTO drafts (channel_key, body, body_ranges, quoted_message_key, updated) VALUES (?, ?, ?, ?, ?)",
                channelKey, request.body(), BodyRange.serialize(request.bodyRanges()), request.quotedMessageKey(),
                System.currentTimeMillis());
    }

    public void clearDraft(ChannelKey channelKey) {
        update("DELETE FROM drafts WHERE channel_key = ?", channelKey);
    }
}
