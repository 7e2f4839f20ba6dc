package io.pelvilin.equation.registration;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.util.UnidentifiedAccessUtil;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;

/**
 * Registers the account that EquationManager.internalCreateAccount prepared: verification session and code, then the
 * account itself, prekeys and the self user.
 */
public class AccountRegistration {

    private static final Logger LOG = Logger.getLogger(AccountRegistration.class.getName());
    private static final int PREKEY_COUNT = 100;

    private final EquationManager waveManager;
    private final SqliteStorageBean bean;
    private final WaveStore aciStore;
    private String sessionId;
    private String number;

    public AccountRegistration(EquationManager waveManager, SqliteStorageBean bean, WaveStore aciStore) {
        this.waveManager = waveManager;
        this.bean = bean;
        this.aciStore = aciStore;
    }

    public RegistrationResponse registerAccount(String number, String token, String transport) {
        LOG.info("Request verification code for " + number + " over " + transport);
        this.number = number;
        try {
            sessionId = networkAPI().createVerificationSession(number);
            return new RegistrationResponse("Verification code sent", 200);
        } catch (NonSuccessfulResponseCodeException ex) {
            return new RegistrationResponse(ex.getMessage(), ex.getCode());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not start verification", ex);
            return new RegistrationResponse(ex.getMessage(), 600);
        }
    }

    public RegistrationResponse submitCode(String code) {
        if (sessionId == null) {
            return new RegistrationResponse("No verification session", 400);
        }
        try {
            networkAPI().verifySession(sessionId, code);
        } catch (NonSuccessfulResponseCodeException ex) {
            LOG.info("Verification code refused: " + ex.getCode());
            return new RegistrationResponse("Verification failed", ex.getCode());
        } catch (IOException ex) {
            return new RegistrationResponse(ex.getMessage(), 600);
        }
        try {
            register(sessionId);
            return new RegistrationResponse("Registered", 200);
        } catch (NonSuccessfulResponseCodeException ex) {
            return new RegistrationResponse(ex.getMessage(), ex.getCode());
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, "Registration failed", ex);
            return new RegistrationResponse(ex.getMessage(), 600);
        }
    }

    /** Registers a primary account without verification session ({@code "nosession"}). */
    public void createAccount(String session) throws Exception {
        if (number == null) {
            number = bean.account().getNumber();
        }
        register("nosession".equals(session) ? null : session);
    }

    private void register(String verifiedSession) throws IOException, InvalidKeyException {
        AccountValues account = bean.account();
        byte[] profileKey = new byte[32];
        new SecureRandom().nextBytes(profileKey);
        NetworkAPI.AccountIdentity identity = networkAPI().registerAccount(verifiedSession, number, account.getServicePassword(),
                account.getRegistrationId(), account.getPniRegistrationId(),
                new IdentityKey(account.getAciIdentityPublicKey()), new IdentityKey(account.getPniIdentityPublicKey()),
                UnidentifiedAccessUtil.deriveAccessKey(profileKey));
        LOG.info("Service accepted the account: " + identity.aci() + " device " + identity.deviceId());
        account.setAci(identity.aci());
        account.setPni(identity.pni());
        account.setDeviceId(identity.deviceId());
        account.setNumber(number);
        account.setProfileKey(profileKey);
        account.putBoolean(WaveStore.REGISTERED, true);
        WaveStore pniStore = (WaveStore) waveManager.getSignalServiceDataStore().pni();
        aciStore.reinitialize();
        pniStore.reinitialize();
        uploadPreKeys(ServiceId.Kind.ACI, aciStore);
        uploadPreKeys(ServiceId.Kind.PNI, pniStore);
        waveManager.getUserService().storePniVerified(identity.aci(), identity.pni(), number, profileKey);
        waveManager.getAccount();
    }

    private void uploadPreKeys(ServiceId.Kind kind, WaveStore store) throws IOException, InvalidKeyException {
        KeyUtil keyUtil = new KeyUtil(store);
        IdentityKeyPair identity = store.getIdentityKeyPair();
        networkAPI().setPreKeys(kind, identity.getPublicKey(), keyUtil.generateSignedPreKey(identity, true),
                keyUtil.generatePreKeys(PREKEY_COUNT), keyUtil.generateAndStoreKyberPreKey(identity.getPrivateKey()),
                keyUtil.generateAndStoreKyberPreKeys(identity.getPrivateKey(), PREKEY_COUNT));
    }

    private NetworkAPI networkAPI() {
        return waveManager.getSignalBridge().getNetworkAPI();
    }
}
