/*
 * Stand-in for the Qiniu Android SDK's ResponseInfo (the served Qiniu SDK uploads only to Qiniu's
 * own hosts, so it is replaced here). It carries the HTTP status of an upload to the backend
 * replacement, or -1 when the upload failed with an IO error.
 */
package com.qiniu.android.http;

public class ResponseInfo {
    public int statusCode;

    public ResponseInfo(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "{statusCode: " + statusCode + "}";
    }
}
