/*
 * Stand-in for OkServer 2's DownloadTask: downloads through OkGo's client into folder/fileName,
 * resuming a partial file with a Range request.
 */
package com.lzy.okserver.download;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.exception.OkGoException;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class DownloadTask implements Runnable {
    public final Progress progress;
    private final GetRequest<File> request;
    private final Map<Object, DownloadListener> listeners = new ConcurrentHashMap<>();
    private boolean saved;
    private volatile boolean running;
    private volatile boolean removed;
    private volatile Call call;

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        progress = new Progress();
        progress.tag = tag;
        progress.url = request.getUrl();
        progress.folder = OkDownload.getInstance().getFolder();
    }

    /** A task for saved progress, with its request made again from the saved url. */
    public DownloadTask(Progress progress) {
        this.progress = progress;
        request = OkGo.get(progress.url);
        saved = true;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask save() {
        saved = true;
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        if (listener != null) listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        removed = false;
        // Each start gets a thread of its own here, where OkDownload runs tasks on a pool of three
        // threads by default.
        new Thread(this, "download " + progress.tag).start();
    }

    /** Deletes the partial file and starts over. */
    public void restart() {
        cancel();
        file().delete();
        progress.currentSize = 0;
        progress.fraction = 0;
        start();
    }

    public void remove(boolean deleteFile) {
        removed = true;
        cancel();
        OkDownload.getInstance().getTaskMap().remove(progress.tag);
        DownloadManager.getInstance().delete(progress.tag);
        if (deleteFile) file().delete();
        post(listener -> listener.onRemove(progress));
    }

    @Override
    public void run() {
        File file = file();
        try {
            if (progress.currentSize > 0 && !file.exists()) {
                throw new OkGoException("the saved download's file is gone: " + file);
            }
            // Resuming starts at the file's length here, where OkDownload's task resumes from the
            // saved currentSize.
            long from = file.exists() ? file.length() : 0;
            progress.status = Progress.LOADING;
            progress.exception = null;
            keep();
            post(listener -> listener.onStart(progress));
            Request.Builder builder = request.builder();
            if (from > 0) builder.header("Range", "bytes=" + from + "-");
            call = OkGo.getInstance().getOkHttpClient().newCall(builder.build());
            try (okhttp3.Response response = call.execute()) {
                if (response.code() == 416) {
                    throw new OkGoException("the saved download is longer than the server's file: " + file);
                }
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                if (response.code() != 206) from = 0;
                ResponseBody body = response.body();
                progress.totalSize = from + body.contentLength();
                progress.currentSize = from;
                file.getParentFile().mkdirs();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, from > 0)) {
                    byte[] buffer = new byte[8192];
                    int percent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        progress.currentSize += n;
                        progress.fraction = (float) progress.currentSize / progress.totalSize;
                        // Listeners are called once for each change of whole percent. For example,
                        // with 1000 bytes in all, reaching 5 bytes gives 0 and reaching 10 bytes
                        // gives 1. OkDownload's task reports at 300 ms steps instead.
                        if ((int) (progress.fraction * 100) != percent) {
                            percent = (int) (progress.fraction * 100);
                            post(listener -> listener.onProgress(progress));
                        }
                    }
                }
            }
            progress.fraction = 1;
            progress.status = Progress.FINISH;
            finish(listener -> listener.onFinish(file, progress));
        } catch (Throwable e) {
            progress.exception = e;
            progress.status = Progress.ERROR;
            finish(listener -> listener.onError(progress));
        }
    }

    private File file() {
        // fileName must be set before this is called, where OkDownload's task takes a name from
        // the response or the url when it is empty.
        return new File(progress.folder, progress.fileName);
    }

    private void cancel() {
        Call running = call;
        if (running != null) running.cancel();
    }

    private void keep() {
        if (saved && !removed) DownloadManager.getInstance().replace(progress);
    }

    private void finish(Callback callback) {
        keep();
        running = false;
        if (!removed) post(callback);
    }

    private void post(Callback callback) {
        OkGo.runOnUiThread(() -> {
            for (DownloadListener listener : listeners.values()) callback.call(listener);
        });
    }

    private interface Callback {
        void call(DownloadListener listener);
    }
}
