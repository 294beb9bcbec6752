/*
 * Stand-in for the Baidu mobile statistics SDK's StatService (the analytics SDK, which no package
 * registry serves). The settings the app makes are accepted and ignored: nothing is collected or
 * sent.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void setSessionTimeOut(int seconds) {
    }

    public static void setLogSenderDelayed(int seconds) {
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval,
                                          boolean onlyWifi) {
    }

    public static void setDebugOn(boolean debug) {
    }
}
