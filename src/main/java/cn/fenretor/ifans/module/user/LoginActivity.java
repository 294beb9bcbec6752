/*
 * Signs a user in with phone number and password, or lets them register, reset the password or
 * skip. login reads both fields, check validates them locally and shows a toast for the first
 * problem, and only then does loginToServer post them as JSON to Const.PATH_LOGIN. parse reads
 * resultCode from the reply: on success it stores token, session id and the login flag through
 * PrefUtils, then opens MainActivity and finishes; every other outcome only shows a toast. Each
 * navigation button also finishes this activity.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    /*
     * 登录的返回状态码
     */
    private static final int CODE_SUCCESS = 0;
    /**
     * Together with CODE_SUCCESS above, these are the values of resultCode in the login reply; any
     * other value, including the -1 that parse uses for a missing field, falls to the
     * unknown-error toast.
     */
    private static final int CODE_PASSWORD_ERROR = 1;
    private static final int CODE_USER_NOT_VERIFIED = 2;
    private static final int CODE_USER_NOT_EXIST = 3;
    private static final int CODE_PARAM_NULL = 4;
    private static final int CODE_PHONE_ILLEGAL = 5;
    private static final int CODE_PASSWORD_ILLEGAL = 6;

    private EditText etUsername;

    private EditText etPassword;

    private Button btnLogin;

    private Button btnReg;

    private TextView tvForgot;

    private TextView tvSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
        set();
    }

    private void init() {
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnReg = (Button) findViewById(R.id.btn_reg);
        tvForgot = (TextView) findViewById(R.id.tv_forgot);
        tvSkip = (TextView) findViewById(R.id.tv_skip);
    }

    private void set() {
        btnLogin.setOnClickListener(this);
        btnReg.setOnClickListener(this);
        tvForgot.setOnClickListener(this);
        tvSkip.setOnClickListener(this);
    }

    /**
     * 调用loginToServer()登录服务器获取登录结果
     */
    private void login() {
        DD.d(TAG, "login()");

        // 获取用户输入的手机号和密码
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        // The request is sent only when every local check passes; a failing check has already
        // shown its own toast.
        boolean checkPassed = check(username, password);

        if (checkPassed) {
            loginToServer(username, password);
        }

    }


    /**
     * 对用户输入的手机号和密码进行合法性检验
     *
     * @param username 手机号
     * @param password 密码
     * @return true 如果合法
     */
    private boolean check(String username, String password) {
        DD.d(TAG, "check(), username: " + username);

        boolean checkPassed = false;
        // Checks run in the order empty, phone, password, and only the first failure is reported,
        // so a user with two mistakes sees one message at a time.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            TT.show(LoginActivity.this, "手机号或密码不能为空");
        } else {
            // 只接受以1开头的11位手机号码
            boolean usernamePassed = Pattern.matches("^(1)\\d{10}$", username);
            // Pattern.matches needs the whole string to match: "12345678901" passes, while a
            // ten-digit "1234567890" or an eleven-digit number starting with 2 fails.
            if (!usernamePassed) {
                TT.show(LoginActivity.this, "手机号码格式错误");
            } else {
                // 只接受：数字、字母、下划线，8到18位字符
                boolean passwordPassed = Pattern.matches("\\w{8,18}", password);
                // \w here means letters, digits and underscore, so "abc_1234" (eight characters)
                // passes while "abc-1234" or a 19-character string fails.
                if (!passwordPassed) {
                    TT.show(LoginActivity.this, "密码格式不正确");
                } else {
                    checkPassed = true;
                }
            }
        }

        return checkPassed;
    }

    /**
     * 登录到服务器，用户账号名为手机号，密码为密码明文
     *
     * @param phone    手机号（账号）
     * @param password 密码
     */
    private void loginToServer(String phone, String password) {
        DD.d(TAG, "loginToServer(), phone: " + phone);

        // This repeats the emptiness test from check; coming from login the values are already
        // non-empty, so the branch always runs there.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
            JSONObject body = new JSONObject();
            try {
                body.put("u_phone", phone);
                body.put("u_password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOGIN, body, new JsonHttpResponseHandler("utf-8") {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // This failure callback only logs; the user sees no toast.
                    DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", responseString: " + responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response.toString());
                    // A success callback with a status other than 200 shows a request-error toast
                    // instead of parsing.
                    if (statusCode == 200) {
                        parse(response);
                    } else {
                        TT.show(LoginActivity.this, "请求异常");
                    }
                }
            });

        }
    }


    /**
     * 解析服务器返回的JSON，对于resultCode
     *
     * @param response 服务器返回的JSON对象，形如<br/>
     *                 {resultCode=数字 resultDesc=错误信息
     *                 resultData{ "token":用户凭证 "sessionId":会话凭证 } }
     */
    private void parse(JSONObject response) {
        DD.d(TAG, "parse(), response: " + response);

        // TODO 对于String对象的获取以及判空操作可以写进HttpUtils中
        int code = response.optInt("resultCode", -1);
        // resultCode defaults to -1 when absent, landing in default; resultData is null when
        // absent or not an object, which the success branch checks.
        JSONObject data = response.optJSONObject("resultData");

        switch (code) {
            case CODE_SUCCESS:
                if (data != null) {
                    String token = data.optString("token");
                    String sessionId = data.optString("sessionId");
                    // optString gives an empty string for a missing key, so both values must be
                    // present and non-empty before anything is stored.
                    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(sessionId)) {

                        // 保存token
                        PrefUtils.setToken(token);

                        // 保存sessionId
                        PrefUtils.setSessionId(sessionId);

                        // Set after both credentials are saved; then MainActivity starts and
                        // finish() removes the login screen from the back stack.
                        PrefUtils.setIsLogin(true);

                        Intent intent = new Intent();
                        intent.setClass(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        TT.show(LoginActivity.this, "数据错误");
                    }
                } else {
                    TT.show(LoginActivity.this, "数据错误");
                }
                break;
            case CODE_PASSWORD_ERROR:
                TT.show(LoginActivity.this, "密码错误");
                break;
            case CODE_USER_NOT_VERIFIED:
                TT.show(LoginActivity.this, "用户未验证");
                break;
            case CODE_USER_NOT_EXIST:
                TT.show(LoginActivity.this, "用户不存在");
                break;
            case CODE_PARAM_NULL:
                TT.show(LoginActivity.this, "参数错误");                               // 结果为空为何是参数错误？
                break;
            case CODE_PHONE_ILLEGAL:
                TT.show(LoginActivity.this, "手机号不合法");
                break;
            case CODE_PASSWORD_ILLEGAL:
                TT.show(LoginActivity.this, "密码不合法");
                break;
            default:
                // 未知错误
                TT.show(LoginActivity.this, "未知错误");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Register, forgot and skip each replace this screen by finishing it; skip opens
        // MainActivity without touching the stored token, session id or login flag.
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_reg:
                startActivity(new Intent(this, RegistryActivity.class));
                finish();
                break;
            case R.id.tv_forgot:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                finish();
                break;
            case R.id.tv_skip:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

}
