/*
 * Mutable holder that pairs a user's record with the account's Preferences and UsernameLink. Only
 * the user is set at construction; the other two stay null until their setters are called.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.keyvalue.UsernameLink;

public class Account {

    private UserRecord user;
    private Preferences preferences;
    private UsernameLink usernameLink;

    public Account(UserRecord user) {
        this.user = user;
    }

    public UserRecord getUser() {
        return user;
    }

    /**
     * UserRecord is an immutable record, so a changed user is stored by replacing the whole record
     * here.
     */
    public void setUser(UserRecord user) {
        this.user = user;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public UsernameLink getUsernameLink() {
        return usernameLink;
    }

    public void setUsernameLink(UsernameLink usernameLink) {
        this.usernameLink = usernameLink;
    }
}
