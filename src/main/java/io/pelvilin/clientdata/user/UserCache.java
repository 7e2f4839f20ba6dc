package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

/**
 * Quick access to our own user.
 */
public class UserCache extends DataAccess {

    public UserCache(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Our own user: the one marked with UserData.setSelf, else the user with the account's ACI; null before
     * registration.
     */
    public UserDbRecord getSelf() {
        UserDbRecord self = queryOne("SELECT * FROM users WHERE is_self = 1", UserData::map);
        return self != null ? self : bean.getUserData().findByAci(bean.account().getAci());
    }
}
