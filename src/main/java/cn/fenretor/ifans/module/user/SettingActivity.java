/*
 * Runs the settings screen. init() binds seven clickable views to this activity, and onClick picks
 * an action by view id: close the screen, open the password, feedback or about screens, clear the
 * external cache directory, or log out. Logging out clears the local login flag, opens
 * LoginActivity and posts a logout request carrying the stored session cookie. The server reply is
 * read through its resultCode in parseLogoutResponse.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "SettingActivity";

    private RelativeLayout rlBack;
    private Button btnUpdatePassword;
    private Button btnClearCache;
    private Button btnFeedback;
    private Button btnAboutUs;
    private RelativeLayout rlLogout;
    private Button btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // init() must run after setContentView, because findViewById only finds views in the
        // layout already set and returns null otherwise.
        init();
    }

    private void init() {
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        btnUpdatePassword = (Button) findViewById(R.id.btn_update_password);
        btnClearCache = (Button) findViewById(R.id.btn_clear_cache);
        btnFeedback = (Button) findViewById(R.id.btn_feedback);
        btnAboutUs = (Button) findViewById(R.id.btn_about_us);
        rlLogout = (RelativeLayout) findViewById(R.id.rl_logout);
        btnLogout = (Button) findViewById(R.id.btn_logout);

        rlBack.setOnClickListener(this);
        btnUpdatePassword.setOnClickListener(this);
        btnClearCache.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);
        btnAboutUs.setOnClickListener(this);
        rlLogout.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
    }

    /**
     * Nothing happens and no toast appears if external storage is not mounted or the cache
     * directory is missing.
     */
    private void clearCache() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = getExternalCacheDir();
            if (path != null && path.exists() && path.isDirectory()) {
                File[] files = path.listFiles();
                // Only the direct entries of the cache directory are deleted, and each delete
                // result is ignored. A subdirectory that still holds files stays, since
                // File.delete fails on a non-empty directory. The success toast is shown either
                // way.
                for (File file : files) {
                    file.delete();
                }
                TT.show(this, "清理缓存成功");
            }
        }
    }

    /**
     * 注销登录, 本地和服务器同时登出用户
     */
    private void logout() {
        DD.d(TAG, "toLogout()");
        // The request is asynchronous, so LoginActivity opens straight away without waiting for
        // the reply. The local login flag is cleared at once, whatever the server answers.
        logoutToServer();
        // The flag is cleared before any server reply arrives. A failed request still leaves the
        // app logged out locally.
        PrefUtils.setIsLogin(false);
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Posts with no body to the logout path, sending the session id from preferences as a cookie.
     * Network or HTTP errors reach onFailure, which only logs and warns the user that the server
     * session may still be active.
     */
    private void logoutToServer() {
        DD.d(TAG, "logoutToServer()");
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOGOUT, null,
                HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()),
                new JsonHttpResponseHandler("utf-8") {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        DD.d(TAG, "statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                        TT.show(SettingActivity.this, "连接失败，服务器上的登录未退出");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "statusCode: " + statusCode + ", response: " + response);
                        // Other success statuses, such as 204, are logged but not parsed.
                        if (statusCode == 200) { // 响应成功
                            parseLogoutResponse(response);
                        }
                    }
                });
    }

    /**
     * These values mirror the resultCode numbers in the logout reply.
     */
    private static final int LOGOUT_SUCCESS = 0; // 注销成功
    private static final int LOGOUT_NO_LOGIN = 1; // 尚未登陆
    private static final int LOGOUT_ERROR = -1; // 其他未知错误

    private void parseLogoutResponse(JSONObject response) {
        DD.d(TAG, "parseLogoutResponse(), response: " + response);
        // A missing or non-numeric resultCode becomes -1, the same as LOGOUT_ERROR. Only
        // LOGOUT_SUCCESS closes this screen; logout() has already marked the user logged out.
        int code = response.optInt("resultCode", -1);
        switch (code) {
            // Setting the flag again here repeats what logout() already did; finish() then removes
            // this screen from behind LoginActivity.
            case LOGOUT_SUCCESS:
                PrefUtils.setIsLogin(false);
                finish();
                break;
            case LOGOUT_NO_LOGIN:
                break;
            case LOGOUT_ERROR:
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so each new clickable view needs both a listener in init() and a
        // case here.
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.btn_update_password:
                startActivity(new Intent(this, UpdatePasswordActivity.class));
                break;
            case R.id.btn_clear_cache:
                clearCache();
                break;
            case R.id.btn_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.btn_about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            // The row and the button inside it share one case, so a tap on either calls logout().
            case R.id.rl_logout:
            case R.id.btn_logout:
                logout();
                break;
            default:
                break;
        }
    }

}
