package cn.fenretor.ifans.util;

import android.util.Log;

/**
 * Debug log. Messages go to android.util.Log.d only while debug is on.
 */
public class DD {

    private static boolean debug = true;

    public static void setDebug(boolean debug) {
        DD.debug = debug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
