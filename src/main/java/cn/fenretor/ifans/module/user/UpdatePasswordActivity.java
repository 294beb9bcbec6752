/*
 * Handles changing the password. Submit reads the three fields, checks them locally, then posts
 * the old and new passwords with the stored session cookie. The reply's resultCode decides the
 * next step. A "not authenticated" reply triggers one session refresh and one retry, and a second
 * such reply sends the user to login. The oldPassword, newPassword and confirmNewPassword fields
 * pass the input from updatePassword to updatePasswordToServer, so they must be filled before the
 * request is built.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends Activity {

    private static final String TAG = "UpdatePasswordActivity";

    private RelativeLayout rlBack;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirm;
    private Button btnSubmit;

    /**
     * Each call to updatePassword overwrites these from the EditTexts, so a retry uses whatever
     * the fields hold at that moment.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);

        init();
    }

    private void init() {
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        etOldPassword = (EditText) findViewById(R.id.et_password);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        etConfirm = (EditText) findViewById(R.id.et_confirm_new_password);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(false);
            }
        });
    }

    private void updatePassword(boolean isRedo) {
        DD.d(TAG, "updatePassword(), isRedo: " + isRedo);

        oldPassword = etOldPassword.getText().toString();
        newPassword = etNewPassword.getText().toString();
        confirmNewPassword = etConfirm.getText().toString();
        // TextUtils.isEmpty is true only for null or zero length, so input made only of spaces
        // passes.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmNewPassword)) {
            TT.show(this, "内容不能为空");
            return;
        }
        // Only the new password and its confirmation are compared, exactly and case-sensitively.
        // An old password equal to the new one is not rejected here.
        if (!newPassword.equals(confirmNewPassword)) {
            TT.show(this, "两次密码输入不一致");
            return;
        }
        // The login flag is checked after the input rules, so input errors are reported even when
        // logged out.
        if (!PrefUtils.getIsLogin()) {
            TT.show(this, "请先登陆");
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        updatePasswordToServer(isRedo);
    }

    private void updatePasswordToServer(final boolean isRedo) {
        DD.d(TAG, "updatePasswordToServer(), isRedo: " + isRedo);

        // The body carries "lastPassword" and "newPassword"; the confirmation is checked locally
        // and never sent.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("lastPassword", oldPassword);
            paramsJson.put("newPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_UPDATE_PASSWORD, paramsJson,
                HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()),
                new JsonHttpResponseHandler("utf-8") {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                        TT.show(UpdatePasswordActivity.this, "更新密码失败");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        if (statusCode == 200) { // 响应成功
                            // isRedo is final so the anonymous handler can capture it and pass it
                            // on unchanged.
                            parseUpdatePasswordResponse(response, isRedo);
                        }
                    }
                });
    }

    private static final int UPDATE_SUCCESS = 0; // 修改成功
    private static final int UPDATE_NOT_AUTH = 1; // 没有验证身份
    private static final int UPDATE_PARAM_NULL = 2; // 参数为空
    private static final int UPDATE_PARAM_ERROR = 3; // 参数错误
    private static final int UPDATE_OLD_PASS_ERROR = 4; // 原始密码错误
    private static final int UPDATE_ERROR = -1; // 其它未知错误

    /**
     * A missing or non-numeric resultCode becomes -1 and shows "数据错误". Codes not listed here are
     * silently ignored.
     */
    private void parseUpdatePasswordResponse(JSONObject response, boolean isRedo) {
        DD.d(TAG, "parseUpdatePasswordResponse(), response: " + response);
        int code = response.optInt("resultCode", -1);
        switch (code) {
            case UPDATE_SUCCESS:
                TT.show(this, "修改密码成功");
                // This activity is not finished, so MainActivity opens on top of it.
                startActivity(new Intent(this, MainActivity.class));
                break;
            case UPDATE_NOT_AUTH:
                // isRedo limits retries to one. The first reply of 1 refreshes the session and
                // calls updatePassword(true). If that request also gets 1, LoginActivity opens
                // instead of refreshing again.
                if (isRedo) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoUpdate();
                }
                break;
            case UPDATE_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case UPDATE_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
            case UPDATE_OLD_PASS_ERROR:
                TT.show(this, "原始密码错误");
                break;
            case UPDATE_ERROR:
                TT.show(this, "数据错误");
                break;
            default:
                break;
        }
    }

    /**
     * When refreshSession reports success, the full local checks run again before the second
     * request. Any failure opens LoginActivity.
     */
    private void authToRedoUpdate() {
        DD.d(TAG, "authToRedoUpdate()");

        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                if (isSuccess) {
                    updatePassword(true);
                } else {
                    startActivity(new Intent(UpdatePasswordActivity.this, LoginActivity.class));
                }
            }
        });
    }
}
