/*
 * Stand-in for the WeChat open SDK (the old libammsdk layout, which no package registry serves;
 * WeChat is a host app that is not present here). The type of the content a WXMediaMessage carries.
 */
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
