/* Stand-in for OkGo 3's Response: the converted body and the HTTP status, -1 when no response came. */
package com.lzy.okgo.model;

public final class Response<T> {
    private final T body;
    private final int code;

    public Response(T body, int code) {
        this.body = body;
        this.code = code;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }
}
