/*
 * Resets a password in two steps, shown by swapping two layouts. Step one checks the phone format
 * and confirms it in a dialog. It then asks the server whether the number is registered and, if
 * so, asks the SMS SDK to send a code. The SDK callback is moved onto the UI thread; on success it
 * switches to step two and starts a 60-second countdown that disables resending. Step two checks
 * the code and new password and posts them with the app key and zone "86"; code 0 opens
 * LoginActivity. onDestroy unregisters the handler and cancels the timer.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.TT;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

// 重置密码模块
public class ResetPasswordActivity extends Activity implements View.OnClickListener {
    /**
     * Log tag passed to DD.d throughout this activity.
     */
    private static final String TAG = "ResetPasswordActivity";

    /**
     * Exactly one of the two step containers is meant to be visible; onVerifyCodeReceived shows
     * the second and last() shows the first again.
     */
    private LinearLayout llStepFirst;
    private LinearLayout llStepSecond;
    private EditText etPhone; // 手机号
    private Button btnBack; // 返回
    private Button btnNext; // 下一步
    private EditText etVerifyCode; // 输入验证码
    private Button btnResend; // 重新发送验证码
    private EditText etNewPassword; // 输入新密码
    private Button btnLast; // 上一步
    private Button btnOk; // 确定，完成验证

    // 添加MOB SMS
    private static final String APPKEY = "YOUR_SMSSDK_APPKEY";
    /**
     * Passed with APPKEY to SMSSDK.initSDK; APPKEY alone is also sent to the reset endpoint.
     */
    private static final String APPSECRET = "YOUR_SMSSDK_APPSECRET";

    /**
     * Set in next() before validation; the dialog, sendVerifyCode and ok all read this field, so
     * step two uses whatever step one last stored.
     */
    private String phone;
    private String password;
    private String verifyCode;

    /**
     * Created once in onCreate and restarted by start() after every successful send.
     */
    private CountDownTimer timer; // 验证码发送后的倒计时
    private AlertDialog dialogSendSMS;
    /**
     * Kept so the same handler instance can be unregistered in onDestroy.
     */
    private EventHandler eh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Views must be bound before any SDK callback or timer tick touches them.
        init();
        initSMSSDK();
        initCountDownTimer();
    }

    @Override
    protected void onDestroy() {
        // The SDK keeps its handlers, and the countdown keeps running, until they are let go.
        SMSSDK.unregisterEventHandler(eh);
        timer.cancel();
        super.onDestroy();
    }

    private void init() {
        llStepFirst = (LinearLayout) findViewById(R.id.ll_step_first);
        llStepSecond = (LinearLayout) findViewById(R.id.ll_step_second);
        etPhone = (EditText) findViewById(R.id.et_phone);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnNext = (Button) findViewById(R.id.btn_next);
        etVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        btnResend = (Button) findViewById(R.id.btn_resend);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        btnLast = (Button) findViewById(R.id.btn_last);
        btnOk = (Button) findViewById(R.id.btn_ok);

        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnResend.setOnClickListener(this);
        btnLast.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    private void initSMSSDK() {
        // 初始化短信SDK
        SMSSDK.initSDK(this, APPKEY, APPSECRET);
        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                DD.d(TAG, "afaterEvent(), event: " + event + " result: " + result + " data: " + data);
                // The Message only bundles event, result and data; it is never sent through a
                // Handler.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                onVerifyCodeReceived(msg);
            }
        };
        SMSSDK.registerEventHandler(eh);
    }

    // 初始化倒计时工具
    private void initCountDownTimer() {
        // 60000 ms total with a tick every 1000 ms; 59000 ms left shows "59s", and integer
        // division makes 59999 ms show "59s" too.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks are ignored while step one is shown, but onFinish still re-enables the
                // button.
                if (llStepSecond.getVisibility() == View.VISIBLE) {
                    // Disabled on the first visible tick so the code cannot be re-requested during
                    // the countdown.
                    if (btnResend.isEnabled()) {
                        btnResend.setEnabled(false);
                    }
                    btnResend.setText(millisUntilFinished / 1000 + "s");
                }
            }

            @Override
            public void onFinish() {
                btnResend.setText("重新发送");
                btnResend.setEnabled(true);
            }
        };
    }

    // 验证码请求到返回
    private void onVerifyCodeReceived(final Message msg) {
        // The views change inside, so the work is posted to the UI thread instead of running on
        // whichever thread the SDK used for the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int event = msg.arg1;
                int result = msg.arg2;
                // 回调结果为完成(-1)时，获取验证码事件(2)进入第二步
                if (result == SMSSDK.RESULT_COMPLETE) {
                    // A completed result for any other event, such as a verification event, falls
                    // to default and shows the failure toast.
                    switch (event) {
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE:
                            DD.d(TAG, "获取验证码成功");
                            llStepFirst.setVisibility(View.GONE);
                            llStepSecond.setVisibility(View.VISIBLE);
                            // start() restarts the countdown from 60 s each time, including after
                            // a resend.
                            timer.start();
                            break;
                        default:
                            TT.show(ResetPasswordActivity.this, "获取验证码失败，请重新发送");
                    }
                } else {
                    TT.show(ResetPasswordActivity.this, "获取验证码失败，请重新发送");
                }
            }
        });
    }

    // 第一步中点击下一步
    private void next() {
        DD.d(TAG, "next()");
        phone = etPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            TT.show(this,"手机号不能为空");
        } else {
            // Needs a "1" followed by exactly ten digits: "10000000000" passes, while a number
            // with a "+86" prefix or only ten digits fails.
            boolean isMatched = Pattern.matches("^(1)\\d{10}$", phone);
            if (!isMatched) {
                TT.show(this,"手机号码格式不正确");
            } else {
                showSendSMSDialog(phone);
            }
        }
    }

    private void showSendSMSDialog(final String phone) {
        // The dialog is built once and reused; later calls only update its message text.
        if (dialogSendSMS == null) {
            dialogSendSMS = new AlertDialog.Builder(this)
                    .setTitle("发送验证码")
                    .setMessage("+86 " + phone)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 对话框会被复用，使用当前输入的手机号
                            checkPhoneExist(ResetPasswordActivity.this.phone);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create();
        } else {
            dialogSendSMS.setMessage("+86 " + phone);
        }
        dialogSendSMS.show();
    }

    // 判断手机号是否存在来决定是否发送验证码
    private void checkPhoneExist(final String phone) {
        DD.d(TAG, "checkPhotoExist(), phone: " + phone);
        URL url = null;
        try {
            url = new URL(Const.PATH_CHECK_PHONE);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("u_phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This overload takes a URL object rather than a path string.
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, url, body,
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), response: " + response.toString());
                        // Only 0 stops here; any other value, including the -1 fallback for a
                        // missing code, goes on to send the SMS.
                        int code = response.optInt("resultCode", -1);
                        if (code == 0) { // 该手机号未注册
                            TT.show(ResetPasswordActivity.this, "该手机号未注册");
                        } else { // 该用户已存在，可以重置密码
                            sendVerifyCode();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                        TT.show(ResetPasswordActivity.this, "网络错误");
                    }
                }
        );
    }

    // 发送验证码，结果在回调中返回，一旦成功进入第二步
    private void sendVerifyCode() {
        // Uses the stored phone with country code "86", matching the "+86" shown in the dialog;
        // the outcome arrives through eh and onVerifyCodeReceived.
        SMSSDK.getVerificationCode("86", phone);
    }

    // 第二步点击上一步
    private void last() {
        DD.d(TAG, "last()");
        // The countdown is not stopped, so a later send restarts it through start().
        llStepFirst.setVisibility(View.VISIBLE);
        llStepSecond.setVisibility(View.GONE);
    }

    // 完成验证
    private void ok() {
        DD.d(TAG, "ok()");
        verifyCode = etVerifyCode.getText().toString(); // 验证码
        password = etNewPassword.getText().toString(); // 密码

        // Inputs are checked locally first, so no request is made for an empty or malformed
        // password.
        boolean passed = checkSecondStep(verifyCode, password);
        if (passed) {
            // The phone comes from the step-one field, not from the screen currently shown.
            submitVerifyCode(APPKEY, "86", phone, verifyCode, password);
        }
    }

    // 提交验证码
    private void submitVerifyCode(final String appKey, final String areaCode, final String phone,
                                  String verifyCode, String password) {
        DD.d(TAG, "submitVerifyCode(), appKey: " + appKey + ", areaCode: " + areaCode
                + ", phone: " + phone);
        URL url = null;
        try {
            url = new URL(Const.PATH_RESET_PASSWORD);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("appkey", appKey);
            body.put("u_zone", areaCode);
            body.put("u_code", verifyCode);
            body.put("u_phone", phone);
            body.put("newPassword", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, url, body,
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), response: " + response.toString());
                        // A missing resultCode gives -1 and is reported as a failed verification.
                        int code = response.optInt("resultCode", -1);
                        if (code == 0) { // 验证成功，进入登陆界面
                            // Cancelled before leaving so no further ticks update this finishing
                            // activity's button.
                            timer.cancel();
                            startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
                            // Finishing removes this screen, so pressing back from login does not
                            // return to step two.
                            finish();
                        } else {
                            TT.show(ResetPasswordActivity.this, "验证失败，请重新操作");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                        TT.show(ResetPasswordActivity.this, "连接失败，请检查网络");
                    }
                }
        );
    }

    // 简单检测第二步中的信息是否均正确填写
    private boolean checkSecondStep(String verifyCode, String password) {
        DD.d(TAG, "checkSecondStep()");
        // Emptiness is checked first, so both fields empty give one toast, and the password
        // pattern is not tested.
        if (TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(password)) {
            TT.show(this, "验证码或密码不能为空");
            return false;
        } else {
            // Needs 8–18 letters, digits or underscores: "abcd_123" passes, while "abc-12345"
            // (hyphen) or a 19-character password fails. The code itself only has to be non-empty.
            boolean isMatched = Pattern.matches("\\w{8,18}", password);
            if (!isMatched) {
                TT.show(this, "密码格式不正确");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next:
                next();
                break;
            case R.id.btn_resend:
                // Resend goes straight to the SMS SDK with the stored phone, without repeating the
                // registration check.
                sendVerifyCode();
                break;
            case R.id.btn_last:
                last();
                break;
            case R.id.btn_ok:
                ok();
                break;
        }
    }
}
