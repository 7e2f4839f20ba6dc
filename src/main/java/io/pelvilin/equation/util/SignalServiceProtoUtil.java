/*
 * Null-tolerant checks on a DataMessage. A group context needs a GroupV2 with a master key, and a
 * group update additionally needs a group change.
 */
package io.pelvilin.equation.util;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceProtoUtil {

    public static boolean hasGroupContext(SignalServiceProtos.DataMessage message) {
        // A null message gives false instead of throwing.
        return message != null && message.hasGroupV2() && message.getGroupV2().hasMasterKey();
    }

    public static boolean isGroupV2Update(SignalServiceProtos.DataMessage message) {
        return hasGroupContext(message) && message.getGroupV2().hasGroupChange();
    }
}
