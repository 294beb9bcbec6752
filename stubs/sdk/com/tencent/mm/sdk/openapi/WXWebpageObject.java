/*
 * Stand-in for the WeChat open SDK (the old libammsdk layout, which no package registry serves;
 * WeChat is a host app that is not present here). A web page to share, given by its url.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {
    public String webpageUrl;
}
