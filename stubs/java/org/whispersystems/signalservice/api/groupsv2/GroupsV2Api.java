// Stands in for the Signal service library's GroupsV2Api: group requests to the service through the project's NetworkAPI.
package org.whispersystems.signalservice.api.groupsv2;

import io.pelvilin.equation.groups.GroupsV2AuthorizationString;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPni;
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPniResponse;
import org.signal.libsignal.zkgroup.auth.ClientZkAuthOperations;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;

public class GroupsV2Api {

    private static final long DAY = 86400;

    private final NetworkAPI networkAPI;
    private final GroupsV2Operations operations;
    private final Map<Long, AuthCredentialWithPni> credentials = new ConcurrentHashMap<>();

    public GroupsV2Api(NetworkAPI networkAPI, GroupsV2Operations operations) {
        this.networkAPI = networkAPI;
        this.operations = operations;
    }

    /**
     * An authorization for this group from today's auth credential (fetched for a week and kept).
     */
    public GroupsV2AuthorizationString getAuthorization(ServiceId.Aci aci, ServiceId.Pni pni, GroupSecretParams groupSecretParams) {
        long today = Instant.now().getEpochSecond() / DAY * DAY;
        ClientZkAuthOperations auth = operations.getZkOperations().getAuthOperations();
        try {
            AuthCredentialWithPni credential = credentials.get(today);
            if (credential == null) {
                for (NetworkAPI.GroupAuthCredential c : networkAPI.getGroupAuthCredentials(today, today + 7 * DAY)) {
                    credentials.put(c.redemptionTime(), auth.receiveAuthCredentialWithPniAsServiceId(aci, pni,
                            c.redemptionTime(), new AuthCredentialWithPniResponse(c.credentialResponse())));
                }
                credential = credentials.get(today);
            }
            if (credential == null) {
                throw new IOException("The service gave no group auth credential for today");
            }
            return new GroupsV2AuthorizationString(groupSecretParams, auth.createAuthCredentialPresentation(groupSecretParams, credential));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (VerificationFailedException | InvalidInputException ex) {
            throw new UncheckedIOException(new IOException("Invalid group auth credential", ex));
        }
    }

    public void putNewGroup(Group group, GroupsV2AuthorizationString authorization) throws IOException {
        networkAPI.createGroup(authorization.toString(), group);
    }

    public DecryptedGroup getGroup(GroupSecretParams groupSecretParams, GroupsV2AuthorizationString authorization)
            throws IOException, InvalidGroupStateException, VerificationFailedException {
        Group group = networkAPI.getGroup(authorization.toString());
        return operations.forGroup(groupSecretParams).decryptGroup(group);
    }

    public GroupChange patchGroup(GroupChange.Actions actions, GroupsV2AuthorizationString authorization) throws IOException {
        return networkAPI.modifyGroup(authorization.toString(), actions);
    }

    public GroupsV2Operations getOperations() {
        return operations;
    }
}
