/*
 * Stand-in for the Qiniu Android SDK's UpProgressHandler (the served Qiniu SDK uploads only to
 * Qiniu's own hosts, so it is replaced here). Only named by the UploadOptions constructor; the app
 * passes null and the stand-in reports no progress.
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {
}
