package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import java.nio.ByteBuffer;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

/**
 * The local account: identifiers, credentials, identity keys, master key, profile key and username.
 */
public class AccountValues extends KeyValues {

    private static final String ACI = "aci";
    private static final String PNI = "pni";
    private static final String NUMBER = "number";
    private static final String PASSWORD = "servicePassword";
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_NAME = "deviceName";
    private static final String REGISTRATION_ID = "registrationId";
    private static final String PNI_REGISTRATION_ID = "pniRegistrationId";
    private static final String ACI_PRIVATE = "aciIdentityPrivateKey";
    private static final String ACI_PUBLIC = "aciIdentityPublicKey";
    private static final String PNI_PRIVATE = "pniIdentityPrivateKey";
    private static final String PNI_PUBLIC = "pniIdentityPublicKey";
    private static final String MASTER_KEY = "masterKey";
    private static final String PROFILE_KEY = "profileKey";
    private static final String USERNAME = "username";
    private static final String LINK_ENTROPY = "usernameLink.entropy";
    private static final String LINK_SERVER_ID = "usernameLink.serverId";
    private static final String LINK_COLOR = "usernameLink.color";

    public AccountValues(SqliteStorageBean bean) {
        super(bean, "account");
    }

    private ServiceId serviceId(String key) {
        String v = getString(key, null);
        try {
            return v == null ? null : ServiceId.parseFromString(v);
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IllegalStateException("Invalid stored " + key + ": " + v, ex);
        }
    }

    public ServiceId.Aci getAci() {
        return (ServiceId.Aci) serviceId(ACI);
    }

    public void setAci(ServiceId.Aci aci) {
        putString(ACI, aci == null ? null : aci.toServiceIdString());
    }

    public ServiceId.Pni getPni() {
        return (ServiceId.Pni) serviceId(PNI);
    }

    public void setPni(ServiceId.Pni pni) {
        putString(PNI, pni == null ? null : pni.toServiceIdString());
    }

    public String getNumber() {
        return getString(NUMBER, null);
    }

    public void setNumber(String number) {
        putString(NUMBER, number);
    }

    public String getServicePassword() {
        return getString(PASSWORD, null);
    }

    public void setServicePassword(String password) {
        putString(PASSWORD, password);
    }

    public int getDeviceId() {
        return getInt(DEVICE_ID, 1);
    }

    public void setDeviceId(int deviceId) {
        putInt(DEVICE_ID, deviceId);
    }

    public void setDeviceName(String name) {
        putString(DEVICE_NAME, name);
    }

    public int getRegistrationId() {
        return Integer.parseInt(getString(REGISTRATION_ID, "0"));
    }

    public void setRegistrationId(String registrationId) {
        putString(REGISTRATION_ID, registrationId);
    }

    public int getPniRegistrationId() {
        return Integer.parseInt(getString(PNI_REGISTRATION_ID, "0"));
    }

    public void setPniRegistrationId(String registrationId) {
        putString(PNI_REGISTRATION_ID, registrationId);
    }

    public byte[] getAciIdentityPrivateKey() {
        return getBytes(ACI_PRIVATE);
    }

    public void setAciIdentityPrivateKey(byte[] key) {
        putBytes(ACI_PRIVATE, key);
    }

    public byte[] getAciIdentityPublicKey() {
        return getBytes(ACI_PUBLIC);
    }

    public void setAciIdentityPublicKey(byte[] key) {
        putBytes(ACI_PUBLIC, key);
    }

    public byte[] getPniIdentityPrivateKey() {
        return getBytes(PNI_PRIVATE);
    }

    public void setPniIdentityPrivateKey(byte[] key) {
        putBytes(PNI_PRIVATE, key);
    }

    public byte[] getPniIdentityPublicKey() {
        return getBytes(PNI_PUBLIC);
    }

    public void setPniIdentityPublicKey(byte[] key) {
        putBytes(PNI_PUBLIC, key);
    }

    public byte[] getMasterKey() {
        return getBytes(MASTER_KEY);
    }

    public void setMasterKey(byte[] masterKey) {
        putBytes(MASTER_KEY, masterKey);
    }

    public byte[] getProfileKey() {
        return getBytes(PROFILE_KEY);
    }

    public void setProfileKey(byte[] profileKey) {
        putBytes(PROFILE_KEY, profileKey);
    }

    public String getUsername() {
        return getString(USERNAME, null);
    }

    public void setUsername(String username) {
        putString(USERNAME, username);
    }

    /**
     * The username link, or null when the account has none.
     */
    public UsernameLink getUsernameLink() {
        byte[] entropy = getBytes(LINK_ENTROPY);
        String serverId = getString(LINK_SERVER_ID, null);
        if (entropy == null || serverId == null) {
            return null;
        }
        return new UsernameLink(entropy, UUID.fromString(serverId), getInt(LINK_COLOR, 0));
    }

    public void setUsernameLinkEntropy(byte[] entropy) {
        putBytes(LINK_ENTROPY, entropy);
    }

    public void setUsernameLinkServerId(UUID serverId) {
        putString(LINK_SERVER_ID, serverId == null ? null : serverId.toString());
    }

    public void setUsernameLinkColor(int color) {
        putInt(LINK_COLOR, color);
    }

    /**
     * Keeps the account fields of a storage-service AccountRecord: profile key, number, username and its link.
     */
    public void storeAccountRecord(AccountRecord record) {
        if (!record.getProfileKey().isEmpty()) {
            setProfileKey(record.getProfileKey().toByteArray());
        }
        if (!record.getE164().isEmpty()) {
            setNumber(record.getE164());
        }
        setUsername(record.getUsername().isEmpty() ? null : record.getUsername());
        if (record.hasUsernameLink() && record.getUsernameLink().getServerId().size() == 16) {
            ByteBuffer bb = ByteBuffer.wrap(record.getUsernameLink().getServerId().toByteArray());
            setUsernameLinkEntropy(record.getUsernameLink().getEntropy().toByteArray());
            setUsernameLinkServerId(new UUID(bb.getLong(), bb.getLong()));
            setUsernameLinkColor(record.getUsernameLink().getColor());
        }
    }
}
