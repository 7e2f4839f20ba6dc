package io.pelvilin.clientdata.recipient;

/** A conversation partner: a contact (also our own user) or a group; each has one channel. */
public record RecipientRecord(RecipientKey key, Type type, boolean blocked, boolean hidden, long muteUntil,
        int expireMessages, int expireTimerVersion) {

    public enum Type {
        CONTACT, GROUP
    }

    public boolean isGroup() {
        return type == Type.GROUP;
    }
}
