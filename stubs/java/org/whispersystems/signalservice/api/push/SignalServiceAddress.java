// Stands in for libsignal-service's SignalServiceAddress: a service id with an optional phone number.
package org.whispersystems.signalservice.api.push;

import java.util.Objects;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;

public final class SignalServiceAddress {

    private final ServiceId serviceId;
    private final String e164;

    public SignalServiceAddress(ServiceId serviceId, String e164) {
        this.serviceId = Objects.requireNonNull(serviceId);
        this.e164 = e164;
    }

    public SignalServiceAddress(ServiceId serviceId) {
        this(serviceId, null);
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public UUID getUuid() {
        return serviceId.getRawUUID();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignalServiceAddress other && serviceId.equals(other.serviceId);
    }

    @Override
    public int hashCode() {
        return serviceId.hashCode();
    }

    @Override
    public String toString() {
        return serviceId.toServiceIdString() + (e164 == null ? "" : " (" + e164 + ")");
    }
}
