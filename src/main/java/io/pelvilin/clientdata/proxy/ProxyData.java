/*
 * Appends proxy entries and reads back one of them.
 */
package io.pelvilin.clientdata.proxy;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

public class ProxyData extends DataAccess {

    public ProxyData(SqliteStorageBean bean) {
        super(bean);
    }

    public void createProxy(ProxyRecord proxy) {
        insert("proxies", proxy);
    }

    public ProxyRecord getProxy() {
        // Picks the row with the highest rowid, which in SQLite is normally the one inserted last.
        return one(ProxyRecord.class, "proxies ORDER BY rowid DESC");
    }
}
