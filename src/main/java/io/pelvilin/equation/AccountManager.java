/*
 * Thin layer over NetworkAPI for account-wide service calls: fetching the sender certificate,
 * counting and uploading prekeys, and group authorization. The GroupsV2Api is built lazily on
 * first use and then shared, so getAuthorization and every caller of getGroupsV2Api work on one
 * instance.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.groups.ClientZkOperations;
import io.pelvilin.equation.groups.GroupsV2AuthorizationString;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.model.json.OneTimePreKeyCounts;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Api;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

public class AccountManager {

    private final NetworkConfiguration networkConfiguration;
    private final CredentialsProvider credentialsProvider;
    private final NetworkAPI networkAPI;
    private GroupsV2Api groupsV2Api;

    public AccountManager(NetworkConfiguration networkConfiguration, CredentialsProvider credentialsProvider, NetworkAPI networkAPI) {
        this.networkConfiguration = networkConfiguration;
        this.credentialsProvider = credentialsProvider;
        this.networkAPI = networkAPI;
    }

    // null when the service issues none (then messages go identified)
    public byte[] getSenderCertificate() throws IOException {
        try {
            return networkAPI.getSenderCertificate();
        } catch (NonSuccessfulResponseCodeException ex) {
            // Only a 404 is read as no certificate; every other non-success code is rethrown to
            // the caller.
            if (ex.getCode() == 404) {
                return null;
            }
            throw ex;
        }
    }

    public CompletableFuture<OneTimePreKeyCounts> checkOneTimeKeys() {
        // Runs on the common fork-join pool. An IOException is wrapped as UncheckedIOException, so
        // the future completes exceptionally instead of throwing here. Only the ACI counts are
        // requested.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return networkAPI.getPreKeyCounts(ServiceId.Kind.ACI);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    public void setPreKeys(ServiceId.Kind kind, IdentityKey identityKey, SignedPreKeyRecord signedPreKey, List<PreKeyRecord> preKeys,
            KyberPreKeyRecord lastResortKyber, List<KyberPreKeyRecord> kyberPreKeys) throws IOException {
        // Uploads the keys for one identity kind in a single call; nothing is stored locally here.
        networkAPI.setPreKeys(kind, identityKey, signedPreKey, preKeys, lastResortKyber, kyberPreKeys);
    }

    public GroupsV2AuthorizationString getAuthorization(GroupSecretParams groupSecretParams) {
        // Authorizes for this group with both the ACI and the PNI that the credentials provider
        // reports at call time.
        return getGroupsV2Api().getAuthorization(credentialsProvider.getAci(), credentialsProvider.getPni(), groupSecretParams);
    }

    public synchronized GroupsV2Api getGroupsV2Api() {
        // Built once under this object's lock, so concurrent first calls share a single instance;
        // the zk operations take their settings from the network configuration.
        if (groupsV2Api == null) {
            groupsV2Api = new GroupsV2Api(networkAPI, new GroupsV2Operations(ClientZkOperations.create(networkConfiguration), 1000));
        }
        return groupsV2Api;
    }
}
