/*
 * Keeps process-wide state that other code reads statically: the application context, the last
 * known coordinates, and a shared list of parsed push notifications. refreshSession exchanges the
 * saved token for a new session id over HTTP. It reports the outcome through a CommonCallback.
 * MyGetuiReceiver uses it to retry a request the server rejected because the session had expired.
 */
package cn.fenretor.ifans;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.fenretor.ifans.module.user.NotificationActivity;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    private static final int REFRESH_SESSION_SUCCESS = 0;
    private static final int REFRESH_SESSION_ERROR = -1;
    private static final int REFRESH_SESSION_EXPIRED = 1;
    private static final int REFRESH_SESSION_PARAM_NULL = 2;

    public static double latitude;
    public static double longitude;

    /**
     * Filled by MyGetuiReceiver.getPushData, with one entity added for each push payload that
     * parses as a JSON object.
     */
    public static ArrayList<NotificationActivity.NotificationEntity> listPushData = new ArrayList<NotificationActivity.NotificationEntity>();

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or receiver, so code without its own
        // Context can rely on this being set.
        MyApplication.context = this;
        DD.setDebug(false);
    }

    /**
     * 调用刷新Session接口
     *
     * @param callback
     *         回调
     *
     */
    public static void refreshSession(final CommonCallback callback) {
        DD.d(TAG, "refreshSession()");
        String token = PrefUtils.getToken();
        // Without a saved token there is nothing to exchange, so failure is reported at once and
        // no request is sent.
        if (TextUtils.isEmpty(token)) callback.onComplete(false);
        else {
            JSONObject params = new JSONObject();
            try {
                params.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The callback fires later on the response handler, and it receives true only when the
            // reply has HTTP 200 and resultCode 0.
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_SESSION, params, new JsonHttpResponseHandler("utf-8") {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", throwable:" + throwable + ", errorResponse: " + errorResponse);
                    callback.onComplete(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                    if (statusCode == 200) {
                        // A missing resultCode defaults to -1, which falls to the default branch,
                        // so a malformed reply counts as failure rather than success.
                        int resultCode = response.optInt("resultCode", REFRESH_SESSION_ERROR);
                        JSONObject resultData = response.optJSONObject("resultData");
                        switch (resultCode) {
                            case REFRESH_SESSION_SUCCESS:
                                String sessionId = resultData.optString("sessionId");
                                // Saved so that later requests, which build their cookie from
                                // PrefUtils.getSessionId, send the refreshed session.
                                PrefUtils.setSessionId(sessionId);
                                callback.onComplete(true);
                                break;
                            default:
                                callback.onComplete(false);
                                break;
                        }
                    } else callback.onComplete(false);
                }
            });
        }
    }
}
