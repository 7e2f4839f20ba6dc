package io.pelvilin.equation;

import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.BaseUsernameException;
import org.signal.libsignal.usernames.Username;

/**
 * Reserves, confirms and looks up usernames; the service only sees their hashes and the encrypted link.
 */
public class UsernameService {

    private static final Logger LOG = Logger.getLogger(UsernameService.class.getName());

    private final NetworkAPI networkAPI;

    public UsernameService(NetworkAPI networkAPI) {
        this.networkAPI = networkAPI;
    }

    /**
     * Reserves one of the candidates (nickname plus discriminator) for this nickname and returns it.
     */
    public Username generateUsername(String nickname) {
        try {
            List<Username> candidates = Username.candidatesFrom(nickname, 3, 32);
            byte[] reserved = networkAPI.reserveUsernameHash(candidates.stream().map(Username::getHash).toList());
            return candidates.stream().filter(u -> Arrays.equals(u.getHash(), reserved)).findFirst()
                    .orElseThrow(() -> new IOException("The service reserved an unknown username hash"));
        } catch (BaseUsernameException ex) {
            throw new IllegalArgumentException("Invalid nickname: " + nickname, ex);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Confirms a reserved username and publishes its encrypted link; returns the link to store.
     */
    public UsernameLink confirmUsername(Username username) {
        try {
            Username.UsernameLink link = username.generateLink();
            networkAPI.confirmUsernameHash(username.getHash(), username.generateProof(), link.getEncryptedUsername());
            return new UsernameLink(link.getEntropy(), networkAPI.setUsernameLink(link.getEncryptedUsername()), 0);
        } catch (BaseUsernameException ex) {
            throw new IllegalArgumentException("Invalid username: " + username, ex);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * The ACI (plain UUID string) owning this username, or null when the name is unknown or invalid.
     */
    public String getAciByUsername(String username) {
        try {
            ServiceId.Aci aci = networkAPI.lookupUsernameHash(new Username(username).getHash());
            return aci == null ? null : aci.getRawUUID().toString();
        } catch (BaseUsernameException ex) {
            LOG.info("Not a valid username: " + username);
            return null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
