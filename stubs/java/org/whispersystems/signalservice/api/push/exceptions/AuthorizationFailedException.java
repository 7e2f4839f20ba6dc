// Stands in for libsignal-service's AuthorizationFailedException: the service refused our credentials (401/403).
package org.whispersystems.signalservice.api.push.exceptions;

public class AuthorizationFailedException extends NonSuccessfulResponseCodeException {

    public AuthorizationFailedException(int code) {
        super(code, "Authorization failed: " + code);
    }
}
