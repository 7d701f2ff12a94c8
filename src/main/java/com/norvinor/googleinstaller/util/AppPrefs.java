/*
 * Holds one process-wide SharedPreferences file and reads and writes a single long under the key
 * "app_update" as the clean-download value. init must run first; after that, further calls are
 * ignored. Until then, checkInit throws InstantiationException through rethrow, even though it is
 * a checked exception. getCleanDownload$default fills in 0 when the caller leaves out the
 * argument.
 */
package com.norvinor.googleinstaller.util;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPrefs {
    public static final AppPrefs instance = new AppPrefs();
    private static SharedPreferences prefs;

    private AppPrefs() {
    }

    /**
     * Bit 0 of mask set means the caller left out defaultValue, so 0 is used.
     */
    public static long getCleanDownload$default(AppPrefs appPrefs, long defaultValue, int mask, Object unused) {
        if ((mask & 1) != 0) {
            defaultValue = 0;
        }

        return appPrefs.getCleanDownload(defaultValue);
    }

    private final void checkInit() {
        try {
            SharedPreferences sharedPreferences = prefs;
            if (sharedPreferences == null) {
                // This is a checked exception, thrown without a declaration by going through
                // rethrow.
                throw new InstantiationException("not init SharedPreferences ");
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final long getCleanDownload(long defaultValue) {
        checkInit();
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwNpe();
        }
        // Returns defaultValue when the key has never been written.
        return sharedPreferences.getLong("app_update", defaultValue);
    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (prefs != null) {
            return;
        }
        prefs = context.getSharedPreferences("sp_com.norvinor.googleinstaller", Context.MODE_PRIVATE);
    }

    public final void setCleanDownload(long value) {
        checkInit();
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwNpe();
        }
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        sharedPreferences.edit().putLong("app_update", value).apply();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
