package io.pelvilin.clientdata.badge;

/** Profile badges; Equation stores none yet. */
public class BadgeData extends io.pelvilin.clientdata.DataAccess {

    public BadgeData(io.pelvilin.clientdata.SqliteStorageBean bean) {
        super(bean);
    }
}
