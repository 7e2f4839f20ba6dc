package io.pelvilin.clientdata.message;

import java.util.Arrays;
import java.util.List;

/** A message Equation makes itself about a change in a conversation; args depend on the type. */
public record InfoMessage(Type type, List<String> args) {

    public enum Type {
        INFO_TIMER_ME, INFO_TIMER_DISABLED_ME, INFO_TIMER_OTHER, INFO_TIMER_DISABLED_OTHER,
        INFO_GROUP_CREATED, INFO_GROUP_MEMBER_ADDED, INFO_GROUP_MEMBER_REMOVED, INFO_GROUP_MEMBER_LEFT,
        INFO_GROUP_TITLE_CHANGED, INFO_GROUP_AVATAR_CHANGED, INFO_GROUP_ROLE_CHANGED,
        INFO_CALL_INCOMING, INFO_CALL_OUTGOING, INFO_CALL_MISSED
    }

    public InfoMessage(Type type, String... args) {
        this(type, Arrays.asList(args));
    }
}
