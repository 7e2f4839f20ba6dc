package io.pelvilin.equation.model;

/**
 * Components named getMessage and getStatusCode, so those are the accessor names.
 */
public record RegistrationResponse(String getMessage, int getStatusCode) {
}
