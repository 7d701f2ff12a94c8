/* Stand-in for OkServer 2's OkDownload (com.lzy.okserver), which no registry here serves: the download tasks by tag. */
package com.lzy.okserver;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OkDownload {
    private static final OkDownload instance = new OkDownload();
    private final Map<String, DownloadTask> taskMap = new ConcurrentHashMap<>();
    /**
     * This is null until setFolder is called, where OkDownload starts with a download folder on
     * external storage.
     */
    private String folder;

    public static OkDownload getInstance() {
        return instance;
    }

    /** The task with this tag, made for the request when there is none. */
    public static DownloadTask request(String tag, GetRequest<File> request) {
        return instance.taskMap.computeIfAbsent(tag, key -> new DownloadTask(key, request));
    }

    /** Makes tasks again for saved progress that has none. */
    public static List<DownloadTask> restore(List<Progress> progressList) {
        List<DownloadTask> tasks = new ArrayList<>();
        for (Progress progress : progressList) {
            tasks.add(instance.taskMap.computeIfAbsent(progress.tag, key -> new DownloadTask(progress)));
        }
        return tasks;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    public Map<String, DownloadTask> getTaskMap() {
        return taskMap;
    }

    public DownloadTask getTask(String tag) {
        return taskMap.get(tag);
    }

    /** Removes the saved tasks too, not only those made since the start. */
    public void removeAll(boolean deleteFiles) {
        // OkDownload's own removeAll goes only through the tasks already in its map.
        restore(DownloadManager.getInstance().getAll());
        for (DownloadTask task : new ArrayList<>(taskMap.values())) {
            task.remove(deleteFiles);
        }
    }
}
