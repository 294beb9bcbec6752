/*
 * Stand-in for the Mob SMSSDK (the SMS verification SDK, which no package registry serves).
 * getVerificationCode() asks the backend replacement's SMS service at
 * Const.PROTOCOL://Const.HOST:Const.PORT/sms/send to issue a code for the zone and phone, then
 * reports afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE or RESULT_ERROR, data) to every
 * registered handler, from its background thread as the real SDK does.
 */
package cn.smssdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.fenretor.ifans.Const;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;

    private static String appkey;
    // Each registering screen adds a handler and removes it when it is destroyed.
    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

    /**
     * Only the appkey is kept for the form posted below; the context and the app secret go unused,
     * whereas the real SDK initializes itself with both the key and the secret.
     */
    public static void initSDK(Context context, String appkey, String appsecret) {
        SMSSDK.appkey = appkey;
    }

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void getVerificationCode(final String zone, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result;
                Object data;
                try {
                    // The code request goes to the backend replacement's /sms/send, not to the
                    // real SDK's own servers.
                    String url = Const.PROTOCOL + "://" + Const.HOST + ":" + Const.PORT + "/sms/send";
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String form = "appkey=" + encode(appkey) + "&zone=" + encode(zone)
                            + "&phone=" + encode(phone);
                    OutputStream out = conn.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    int status = conn.getResponseCode();
                    String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    conn.disconnect();
                    if (status == 200) {
                        result = RESULT_COMPLETE;
                        data = new JSONObject(body);
                    } else {
                        result = RESULT_ERROR;
                        data = new Throwable("HTTP " + status + ": " + body);
                    }
                } catch (IOException | JSONException e) {
                    result = RESULT_ERROR;
                    data = e;
                }
                for (EventHandler handler : handlers) {
                    handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
                }
            }
        }).start();
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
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
