// Stands in for Gluon's com.gluonhq.snl.Response: the status code and body of an HTTP answer from the service.
package com.gluonhq.snl;

public final class Response {

    private final int statusCode;
    private final byte[] body;

    public Response(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }
}
