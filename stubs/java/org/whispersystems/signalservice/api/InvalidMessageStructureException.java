// Stands in for libsignal-service's InvalidMessageStructureException: a decrypted message is missing required parts.
package org.whispersystems.signalservice.api;

public class InvalidMessageStructureException extends Exception {

    public InvalidMessageStructureException(String message) {
        super(message);
    }
}
