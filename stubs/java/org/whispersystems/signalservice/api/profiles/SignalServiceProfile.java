// Stands in for libsignal-service's SignalServiceProfile: a profile as the service returns it (fields still encrypted).
package org.whispersystems.signalservice.api.profiles;

public record SignalServiceProfile(byte[] identityKey, byte[] name, byte[] about, byte[] aboutEmoji, String avatar,
        byte[] unidentifiedAccess, boolean unrestrictedUnidentifiedAccess) {
}
