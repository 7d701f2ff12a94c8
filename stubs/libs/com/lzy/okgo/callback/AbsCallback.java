/* Stand-in for OkGo 3's AbsCallback: convertResponse runs off the main thread, the rest on it. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public abstract void onSuccess(Response<T> response);

    /**
     * This is empty here, where OkGo's AbsCallback logs the response's exception.
     */
    public void onError(Response<T> response) {
    }
}
