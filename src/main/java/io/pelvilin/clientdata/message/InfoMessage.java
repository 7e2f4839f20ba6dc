package io.pelvilin.clientdata.message;

import java.util.Arrays;
import java.util.List;

/**
 * A message that Equation creates itself to tell about a change in a conversation (timer, group, call).
 * The arguments depend on the type, e.g. the ACI of who changed the timer and the new value.
 */
public record InfoMessage(Type type, List<String> args) {

    public enum Type {
        INFO_TIMER_ME, INFO_TIMER_DISABLED_ME, INFO_TIMER_OTHER, INFO_TIMER_DISABLED_OTHER,
        INFO_GROUP_CREATED, INFO_GROUP_MEMBER_ADDED, INFO_GROUP_MEMBER_REMOVED, INFO_GROUP_MEMBER_LEFT,
        INFO_GROUP_TITLE_CHANGED, INFO_GROUP_AVATAR_CHANGED, INFO_GROUP_ROLE_CHANGED,
        INFO_CALL_INCOMING, INFO_CALL_OUTGOING, INFO_CALL_MISSED, INFO_SAFETY_NUMBER_CHANGED
    }

    private static final String SEPARATOR = "\u001f";

    public InfoMessage {
        args = args == null ? List.of() : args.stream().map(a -> a == null ? "" : a).toList();
    }

    public InfoMessage(Type type, String... args) {
        this(type, Arrays.asList(args));
    }

    String serialize() {
        return type.name() + (args.isEmpty() ? "" : SEPARATOR + String.join(SEPARATOR, args));
    }

    static InfoMessage deserialize(String s) {
        if (s == null) {
            return null;
        }
        String[] p = s.split(SEPARATOR, -1);
        return new InfoMessage(Type.valueOf(p[0]), Arrays.asList(p).subList(1, p.length));
    }
}
