// Stands in for libsignal-service's SignalServiceAddress: a service id (null before registration) with an optional phone number.
package org.whispersystems.signalservice.api.push;

import java.util.Objects;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;

public record SignalServiceAddress(ServiceId serviceId, String e164) {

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
        return o instanceof SignalServiceAddress other && Objects.equals(serviceId, other.serviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(serviceId);
    }
}
