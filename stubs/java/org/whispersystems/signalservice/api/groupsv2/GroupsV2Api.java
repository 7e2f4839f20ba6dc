// Stands in for the Signal service library's GroupsV2Api: group requests through the project's NetworkAPI.
package org.whispersystems.signalservice.api.groupsv2;

import io.pelvilin.equation.groups.GroupsV2AuthorizationString;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPni;
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPniResponse;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;

public class GroupsV2Api {

    private final NetworkAPI networkAPI;
    private final GroupsV2Operations operations;
    private final Map<Long, AuthCredentialWithPni> credentials = new ConcurrentHashMap<>();

    public GroupsV2Api(NetworkAPI networkAPI, GroupsV2Operations operations) {
        this.networkAPI = networkAPI;
        this.operations = operations;
    }

    /** Authorization from today's auth credential (the service gives a week of them; they are kept). */
    public GroupsV2AuthorizationString getAuthorization(ServiceId.Aci aci, ServiceId.Pni pni, GroupSecretParams gsp) {
        long today = Instant.now().getEpochSecond() / 86400 * 86400;
        var auth = operations.getZkOperations().getAuthOperations();
        try {
            // Credentials are fetched and cached inside this class, keyed by redemption time. The
            // library's GroupsV2Api leaves fetching and keeping them to its caller, which passes
            // in the day's credential response. So a caller written against this class never
            // supplies credentials.
            if (!credentials.containsKey(today)) {
                for (NetworkAPI.GroupAuthCredential c : networkAPI.getGroupAuthCredentials(today, today + 7 * 86400)) {
                    credentials.put(c.redemptionTime(), auth.receiveAuthCredentialWithPniAsServiceId(aci, pni, c.redemptionTime(),
                            new AuthCredentialWithPniResponse(c.credentialResponse())));
                }
            }
            HexFormat h = HexFormat.of();
            return new GroupsV2AuthorizationString("Basic " + Base64.getEncoder().encodeToString((h.formatHex(gsp.getPublicParams()
                    .serialize()) + ":" + h.formatHex(auth.createAuthCredentialPresentation(gsp, credentials.get(today)).serialize())).getBytes()));
        } catch (Exception ex) {
            // Every failure surfaces here as an unchecked IllegalStateException, whether it comes
            // from the network or from zkgroup. The library reports failed verification as the
            // checked VerificationFailedException.
            throw new IllegalStateException("No group authorization", ex);
        }
    }

    public DecryptedGroup getGroup(GroupSecretParams gsp, GroupsV2AuthorizationString authorization)
            throws IOException, InvalidGroupStateException, VerificationFailedException {
        return operations.forGroup(gsp).decryptGroup(networkAPI.getGroup(authorization.toString()));
    }

    public GroupChange patchGroup(GroupChange.Actions actions, GroupsV2AuthorizationString authorization) throws IOException {
        return networkAPI.modifyGroup(authorization.toString(), actions);
    }

    public GroupsV2Operations getOperations() {
        return operations;
    }
}
