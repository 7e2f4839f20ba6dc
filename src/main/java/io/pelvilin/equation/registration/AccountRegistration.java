/*
 * Finishes registering an account whose keys and registration ids already sit in the stored
 * account. A verification session is created and the code checked, then the account is registered,
 * its server-issued identifiers stored, and prekeys uploaded for both the ACI and PNI identities.
 * submitCode depends on registerAccount having run first in the same object, because the session
 * id and number are kept in fields between the calls. Public steps report failures as
 * RegistrationResponse values, except createAccount, which throws.
 */
package io.pelvilin.equation.registration;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.util.UnidentifiedAccessUtil;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;

// Registers the account internalCreateAccount prepared: verification, the account, its prekeys and the self user.
public class AccountRegistration {

    private static final Logger LOG = Logger.getLogger(AccountRegistration.class.getName());

    private final EquationManager waveManager;
    private final SqliteStorageBean bean;
    private final WaveStore aciStore;
    /**
     * Set by registerAccount and read by submitCode. The number can also be filled from the stored
     * account by createAccount.
     */
    private String sessionId;
    private String number;

    public AccountRegistration(EquationManager waveManager, SqliteStorageBean bean, WaveStore aciStore) {
        this.waveManager = waveManager;
        this.bean = bean;
        this.aciStore = aciStore;
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Success becomes status 200. A server error keeps its own message and code, and any other
     * exception is logged and reported as status 600.
     */
    private static RegistrationResponse call(Step step) {
        try {
            step.run();
            return new RegistrationResponse("OK", 200);
        } catch (NonSuccessfulResponseCodeException ex) {
            return new RegistrationResponse(ex.getMessage(), ex.getCode());
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Registration step failed", ex);
            return new RegistrationResponse(ex.getMessage(), 600);
        }
    }

    public RegistrationResponse registerAccount(String number, String token, String transport) {
        this.number = number;
        // The number is stored before the call, so register uses it even if session creation
        // fails.
        return call(() -> sessionId = api().createVerificationSession(number));
    }

    public RegistrationResponse submitCode(String code) {
        RegistrationResponse r = call(() -> api().verifySession(sessionId, code));
        // Registration runs only when verification returned 200; otherwise the verification
        // response is returned unchanged.
        return r.getStatusCode() == 200 ? call(() -> register(sessionId)) : r;
    }

    public void createAccount(String session) throws Exception {
        if (number == null) {
            number = bean.account().getNumber();
        }
        // The session id "nosession" is passed on as null. Exceptions here reach the caller
        // instead of becoming a response.
        register("nosession".equals(session) ? null : session);
    }

    private void register(String session) throws Exception {
        var account = bean.account();
        // A fresh random 32-byte profile key is made for each registration. The server receives
        // only the access key derived from it.
        byte[] profileKey = new byte[32];
        new SecureRandom().nextBytes(profileKey);
        NetworkAPI.AccountIdentity id = api().registerAccount(session, number, account.getServicePassword(),
                account.getRegistrationId(), account.getPniRegistrationId(), new IdentityKey(account.getAciIdentityPublicKey()),
                new IdentityKey(account.getPniIdentityPublicKey()), UnidentifiedAccessUtil.deriveAccessKey(profileKey));
        account.setAci(id.aci());
        account.setPni(id.pni());
        account.setDeviceId(id.deviceId());
        account.setNumber(number);
        account.setProfileKey(profileKey);
        // Everything the server returned is stored and the account marked registered before the
        // prekey uploads begin.
        account.putBoolean(WaveStore.REGISTERED, true);
        uploadPreKeys(ServiceId.Kind.ACI, aciStore);
        uploadPreKeys(ServiceId.Kind.PNI, (WaveStore) waveManager.getSignalServiceDataStore().pni());
        waveManager.getUserService().storePniVerified(id.aci(), id.pni(), number, profileKey);
        waveManager.getAccount().setUser(waveManager.getUserService().getUserByServiceId(id.aci()));
    }

    private void uploadPreKeys(ServiceId.Kind kind, WaveStore store) throws Exception {
        KeyUtil keys = new KeyUtil(store);
        IdentityKeyPair identity = store.getIdentityKeyPair();
        // Uploads a new signed prekey, 100 one-time prekeys, one Kyber prekey and 100 more Kyber
        // prekeys, all generated from this store's identity key pair.
        api().setPreKeys(kind, identity.getPublicKey(), keys.generateSignedPreKey(identity, true), keys.generatePreKeys(100),
                keys.generateAndStoreKyberPreKey(identity.getPrivateKey()), keys.generateAndStoreKyberPreKeys(identity.getPrivateKey(), 100));
    }

    private NetworkAPI api() {
        // Looked up on each call rather than kept, so it follows whatever network API the
        // manager's bridge holds at that moment.
        return waveManager.getSignalBridge().getNetworkAPI();
    }
}
