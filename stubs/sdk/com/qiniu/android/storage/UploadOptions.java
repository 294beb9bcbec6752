/*
 * Stand-in for the Qiniu Android SDK's UploadOptions (the served Qiniu SDK uploads only to Qiniu's
 * own hosts, so it is replaced here). It holds the "x:" parameters sent with the file and its MIME
 * type; the CRC flag and the progress and cancellation handlers are accepted and ignored.
 */
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {
    final Map<String, String> params;
    final String mimeType;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = params;
        this.mimeType = mimeType;
    }
}
