/*
 * Gives the library's data store two account stores, one for the ACI identity and one for the PNI
 * identity. Both are fixed at construction and returned as they are on every call.
 */
package io.pelvilin.equation;

import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;

public class SignalServiceDataStoreImpl implements SignalServiceDataStore {

    private final WaveStore aciStore;
    private final WaveStore pniStore;

    public SignalServiceDataStoreImpl(WaveStore aciStore, WaveStore pniStore) {
        this.aciStore = aciStore;
        this.pniStore = pniStore;
    }

    @Override
    public SignalServiceAccountDataStore aci() {
        return aciStore;
    }

    @Override
    public SignalServiceAccountDataStore pni() {
        return pniStore;
    }
}
