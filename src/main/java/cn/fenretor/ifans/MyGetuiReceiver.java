/*
 * Handles push-service broadcasts, and the integer "action" extra chooses what the broadcast
 * carries. A message payload is parsed as JSON into a notification entity, which is appended to
 * MyApplication.listPushData and flagged through hasNewPushData. A client id is posted to the
 * server with the stored session id as a cookie. If the server answers resultCode 1, the session
 * is refreshed and the upload is retried once. The isRedo flag stops this retry from repeating.
 */
package cn.fenretor.ifans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.fenretor.ifans.module.user.NotificationActivity;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyGetuiReceiver extends BroadcastReceiver {
    private static final String TAG = "MyGetuiReceiver";

    /**
     * Raised each time getPushData queues an entity, and this class never lowers it.
     */
    public static boolean hasNewPushData = false;

    private String cid;

    @Override
    public void onReceive(Context context, Intent intent) {
        DD.d(TAG, "onReceiver()");
        Bundle bundle = intent.getExtras();
        DD.d(TAG, "CMD_ACTION: " + bundle.getInt("action"));
        switch (bundle.getInt("action")) {
            case 10001:
                DD.d(TAG, "PushConstants.GET_MSG_DATA");
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    // The bytes are decoded with the platform default charset.
                    String data = new String(payload);
                    DD.d(TAG, "onReceiver() -> case PushConsts.GET_MSG_DATA -> data: " + data);
                    getPushData(data);
                }
                break;

            case 10002:
                DD.d(TAG, "PushConstants.GET_CLIENTID");
                // 获取ClientID(CID)
                // 第三方应用需要将CID上传到第三方服务器，并且将当前用户帐号和CID进行关联，以便日后通过用户帐号查找CID进行消息推送
                cid = bundle.getString("clientid");
                DD.d(TAG, "cid: " + cid);
                // isRedo is false here, so a reply saying the session expired may trigger one
                // refresh followed by one retry.
                submitCid(cid, false);
                break;

            default:
                DD.d(TAG, "default");
                break;
        }
    }

    /**
     * 从透传消息中获取新消息的内容
     *
     * @param data
     *              透传消息的内容
     */
    private void getPushData(String data) {
        DD.d(TAG, "data: " + data);
        JSONObject jsonData = null;
        Object json = null;
        try {
            // nextValue can also return an array, a string or a number, and only an object is
            // kept; for example "[1,2]" yields a JSONArray and is ignored. Invalid JSON leaves
            // json null, so the message is dropped after the stack trace.
            json = new JSONTokener(data).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json instanceof JSONObject) {
            jsonData = (JSONObject) json;
        }
        if (jsonData != null) {
            // NotificationEntity is a non-static inner class, so an enclosing NotificationActivity
            // instance is created only to construct it.
            NotificationActivity.NotificationEntity entity = new NotificationActivity().new NotificationEntity();
            // The opt getters turn missing fields into 0 or "" instead of throwing, so a partial
            // payload still produces an entity.
            entity.id = jsonData.optInt("push_Id");
            entity.type = jsonData.optInt("push_type");
            entity.desc = jsonData.optString("push_desc");
            entity.userId = jsonData.optInt("push_userid");
            MyApplication.listPushData.add(entity);
            hasNewPushData = true;
        }
    }

    /**
     * 上传CID
     *
     * @param cid
     *              客户端ID
     * @param isRedo
     *              是否为刷新Session后的重试
     */
    private void submitCid(final String cid, final boolean isRedo) {
        DD.d(TAG, "submitCid(), cid: " + cid + ", isRedo: " + isRedo);
        // A null or empty id sends no request.
        if (TextUtils.isEmpty(cid))  return;
        final String url = Const.PATH_SUBMIT_CID;
        JSONObject params = new JSONObject();
        try {
            params.put("cId", cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Network or HTTP failures are only logged, and the upload is not retried for them.
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, url, params, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                // A missing resultCode becomes -1 and lands in default, so it is ignored like any
                // code other than 1.
                int resultCode = response.optInt("resultCode", -1);
                switch (resultCode) {
                    // Session已过期：刷新后重试一次
                    case 1:
                        // The retry passes isRedo true, so a second expired-session reply stops
                        // there. If the refresh fails, no retry is sent.
                        if (!isRedo) {
                            MyApplication.refreshSession(new CommonCallback() {

                                @Override
                                public void onComplete(boolean isSuccess) {
                                    if (isSuccess) submitCid(cid, true);
                                }
                            });
                        } break;
                    default:
                        break;
                }
            }
        });

    }
}
