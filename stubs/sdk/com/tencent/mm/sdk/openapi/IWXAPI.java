/*
 * Stand-in for the WeChat open SDK (the old libammsdk layout, which no package registry serves;
 * WeChat is a host app that is not present here). The API handle the app gets from WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
