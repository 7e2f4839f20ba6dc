package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

/** The current vote of one user: the indexes of the chosen options. */
public record PollVoteRecord(PollKey pollKey, UserKey voterKey, List<Integer> options) {
}
