package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

/** A user we know (a contact, or ourselves); recipientKey is the user's conversation. */
public record UserDbRecord(UserKey key, RecipientKey recipientKey, ServiceId.Aci aci, ServiceId.Pni pni, String number,
        String givenName, String familyName, String about, String aboutEmoji, byte[] profileKey, String avatarPath,
        String username, int sealedSenderMode, boolean self) {

    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(aci != null ? aci : pni);
    }
}
