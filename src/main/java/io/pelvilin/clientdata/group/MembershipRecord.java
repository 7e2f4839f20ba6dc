package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.user.UserKey;

/** A member of a group; Role follows the groups proto Member.Role numbers. */
public record MembershipRecord(UserKey userKey, Role role) {

    public enum Role {
        UNKNOWN, DEFAULT, ADMINISTRATOR
    }
}
