/* Stand-in for OkGo 3's DownloadManager: the saved downloads' Progress, in SQLite. */
package com.lzy.okgo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager extends SQLiteOpenHelper {
    private static DownloadManager instance;
    private final Context context;

    private DownloadManager(Context context) {
        super(context, "okgo.db", null, 1);
        this.context = context;
    }

    /** Opened on the context that OkGo was initialised with. */
    public static synchronized DownloadManager getInstance() {
        Context context = OkGo.getInstance().getContext();
        // A different context builds a new manager here, where OkGo keeps one manager for the
        // whole app.
        if (instance == null || instance.context != context) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE download (tag TEXT PRIMARY KEY, url TEXT, folder TEXT, fileName TEXT,"
                + " totalSize INTEGER, currentSize INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void replace(Progress progress) {
        ContentValues values = new ContentValues();
        values.put("tag", progress.tag);
        values.put("url", progress.url);
        values.put("folder", progress.folder);
        values.put("fileName", progress.fileName);
        values.put("totalSize", progress.totalSize);
        values.put("currentSize", progress.currentSize);
        values.put("status", progress.status);
        getWritableDatabase().replace("download", null, values);
    }

    public synchronized void delete(String tag) {
        getWritableDatabase().delete("download", "tag = ?", new String[]{tag});
    }

    public synchronized List<Progress> getAll() {
        List<Progress> all = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("download", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Progress progress = new Progress();
                progress.tag = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
                progress.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                progress.folder = cursor.getString(cursor.getColumnIndexOrThrow("folder"));
                progress.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                progress.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
                progress.currentSize = cursor.getLong(cursor.getColumnIndexOrThrow("currentSize"));
                progress.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                // Fraction is not stored in this stub's table, so it is worked out again from the
                // sizes: 300 of 1200 bytes gives 0.25, and a total of 0 or less gives 0. OkGo
                // saves fraction in a column and reads it back.
                progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
                all.add(progress);
            }
        }
        return all;
    }
}
