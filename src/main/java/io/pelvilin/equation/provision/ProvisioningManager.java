/*
 * Runs the linking side in a background thread and keeps the received ProvisionMessage for
 * createAccount. start opens a provisioning channel, makes a new EC key pair, and reports a URL
 * holding the channel address and the URL-encoded Base64 public key. It then polls until a message
 * arrives or stop is called. It decrypts the message with keys derived from ECDH between its
 * private key and the sender's public key, and passes the result to the client. createAccount
 * reads the stored message, so it must come after gotProvisionMessage. encrypt is the sending side
 * of the same format.
 */
package io.pelvilin.equation.provision;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kdf.HKDF;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionEnvelope;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;

// Links this device to an existing account. Envelope body: version 1 | AttachmentUtil.encrypt with HKDF(ECDH) keys.
public class ProvisioningManager {

    private static final Logger LOG = Logger.getLogger(ProvisioningManager.class.getName());

    private final EquationManager equation;
    private final SqliteStorageBean storageBean;
    private final ProvisioningClient client;
    /**
     * Read by the polling thread and cleared by stop from another thread, hence volatile.
     */
    private volatile boolean running = true;
    private ProvisionMessage provisionMessage;

    public ProvisioningManager(EquationManager equation, SqliteStorageBean storageBean, ProvisioningClient client) {
        this.equation = equation;
        this.storageBean = storageBean;
        this.client = client;
    }

    private NetworkAPI api() {
        return equation.getSignalBridge().getNetworkAPI();
    }

    // One message per channel: a refused one is reported and ends this attempt.
    public void start() {
        Thread t = new Thread(() -> {
            try {
                String address = api().openProvisioningChannel();
                ECKeyPair keys = ECKeyPair.generate();
                client.gotProvisioningUrl("sgnl://linkdevice?uuid=" + address + "&pub_key="
                        + URLEncoder.encode(Base64.getEncoder().encodeToString(keys.getPublicKey().serialize()), "UTF-8"));
                byte[] envelope = null;
                while (running && envelope == null) {
                    // A null result means nothing came within the wait, so stop takes effect at
                    // most one wait later.
                    envelope = api().waitForProvisioningMessage(address, 10000);
                }
                // When stopped without a message, nothing is reported to the client.
                if (envelope != null) {
                    ProvisionEnvelope env = ProvisionEnvelope.parseFrom(envelope);
                    byte[] body = env.getBody().toByteArray();
                    // The first body byte is the version. Only 1 is accepted, and an empty body
                    // fails too.
                    if (body.length == 0 || body[0] != 1) {
                        throw new IOException("Bad version");
                    }
                    // Everything after the version byte is decrypted, using the sender's public
                    // key taken from the envelope.
                    provisionMessage = ProvisionMessage.parseFrom(AttachmentUtil.decrypt(Arrays.copyOfRange(body, 1, body.length),
                            key(keys.getPrivateKey().calculateAgreement(new ECPublicKey(env.getPublicKey().toByteArray())))));
                    client.gotProvisionMessage(provisionMessage);
                }
            } catch (IOException | InvalidKeyException ex) {
                LOG.warning("Provisioning failed: " + ex);
                client.provisioningFailed(ex.getMessage());
            }
        });
        // A daemon thread, so a pending wait does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
    }

    /**
     * Expands the ECDH shared secret to 64 bytes with HKDF under a fixed info string. start and
     * encrypt both use it, so the two sides derive the same keys.
     */
    private static byte[] key(byte[] agreement) {
        return HKDF.deriveSecrets(agreement, "TextSecure Provisioning Message".getBytes(), 64);
    }

    // What the primary does: seals a ProvisionMessage to the public key of the device-link address.
    public static ProvisionEnvelope encrypt(ProvisionMessage message, ECPublicKey deviceKey) {
        // A new key pair per envelope; its public half goes into the envelope so the receiver can
        // compute the same agreement.
        ECKeyPair ours = ECKeyPair.generate();
        byte[] blob = AttachmentUtil.encrypt(message.toByteArray(), key(ours.getPrivateKey().calculateAgreement(deviceKey)));
        // Prepends version byte 1; for example, a 100-byte blob becomes a 101-byte body.
        byte[] body = new byte[blob.length + 1];
        body[0] = 1;
        System.arraycopy(blob, 0, body, 1, blob.length);
        return ProvisionEnvelope.newBuilder().setPublicKey(ByteString.copyFrom(ours.getPublicKey().serialize()))
                .setBody(ByteString.copyFrom(body)).build();
    }

    // Registers this device as a new device of the received account, stores its keys, uploads prekeys.
    public byte[] createAccount(String number, String deviceName, WaveStore aciStore, WaveStore pniStore) throws IOException {
        ProvisionMessage pm = provisionMessage;
        SecureRandom random = new SecureRandom();
        // 18 random bytes encode to exactly 24 Base64 characters with no padding.
        byte[] pw = new byte[18];
        random.nextBytes(pw);
        String password = Base64.getEncoder().encodeToString(pw);
        // Each id falls between 1 and 16383, since nextInt(16383) gives 0 to 16382 and one is
        // added.
        int regId = random.nextInt(16383) + 1, pniRegId = random.nextInt(16383) + 1;
        NetworkAPI.AccountIdentity id = api().linkDevice(number, password, pm.getProvisioningCode(), regId, pniRegId, deviceName);
        var account = storageBean.account();
        account.setAci(id.aci());
        account.setPni(id.pni());
        account.setNumber(number);
        account.setServicePassword(password);
        account.setDeviceId(id.deviceId());
        account.setDeviceName(deviceName);
        account.setRegistrationId(String.valueOf(regId));
        account.setPniRegistrationId(String.valueOf(pniRegId));
        account.setAciIdentityPublicKey(pm.getAciIdentityKeyPublic().toByteArray());
        account.setAciIdentityPrivateKey(pm.getAciIdentityKeyPrivate().toByteArray());
        account.setPniIdentityPublicKey(pm.getPniIdentityKeyPublic().toByteArray());
        account.setPniIdentityPrivateKey(pm.getPniIdentityKeyPrivate().toByteArray());
        account.setProfileKey(pm.getProfileKey().toByteArray());
        // The master key is optional in the message and is only stored when present.
        if (pm.hasMasterKey()) {
            account.setMasterKey(pm.getMasterKey().toByteArray());
        }
        // The same steps run for both stores. The kind sent to the server is chosen by comparing
        // the store with aciStore by reference.
        for (WaveStore store : new WaveStore[] {aciStore, pniStore}) {
            // The store is reinitialized first, and the identity key pair is read from it
            // afterwards.
            store.reinitialize();
            try {
                KeyUtil keyUtil = new KeyUtil(store);
                IdentityKeyPair identity = store.getIdentityKeyPair();
                // Uploads the identity public key, one stored signed prekey, 50 one-time EC
                // prekeys, a last-resort Kyber prekey and 50 Kyber prekeys. Each was generated
                // against this store.
                api().setPreKeys(store == aciStore ? ServiceId.Kind.ACI : ServiceId.Kind.PNI, identity.getPublicKey(),
                        keyUtil.generateSignedPreKey(identity, true), keyUtil.generatePreKeys(50),
                        keyUtil.generateAndStoreKyberPreKey(identity.getPrivateKey()),
                        keyUtil.generateAndStoreKyberPreKeys(identity.getPrivateKey(), 50));
            } catch (InvalidKeyException ex) {
                // Wrapped so that the method only throws IOException.
                throw new IOException(ex);
            }
        }
        return pm.getProfileKey().toByteArray();
    }
}
