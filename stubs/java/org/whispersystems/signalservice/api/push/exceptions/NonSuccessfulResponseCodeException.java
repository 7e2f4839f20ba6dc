// Stands in for libsignal-service's NonSuccessfulResponseCodeException: the service answered with a non-2xx status.
package org.whispersystems.signalservice.api.push.exceptions;

import java.io.IOException;

public class NonSuccessfulResponseCodeException extends IOException {

    private final int code;

    public NonSuccessfulResponseCodeException(int code) {
        this(code, "Bad response: " + code);
    }

    public NonSuccessfulResponseCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
