package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

public class UserCache extends DataAccess {

    public UserCache(SqliteStorageBean bean) {
        super(bean);
    }

    /** Our own user (marked by setSelf, else the one with the account's ACI); null before an account is created. */
    public UserDbRecord getSelf() {
        UserDbRecord self = one(UserDbRecord.class, "users WHERE self = 1");
        return self != null ? self : bean.getUserData().findByAci(bean.account().getAci());
    }
}
