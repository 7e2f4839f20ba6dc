// Stands in for libsignal-service's CredentialsProvider: the account identity and password used to authenticate.
package org.whispersystems.signalservice.api.util;

import org.signal.libsignal.protocol.ServiceId;

public interface CredentialsProvider {

    ServiceId.Aci getAci();

    ServiceId.Pni getPni();

    String getE164();

    int getDeviceId();

    String getPassword();
}
