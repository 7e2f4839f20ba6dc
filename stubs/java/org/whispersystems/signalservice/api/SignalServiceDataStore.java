// Stands in for libsignal-service's SignalServiceDataStore: the account's ACI and PNI stores.
package org.whispersystems.signalservice.api;

public interface SignalServiceDataStore {

    SignalServiceAccountDataStore aci();

    SignalServiceAccountDataStore pni();
}
