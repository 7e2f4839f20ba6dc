// Stands in for libsignal-service's InvalidGroupStateException: group state from the service could not be decrypted or verified.
package org.whispersystems.signalservice.api.groupsv2;

public class InvalidGroupStateException extends Exception {

    public InvalidGroupStateException(String message) {
        super(message);
    }

    public InvalidGroupStateException(Throwable cause) {
        super(cause);
    }
}
