/*
 * Stand-in for the Getui push SDK's PushManager (the push service, which no package registry
 * serves). initialize() sends the app's receiver what the push service would first send: the
 * client-id broadcast (action "com.igexin.sdk.action.YOUR_GETUI_APPID", int extra "action" = 10002,
 * String extra "clientid" = a generated id). No push messages follow.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        Intent intent = new Intent("com.igexin.sdk.action.YOUR_GETUI_APPID");
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(intent);
    }
}
