/*
 * Stand-in for the WeChat open SDK (the old libammsdk layout, which no package registry serves;
 * WeChat is a host app that is not present here). The base type of the requests handed to
 * IWXAPI.sendReq().
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
