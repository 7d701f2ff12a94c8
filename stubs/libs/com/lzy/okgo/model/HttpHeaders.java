/* Stand-in for OkGo 3's HttpHeaders: header names and values in order. */
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders extends LinkedHashMap<String, String> {
    public HttpHeaders() {
    }

    public HttpHeaders(String name, String value) {
        put(name, value);
    }
}
