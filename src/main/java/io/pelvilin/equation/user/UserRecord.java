/*
 * Immutable snapshot of one user's identifiers and profile, built by UserService from a stored row
 * plus its recipient.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.util.UnidentifiedAccessUtil.SealedSenderMode;
import java.util.Optional;

import org.signal.libsignal.protocol.ServiceId;

/**
 * Record equality compares profileKey by array reference, not by content. The array is shared with
 * whoever passed it in.
 */
public record UserRecord(UserKey key, RecipientRecord recipient, ServiceId.Aci aci, ServiceId.Pni pni, String number,
        String givenName, String familyName, String about, String aboutEmoji, byte[] profileKey, String avatarPath,
        String username, SealedSenderMode sealedSenderMode, boolean self) {
    /**
     * The ACI is preferred and the PNI is used when there is no ACI; with neither, the result is
     * null.
     */
    public ServiceId serviceId() {
        return aci != null ? aci : pni;
    }

    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(serviceId());
    }

    /**
     * Given "Ann" with a null family name gives "Ann". With both name parts empty or null, a
     * non-empty username is used, and otherwise the number, which may itself be null.
     */
    public String name() {
        String full = ((givenName == null ? "" : givenName) + " " + (familyName == null ? "" : familyName)).trim();
        if (!full.isEmpty()) {
            return full;
        }
        return username != null && !username.isEmpty() ? username : number;
    }
}
