/*
 * Stand-in for the Qiniu Android SDK's UploadManager (the served Qiniu SDK sends to Qiniu's hosts,
 * which no setting reaches from `new UploadManager()`, so it is replaced here). put() uploads the
 * file on a background thread as multipart/form-data (key, token, the "x:" params, and the file
 * part "file") to the backend replacement at Const.PROTOCOL://Const.HOST:Const.PORT/upload, then
 * calls complete() on the main thread with the HTTP status (-1 on an IO error).
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import cn.fenretor.ifans.Const;

public class UploadManager {

    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                JSONObject response = null;
                try {
                    // Every upload, whatever the file size, goes as one multipart/form-data POST
                    // to the backend replacement's /upload. The real SDK sends to Qiniu's hosts
                    // instead and switches to a chunked, resumable upload for large files.
                    String url = Const.PROTOCOL + "://" + Const.HOST + ":" + Const.PORT + "/upload";
                    String boundary = UUID.randomUUID().toString().replace("-", "");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = conn.getOutputStream();
                    writeField(out, boundary, "key", key);
                    writeField(out, boundary, "token", token);
                    // Only the params and the MIME type of the options are used here. The real SDK
                    // also honours the CRC check, the progress handler and the cancellation
                    // signal.
                    if (options != null && options.params != null) {
                        for (Map.Entry<String, String> param : options.params.entrySet()) {
                            writeField(out, boundary, param.getKey(), param.getValue());
                        }
                    }
                    File file = new File(filePath);
                    String mimeType = options != null && options.mimeType != null
                            ? options.mimeType : "application/octet-stream";
                    write(out, "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: " + mimeType + "\r\n\r\n");
                    InputStream in = new FileInputStream(file);
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = in.read(b)) != -1) {
                        out.write(b, 0, n);
                    }
                    in.close();
                    write(out, "\r\n--" + boundary + "--\r\n");
                    out.close();
                    status = conn.getResponseCode();
                    String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    conn.disconnect();
                    try {
                        response = new JSONObject(body);
                    } catch (JSONException e) {
                        response = null;
                    }
                } catch (IOException e) {
                    status = -1;
                }
                final ResponseInfo info = new ResponseInfo(status);
                final JSONObject result = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.complete(key, info, result);
                    }
                });
            }
        }).start();
    }

    private static void writeField(OutputStream out, String boundary, String name, String value)
            throws IOException {
        if (value == null) {
            return;
        }
        write(out, "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n");
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
