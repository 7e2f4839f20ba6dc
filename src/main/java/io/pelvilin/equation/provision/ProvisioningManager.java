package io.pelvilin.equation.provision;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kdf.HKDF;
import org.whispersystems.signalservice.internal.ProvisioningProtos;

/**
 * Links this device to an existing account: shows the device-link address, receives and decrypts the primary's
 * ProvisionMessage, and registers this device with the service.
 */
public class ProvisioningManager {

    private static final Logger LOG = Logger.getLogger(ProvisioningManager.class.getName());
    private static final byte[] INFO = "TextSecure Provisioning Message".getBytes(StandardCharsets.UTF_8);
    private static final int VERSION = 1;
    private static final long POLL_MILLIS = 10_000;

    private final EquationManager equation;
    private final SqliteStorageBean storageBean;
    private final ProvisioningClient client;
    private volatile boolean running;
    private volatile ProvisioningProtos.ProvisionMessage provisionMessage;
    private Thread worker;

    public ProvisioningManager(EquationManager equation, SqliteStorageBean storageBean, ProvisioningClient client) {
        this.equation = equation;
        this.storageBean = storageBean;
        this.client = client;
    }

    private NetworkAPI networkAPI() {
        return equation.getSignalBridge().getNetworkAPI();
    }

    /**
     * Opens the provisioning channel and waits in the background for the primary's message. The channel carries one
     * message: a refused one is reported and ends this attempt (start again for a new address).
     */
    public synchronized void start() {
        running = true;
        worker = new Thread(this::listen, "provisioning");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
    }

    private void listen() {
        try {
            String address = networkAPI().openProvisioningChannel();
            ECKeyPair keyPair = ECKeyPair.generate();
            String pubKey = Base64.getEncoder().encodeToString(keyPair.getPublicKey().serialize());
            client.gotProvisioningUrl("sgnl://linkdevice?uuid=" + URLEncoder.encode(address, StandardCharsets.UTF_8)
                    + "&pub_key=" + URLEncoder.encode(pubKey, StandardCharsets.UTF_8));
            while (running) {
                byte[] envelope = networkAPI().waitForProvisioningMessage(address, POLL_MILLIS);
                if (envelope == null) {
                    continue;
                }
                running = false;
                try {
                    provisionMessage = decrypt(ProvisioningProtos.ProvisionEnvelope.parseFrom(envelope), keyPair);
                    LOG.info("Received provision message for " + provisionMessage.getNumber());
                    client.gotProvisionMessage(provisionMessage);
                } catch (IOException | InvalidKeyException ex) {
                    LOG.warning("Refused provisioning message: " + ex.getMessage());
                    client.provisioningFailed("Refused provisioning message: " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            if (running) {
                LOG.log(Level.SEVERE, "Provisioning channel failed", ex);
                client.provisioningFailed("Provisioning channel failed: " + ex.getMessage());
            }
        }
    }

    /** Opens an envelope sealed to our ephemeral key; a wrong version or MAC throws. */
    static ProvisioningProtos.ProvisionMessage decrypt(ProvisioningProtos.ProvisionEnvelope envelope, ECKeyPair keyPair)
            throws IOException, InvalidKeyException {
        byte[] body = envelope.getBody().toByteArray();
        if (body.length < 1 + 16 + 16 + 32 || body[0] != VERSION) {
            throw new IOException("Bad provisioning body (version or length)");
        }
        byte[][] keys = keys(keyPair.getPrivateKey().calculateAgreement(new ECPublicKey(envelope.getPublicKey().toByteArray())));
        int macStart = body.length - 32;
        if (!MessageDigest.isEqual(hmac(keys[1], body, macStart), Arrays.copyOfRange(body, macStart, body.length))) {
            throw new IOException("Bad MAC on provisioning message");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(body, 1, 16));
            return ProvisioningProtos.ProvisionMessage.parseFrom(cipher.doFinal(body, 17, macStart - 17));
        } catch (GeneralSecurityException | InvalidProtocolBufferException ex) {
            throw new IOException("Provisioning message could not be decrypted", ex);
        }
    }

    /** What the primary does: seals a ProvisionMessage to the public key from the device-link address. */
    public static ProvisioningProtos.ProvisionEnvelope encrypt(ProvisioningProtos.ProvisionMessage message, ECPublicKey deviceKey) {
        ECKeyPair ours = ECKeyPair.generate();
        byte[][] keys = keys(ours.getPrivateKey().calculateAgreement(deviceKey));
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(message.toByteArray());
            byte[] body = new byte[1 + 16 + ct.length + 32];
            body[0] = VERSION;
            System.arraycopy(iv, 0, body, 1, 16);
            System.arraycopy(ct, 0, body, 17, ct.length);
            System.arraycopy(hmac(keys[1], body, 17 + ct.length), 0, body, 17 + ct.length, 32);
            return ProvisioningProtos.ProvisionEnvelope.newBuilder()
                    .setPublicKey(ByteString.copyFrom(ours.getPublicKey().serialize()))
                    .setBody(ByteString.copyFrom(body)).build();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[][] keys(byte[] agreement) {
        byte[] derived = HKDF.deriveSecrets(agreement, INFO, 64);
        return new byte[][] {Arrays.copyOfRange(derived, 0, 32), Arrays.copyOfRange(derived, 32, 64)};
    }

    private static byte[] hmac(byte[] key, byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Registers this device as a new device of the account in the received ProvisionMessage, stores its keys and
     * credentials, uploads prekeys, and returns the account's profile key.
     */
    public byte[] createAccount(String number, String deviceName, WaveStore aciStore, WaveStore pniStore) throws IOException {
        ProvisioningProtos.ProvisionMessage pm = provisionMessage;
        if (pm == null) {
            throw new IOException("No provision message received");
        }
        SecureRandom random = new SecureRandom();
        byte[] pw = new byte[18];
        random.nextBytes(pw);
        String password = Base64.getEncoder().encodeToString(pw);
        int registrationId = random.nextInt(16384) & 0x3FFF;
        int pniRegistrationId = random.nextInt(16384) & 0x3FFF;
        NetworkAPI.AccountIdentity identity = networkAPI().linkDevice(number, password, pm.getProvisioningCode(),
                registrationId, pniRegistrationId, deviceName);
        LOG.info("Linked as device " + identity.deviceId() + " of " + identity.aci());

        AccountValues account = storageBean.account();
        account.setAci(identity.aci() != null ? identity.aci() : (ServiceId.Aci) parse(pm.getAci(), false));
        account.setPni(identity.pni() != null ? identity.pni() : (ServiceId.Pni) parse(pm.getPni(), true));
        account.setNumber(number);
        account.setServicePassword(password);
        account.setDeviceId(identity.deviceId());
        account.setDeviceName(deviceName);
        account.setRegistrationId(String.valueOf(registrationId));
        account.setPniRegistrationId(String.valueOf(pniRegistrationId));
        account.setAciIdentityPublicKey(pm.getAciIdentityKeyPublic().toByteArray());
        account.setAciIdentityPrivateKey(pm.getAciIdentityKeyPrivate().toByteArray());
        account.setPniIdentityPublicKey(pm.getPniIdentityKeyPublic().toByteArray());
        account.setPniIdentityPrivateKey(pm.getPniIdentityKeyPrivate().toByteArray());
        account.setProfileKey(pm.getProfileKey().toByteArray());
        if (pm.hasMasterKey()) {
            account.setMasterKey(pm.getMasterKey().toByteArray());
        }
        aciStore.reinitialize();
        pniStore.reinitialize();
        uploadPreKeys(ServiceId.Kind.ACI, aciStore);
        uploadPreKeys(ServiceId.Kind.PNI, pniStore);
        return pm.getProfileKey().toByteArray();
    }

    private void uploadPreKeys(ServiceId.Kind kind, WaveStore store) throws IOException {
        try {
            KeyUtil keyUtil = new KeyUtil(store);
            IdentityKeyPair identity = store.getIdentityKeyPair();
            networkAPI().setPreKeys(kind, identity.getPublicKey(), keyUtil.generateSignedPreKey(identity, true),
                    keyUtil.generatePreKeys(50), keyUtil.generateAndStoreKyberPreKey(identity.getPrivateKey()),
                    keyUtil.generateAndStoreKyberPreKeys(identity.getPrivateKey(), 50));
        } catch (InvalidKeyException ex) {
            throw new IOException("Invalid identity key for " + kind, ex);
        }
    }

    private static ServiceId parse(String id, boolean pni) throws IOException {
        try {
            return pni && !id.startsWith("PNI:") ? new ServiceId.Pni(java.util.UUID.fromString(id)) : ServiceId.parseFromString(id);
        } catch (ServiceId.InvalidServiceIdException | IllegalArgumentException ex) {
            throw new IOException("Invalid service id in provision message: " + id, ex);
        }
    }
}
