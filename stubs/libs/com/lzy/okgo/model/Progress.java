/* Stand-in for OkGo 3's Progress: a download's state, kept by DownloadManager. */
package com.lzy.okgo.model;

public class Progress {
    public static final int NONE = 0;
    /**
     * OkGo's WAITING (1) and PAUSE (3) are left out here.
     */
    public static final int LOADING = 2;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public String tag;
    public String url;
    public String folder;
    public String fileName;
    public long totalSize;
    public long currentSize;
    public float fraction;
    public int status;
    public Throwable exception;
}
