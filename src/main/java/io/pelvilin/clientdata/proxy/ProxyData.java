package io.pelvilin.clientdata.proxy;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

public class ProxyData extends DataAccess {

    public ProxyData(SqliteStorageBean bean) {
        super(bean);
    }

    public ProxyKey createProxy(ProxyRecord proxy) {
        ProxyKey key = proxy.key() == null ? new ProxyKey() : proxy.key();
        update("INSERT OR REPLACE INTO proxies (id, host, port, identifier, remote_id) VALUES (?, ?, ?, ?, ?)",
                key, proxy.host(), proxy.port(), proxy.identifier(), proxy.remoteId());
        return key;
    }
}
