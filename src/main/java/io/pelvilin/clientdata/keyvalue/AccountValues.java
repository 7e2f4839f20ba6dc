/*
 * Keeps the account's own settings as values under the name "account" of KeyValues: service ids,
 * number, password, device and registration ids, the ACI and PNI identity keys, master and profile
 * keys, and the username with its link. Getters return null, or a default, for unset values, and
 * setters overwrite. Two methods reach further: setAci also records the ACI on our user in
 * UserData, and storeAccountRecord merges a storage-service AccountRecord into these values.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import java.nio.ByteBuffer;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

public class AccountValues extends KeyValues {

    public AccountValues(SqliteStorageBean bean) {
        super(bean, "account");
    }

    /**
     * Parses the stored service-id string; a null string gives null, and a string that does not
     * parse becomes an IllegalStateException.
     */
    private ServiceId serviceId(String key) {
        try {
            String v = string(key);
            return v == null ? null : ServiceId.parseFromString(v);
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public ServiceId.Aci getAci() {
        // The stored value must parse as an ACI; a PNI string here would fail the cast with
        // ClassCastException.
        return (ServiceId.Aci) serviceId("aci");
    }

    public void setAci(ServiceId.Aci aci) {
        put("aci", aci == null ? null : aci.toServiceIdString());
        // Only a non-null ACI reaches UserData; clearing the ACI leaves user data as it was.
        if (aci != null) {
            bean.getUserData().setSelfAci(aci);
        }
    }

    public ServiceId.Pni getPni() {
        return (ServiceId.Pni) serviceId("pni");
    }

    public void setPni(ServiceId.Pni pni) {
        put("pni", pni == null ? null : pni.toServiceIdString());
    }

    public String getNumber() {
        return string("number");
    }

    public void setNumber(String number) {
        put("number", number);
    }

    public String getServicePassword() {
        return string("password");
    }

    public void setServicePassword(String password) {
        put("password", password);
    }

    public int getDeviceId() {
        Object v = get("deviceId");
        // Defaults to 1 when no device id is stored; the value is read as any Number and narrowed
        // to int.
        return v == null ? 1 : ((Number) v).intValue();
    }

    public void setDeviceId(int deviceId) {
        put("deviceId", deviceId);
    }

    public void setDeviceName(String name) {
        put("deviceName", name);
    }

    public int getRegistrationId() {
        return (int) getLong("registrationId");
    }

    public void setRegistrationId(String id) {
        // The id arrives as decimal text and is stored as an Integer; text that is not a number
        // throws NumberFormatException before anything is written.
        put("registrationId", Integer.valueOf(id));
    }

    public int getPniRegistrationId() {
        return (int) getLong("pniRegistrationId");
    }

    public void setPniRegistrationId(String id) {
        put("pniRegistrationId", Integer.valueOf(id));
    }

    public byte[] getAciIdentityPrivateKey() {
        return bytes("aciPrivate");
    }

    public void setAciIdentityPrivateKey(byte[] key) {
        put("aciPrivate", key);
    }

    public byte[] getAciIdentityPublicKey() {
        return bytes("aciPublic");
    }

    public void setAciIdentityPublicKey(byte[] key) {
        put("aciPublic", key);
    }

    public byte[] getPniIdentityPrivateKey() {
        return bytes("pniPrivate");
    }

    public void setPniIdentityPrivateKey(byte[] key) {
        put("pniPrivate", key);
    }

    public byte[] getPniIdentityPublicKey() {
        return bytes("pniPublic");
    }

    public void setPniIdentityPublicKey(byte[] key) {
        put("pniPublic", key);
    }

    public byte[] getMasterKey() {
        return bytes("masterKey");
    }

    public void setMasterKey(byte[] masterKey) {
        put("masterKey", masterKey);
    }

    public byte[] getProfileKey() {
        return bytes("profileKey");
    }

    public void setProfileKey(byte[] profileKey) {
        put("profileKey", profileKey);
    }

    public String getUsername() {
        return string("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    /** The username link, or null when the account has none. */
    public UsernameLink getUsernameLink() {
        String id = string("linkServerId");
        // The server id decides whether a link exists; entropy and color are read only when it is
        // set.
        return id == null ? null : new UsernameLink(bytes("linkEntropy"), UUID.fromString(id), (int) getLong("linkColor"));
    }

    public void setUsernameLinkEntropy(byte[] entropy) {
        put("linkEntropy", entropy);
    }

    public void setUsernameLinkServerId(UUID serverId) {
        put("linkServerId", serverId == null ? null : serverId.toString());
    }

    public void setUsernameLinkColor(int color) {
        put("linkColor", color);
    }

    /** Keeps the account fields of a storage-service AccountRecord: profile key, number, username and its link. */
    public void storeAccountRecord(AccountRecord r) {
        // An empty profile key or number in the record keeps the value already stored, whereas an
        // empty username clears ours.
        if (!r.getProfileKey().isEmpty()) {
            setProfileKey(r.getProfileKey().toByteArray());
        }
        if (!r.getE164().isEmpty()) {
            setNumber(r.getE164());
        }
        setUsername(r.getUsername().isEmpty() ? null : r.getUsername());
        // A 16-byte server id is read big-endian as two longs: seven zero bytes and 01, then seven
        // zero bytes and 02, give the UUID 00000000-0000-0001-0000-000000000002. Any other length,
        // an absent link included, writes a null server id and leaves entropy and color untouched.
        if (r.getUsernameLink().getServerId().size() == 16) {
            ByteBuffer bb = ByteBuffer.wrap(r.getUsernameLink().getServerId().toByteArray());
            setUsernameLinkEntropy(r.getUsernameLink().getEntropy().toByteArray());
            setUsernameLinkServerId(new UUID(bb.getLong(), bb.getLong()));
            setUsernameLinkColor(r.getUsernameLink().getColor());
        } else {
            setUsernameLinkServerId(null);
        }
    }
}
