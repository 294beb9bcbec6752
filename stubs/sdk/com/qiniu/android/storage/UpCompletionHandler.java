/*
 * Stand-in for the Qiniu Android SDK's UpCompletionHandler (the served Qiniu SDK uploads only to
 * Qiniu's own hosts, so it is replaced here). UploadManager calls complete() on the main thread
 * when an upload has ended.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
