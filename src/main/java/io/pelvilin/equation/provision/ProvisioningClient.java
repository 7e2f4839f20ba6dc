package io.pelvilin.equation.provision;

import org.whispersystems.signalservice.internal.ProvisioningProtos;

/**
 * Implemented by the app that links this device to an existing account.
 */
public interface ProvisioningClient {

    /** The device-link address to show as a QR code: sgnl://linkdevice?uuid=...&pub_key=... */
    void gotProvisioningUrl(String url);

    /** The primary's decrypted ProvisionMessage; pass it to EquationManager.createAccount. */
    void gotProvisionMessage(ProvisioningProtos.ProvisionMessage message);

    /** A provisioning message was refused (bad MAC, unreadable) or the channel failed. */
    void provisioningFailed(String reason);
}
