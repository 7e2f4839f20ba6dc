package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;

/**
 * Identity keys of remote users, by address name (shared by the ACI and PNI stores).
 */
public class IdentityData extends DataAccess {

    public IdentityData(SqliteStorageBean bean) {
        super(bean);
    }

    public IdentityStoreRecord findByAddress(SignalProtocolAddress address) {
        return findByName(address.getName());
    }

    public IdentityStoreRecord findByName(String name) {
        return queryOne("SELECT * FROM identities WHERE address = ?", rs -> {
            try {
                return new IdentityStoreRecord(name, new IdentityKey(rs.getBytes("identity_key")), rs.getInt("trust"),
                        rs.getLong("timestamp"));
            } catch (InvalidKeyException ex) {
                throw new java.sql.SQLException("Invalid stored identity key", ex);
            }
        }, name);
    }

    /**
     * Stores the identity key of this name.
     *
     * @return true when another key was stored before (the identity changed)
     */
    public boolean saveIdentity(String name, IdentityKey identityKey, int trustLevel) {
        synchronized (bean) {
            IdentityStoreRecord old = findByName(name);
            update("INSERT OR REPLACE INTO identities (address, identity_key, trust, timestamp) VALUES (?, ?, ?, ?)",
                    name, identityKey.serialize(), trustLevel, System.currentTimeMillis());
            return old != null && !old.identityKey().equals(identityKey);
        }
    }
}
