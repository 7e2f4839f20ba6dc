package io.pelvilin.equation.model;

public class RegistrationResponse {

    private final String message;
    private final int statusCode;

    public RegistrationResponse(String message, int statusCode) {
        this.message = message;
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "RegistrationResponse[" + statusCode + ", " + message + "]";
    }
}
