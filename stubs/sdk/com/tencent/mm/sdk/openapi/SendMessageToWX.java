/*
 * Stand-in for the WeChat open SDK (the old libammsdk layout, which no package registry serves;
 * WeChat is a host app that is not present here). Req is the request to share a message with a
 * friend (WXSceneSession) or to Moments (WXSceneTimeline).
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
