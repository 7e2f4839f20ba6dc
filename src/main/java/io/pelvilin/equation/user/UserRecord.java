package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.util.UnidentifiedAccessUtil.SealedSenderMode;

import java.util.Optional;

import org.signal.libsignal.protocol.ServiceId;

/**
 * A user as the client sees it: the stored user with its recipient.
 */
public record UserRecord(UserKey key, RecipientRecord recipient, ServiceId.Aci aci, ServiceId.Pni pni, String number,
        String givenName, String familyName, String about, String aboutEmoji, byte[] profileKey, String avatarPath,
        String username, SealedSenderMode sealedSenderMode, boolean self) {

    /** The ACI when known, else the PNI. */
    public ServiceId serviceId() {
        return aci != null ? aci : pni;
    }

    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(serviceId());
    }

    /** The profile name, else the username, else the number. */
    public String name() {
        String full = ((givenName == null ? "" : givenName) + " " + (familyName == null ? "" : familyName)).trim();
        if (!full.isEmpty()) {
            return full;
        }
        return username != null && !username.isEmpty() ? username : number;
    }
}
