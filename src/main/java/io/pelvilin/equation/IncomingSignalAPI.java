/*
 * Single callback through which a received story message is handed on with its envelope and
 * sender.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.user.UserDbRecord;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public interface IncomingSignalAPI {

    void processStoryMessage(SignalServiceProtos.Envelope envelope, UserDbRecord sender, SignalServiceProtos.StoryMessage msg);
}
