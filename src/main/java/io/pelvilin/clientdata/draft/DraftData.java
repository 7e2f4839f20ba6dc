/*
 * Keeps at most one draft per channel in the drafts table. updateDraft writes it with INSERT OR
 * REPLACE. findDraftForChannel wraps a possibly missing row in an Optional, and clearDraft deletes
 * it.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import java.util.Optional;

public class DraftData extends DataAccess {

    public DraftData(SqliteStorageBean bean) {
        super(bean);
    }

    public Optional<DraftRecord> findDraftForChannel(ChannelKey channelKey) {
        return Optional.ofNullable(one(DraftRecord.class, "drafts WHERE channelKey = ?", channelKey));
    }

    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest r) {
        // The channel key from the argument is combined with the request's fields; the ranges are
        // stored as delimited text.
        insert("drafts", new DraftRecord(channelKey, r.body(), r.bodyRanges(), r.quotedMessageKey()));
    }

    public void clearDraft(ChannelKey channelKey) {
        update("DELETE FROM drafts WHERE channelKey = ?", channelKey);
    }
}
