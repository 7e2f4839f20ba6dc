// Stands in for libsignal-service's InvalidGroupStateException: group state could not be decrypted or verified.
package org.whispersystems.signalservice.api.groupsv2;

public class InvalidGroupStateException extends Exception {

    public InvalidGroupStateException(Throwable cause) {
        super(cause);
    }
}
