/* Stand-in for OkGo 3's HttpLoggingInterceptor: hands on to OkHttp's, logging under the tag at the set level. */
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Response;

public class HttpLoggingInterceptor implements Interceptor {
    /**
     * Only BODY is kept here, where OkGo's Level also has NONE, BASIC and HEADERS.
     */
    public enum Level { BODY }

    private final Logger logger;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;
    private final okhttp3.logging.HttpLoggingInterceptor printer;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
        printer = new okhttp3.logging.HttpLoggingInterceptor(message -> logger.log(colorLevel, message));
    }

    public void setPrintLevel(Level level) {
        printer.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(level.name()));
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return printer.intercept(chain);
    }
}
