package io.pelvilin.clientdata.badge;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

/** Profile badges; Equation stores none yet. */
public class BadgeData extends DataAccess {

    /**
     * Holds only the bean and adds no queries of its own.
     */
    public BadgeData(SqliteStorageBean bean) {
        super(bean);
    }
}
