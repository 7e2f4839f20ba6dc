package io.pelvilin.equation.provision;

import org.whispersystems.signalservice.internal.ProvisioningProtos;

public interface ProvisioningClient {

    // sgnl://linkdevice?uuid=...&pub_key=..., to show as a QR code
    void gotProvisioningUrl(String url);

    void gotProvisionMessage(ProvisioningProtos.ProvisionMessage message);

    void provisioningFailed(String reason);
}
