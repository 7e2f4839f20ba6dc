package io.pelvilin.clientdata.badge;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

/**
 * Profile badges. Equation does not store badges yet; UserService takes this to be ready for them.
 */
public class BadgeData extends DataAccess {

    public BadgeData(SqliteStorageBean bean) {
        super(bean);
    }
}
