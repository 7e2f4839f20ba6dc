/*
 * Stores one identity key per address name in the identities table. Lookups bind only the name, so
 * the device id of an address plays no part.
 */
package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SignalProtocolAddress;

public class IdentityData extends DataAccess {

    public IdentityData(SqliteStorageBean bean) {
        super(bean);
    }

    public IdentityStoreRecord findByAddress(SignalProtocolAddress address) {
        return one(IdentityStoreRecord.class, "identities WHERE address = ?", address.getName());
    }

    /** @return true when another key was stored before (the identity changed) */
    public boolean saveIdentity(String name, IdentityKey identityKey, int trustLevel) {
        synchronized (bean) {
            // Device id 1 is arbitrary here, since findByAddress uses only the name.
            IdentityStoreRecord old = findByAddress(new SignalProtocolAddress(name, 1));
            // INSERT OR REPLACE lets the new key overwrite the stored one.
            insert("identities", new IdentityStoreRecord(name, identityKey));
            // The first save for a name, or saving the same key again, returns false.
            return old != null && !old.identityKey().equals(identityKey);
        }
    }
}
