/*
 * Runs username operations against the network API: reserving one of several candidates built from
 * a nickname, confirming it together with a new username link, and finding the ACI behind a
 * username. Every operation goes through call, which turns an IOException into
 * UncheckedIOException and any other failure into IllegalArgumentException, so callers see only
 * unchecked exceptions.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.BaseUsernameException;
import org.signal.libsignal.usernames.Username;

/** Reserves, confirms and looks up usernames; the service sees only their hashes and the encrypted link. */
public class UsernameService {

    private final NetworkAPI networkAPI;

    public UsernameService(NetworkAPI networkAPI) {
        this.networkAPI = networkAPI;
    }

    public Username generateUsername(String nickname) {
        return call(() -> {
            // libsignal builds several candidates from the nickname, and 3 and 32 are passed as
            // the nickname length bounds.
            List<Username> candidates = Username.candidatesFrom(nickname, 3, 32);
            // All candidate hashes go out in one request, and the server answers with the one hash
            // it reserved.
            byte[] reserved = networkAPI.reserveUsernameHash(candidates.stream().map(Username::getHash).toList());
            // The answer is matched by hash bytes. If no candidate matches, the
            // NoSuchElementException becomes IllegalArgumentException in call.
            return candidates.stream().filter(u -> Arrays.equals(u.getHash(), reserved)).findFirst().orElseThrow();
        });
    }

    public UsernameLink confirmUsername(Username username) {
        return call(() -> {
            Username.UsernameLink link = username.generateLink();
            // The proof and the encrypted username go with the confirmation. The same encrypted
            // username is then set as the link, and the server returns the link's id.
            networkAPI.confirmUsernameHash(username.getHash(), username.generateProof(), link.getEncryptedUsername());
            // A new link is stored with color 0.
            return new UsernameLink(link.getEntropy(), networkAPI.setUsernameLink(link.getEncryptedUsername()), 0);
        });
    }

    /** The ACI (UUID string) owning this username, or null when it is unknown or invalid. */
    public String getAciByUsername(String username) {
        return call(() -> {
            try {
                ServiceId.Aci aci = networkAPI.lookupUsernameHash(new Username(username).getHash());
                return aci == null ? null : aci.getRawUUID().toString();
            } catch (BaseUsernameException ex) {
                return null;
            }
        });
    }

    private static <T> T call(Callable<T> job) {
        try {
            return job.call();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
