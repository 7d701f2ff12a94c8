/* Plain stand-in for Baidu's StatService analytics, which is not rebuilt: it sends nothing. */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void setDebugOn(boolean debugOn) {
    }

    public static void setAppKey(String appKey) {
    }

    public static void setStartType(boolean startType) {
    }

    public static void autoTrace(Context context) {
    }
}
