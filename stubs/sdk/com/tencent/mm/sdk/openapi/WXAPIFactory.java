/*
 * Stand-in for the WeChat open SDK (the old libammsdk layout, which no package registry serves;
 * WeChat is a host app that is not present here). createWXAPI() gives an IWXAPI whose sendReq()
 * logs (tag "WXAPI") the scene, url, title and description it would hand to WeChat, and keeps the
 * request in lastReq so that a test can see what was handed over.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
    /** The last request handed to sendReq(), or null. */
    public static SendMessageToWX.Req lastReq;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SendMessageToWX.Req sendReq = (SendMessageToWX.Req) req;
                WXMediaMessage msg = sendReq.message;
                String url = msg.mediaObject instanceof WXWebpageObject
                        ? ((WXWebpageObject) msg.mediaObject).webpageUrl : null;
                Log.i("WXAPI", "sendReq scene: " + sendReq.scene + ", url: " + url
                        + ", title: " + msg.title + ", description: " + msg.description);
                lastReq = sendReq;
                return true;
            }
        };
    }
}
