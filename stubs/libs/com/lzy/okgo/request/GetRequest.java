/* Stand-in for OkGo 3's GetRequest: a GET that runs on OkHttp's threads and calls back on the main thread. */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class GetRequest<T> {
    private final String url;
    private final HttpHeaders headers = new HttpHeaders();
    private Object tag;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public GetRequest<T> headers(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public String getUrl() {
        return url;
    }

    /** The request with the common headers, then this request's own. */
    public Request.Builder builder() {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        for (Map.Entry<String, String> header : OkGo.getInstance().getCommonHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    /** Code -1 in onError's response means no response came. */
    public void execute(AbsCallback<T> callback) {
        OkGo.getInstance().getOkHttpClient().newCall(builder().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                OkGo.runOnUiThread(() -> callback.onError(new Response<T>(null, -1)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                int code = raw.code();
                try (okhttp3.Response response = raw) {
                    // Any status outside 200 to 299 goes to onError here, where OkGo sends only
                    // 404 and codes of 500 and up that way and hands the rest to convertResponse.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + code);
                    T body = callback.convertResponse(response);
                    OkGo.runOnUiThread(() -> callback.onSuccess(new Response<>(body, code)));
                } catch (Throwable e) {
                    OkGo.runOnUiThread(() -> callback.onError(new Response<T>(null, code)));
                }
            }
        });
    }
}
