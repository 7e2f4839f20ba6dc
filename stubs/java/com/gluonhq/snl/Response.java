// Stands in for Gluon's com.gluonhq.snl.Response: the status code and body of an HTTP answer from the service.
package com.gluonhq.snl;

public record Response(int statusCode, byte[] body) {

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }
}
