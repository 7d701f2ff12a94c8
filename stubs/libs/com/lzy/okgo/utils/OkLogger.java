/* Stand-in for OkGo 3's OkLogger. */
package com.lzy.okgo.utils;

import java.util.logging.Logger;

public class OkLogger {
    public static void w(String message) {
        // This logs through java.util.logging, where OkGo's OkLogger writes to Android's Log.
        Logger.getLogger("OkGo").warning(message);
    }
}
