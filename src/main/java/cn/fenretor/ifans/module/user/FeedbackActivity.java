/*
 * Lets the user send feedback text under a chosen category and handles the server's reply. The
 * category is picked from a popup list, which sets the shared type field and the label; the submit
 * button calls submit(false), which posts type and text with a cookie built from the stored
 * session id. parseFeedbackResponse acts on resultCode: success thanks the user and closes, while
 * a not-authorised reply triggers authToRedoFeedback, which refreshes the session and resubmits
 * once with isRedo set. A second not-authorised reply, or a failed refresh, opens LoginActivity.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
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

public class FeedbackActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "FeedbackActivity";

    /**
     * Values of the server's resultCode; FEEDBACK_ERROR is -1, so it also matches the default
     * parseFeedbackResponse uses when the field is missing.
     */
    private static final int FEEDBACK_SUCCESS = 0;
    private static final int FEEDBACK_NOT_AUTH = 1;
    private static final int FEEDBACK_ERROR = -1;
    private static final int FEEDBACK_PARAM_NULL = 2;
    private static final int FEEDBACK_PARAM_ERROR = 3;

    private RelativeLayout rlBack;

    private RelativeLayout rlType;

    private TextView tvType;

    private PopupWindow pwTypeList;

    private View vTypeList;

    private LayoutInflater inflater;

    private TextView tvBusiness;

    private TextView tvSuggestion;

    private TextView tvBug;

    private TextView tvOthers;

    private EditText etContent;

    private Button btnSubmit;

    private String content;

    /*
     * 反馈的类别，1代表运营，2（默认）代表建议，3代表BUG，4代表其他
     */
    private int type = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        init();
    }

    private void init() {
        inflater = LayoutInflater.from(this);

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlType = (RelativeLayout) findViewById(R.id.rl_type);
        tvType = (TextView) findViewById(R.id.tv_type);

        // The popup content is inflated without a parent and handed to pwTypeList; its four rows
        // are looked up in this view, not in the activity layout.
        vTypeList = inflater.inflate(R.layout.view_feedback_type_list, null);
        pwTypeList = new PopupWindow(vTypeList, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvBusiness = (TextView) vTypeList.findViewById(R.id.tv_business);
        tvSuggestion = (TextView) vTypeList.findViewById(R.id.tv_suggestion);
        tvBug = (TextView) vTypeList.findViewById(R.id.tv_bug);
        tvOthers = (TextView) vTypeList.findViewById(R.id.tv_others);

        etContent = (EditText) findViewById(R.id.et_content);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        // 设置点击窗口外窗口消失
        pwTypeList.setFocusable(true);
        pwTypeList.setBackgroundDrawable(new BitmapDrawable());

        rlBack.setOnClickListener(this);
        rlType.setOnClickListener(this);
        tvBusiness.setOnClickListener(this);
        tvSuggestion.setOnClickListener(this);
        tvBug.setOnClickListener(this);
        tvOthers.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * 提交意见
     *
     * @param isRedo 是否是重新接收刷新后的sessionId后重新提交意见
     */
    private void submit(final boolean isRedo) {
        DD.d(TAG, "submit(), isRedo: " + isRedo);
        // Read from the field on every call, so a resubmission after a session refresh sends
        // whatever the box holds at that moment.
        content = etContent.getText().toString();
        // TODO 对内容的合法性进行判断
        if (TextUtils.isEmpty(content)) {
            TT.show(this, "内容不能为空");
        } else {
            JSONObject body = new JSONObject();
            try {
                // The server receives the category as a string, e.g. type 3 is sent as "3".
                body.put("type", String.valueOf(type));
                body.put("contents", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cookie is rebuilt from PrefUtils.getSessionId() on each call, so submit(true)
            // uses the session id stored at that time rather than the one from the first attempt.
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_USER_FEEDBACK, body, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                    TT.show(FeedbackActivity.this, "连接错误，请检查网络");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                    // Only a 200 reply is parsed; other success status codes end without any
                    // message.
                    if (statusCode == 200) {
                        parseFeedbackResponse(response, isRedo);
                    }
                }
            });
        }
    }

    /**
     * 对意见反馈的结果进行解析
     *
     * @param response 服务端返回的JSON对象
     * @param isRedo 是否是重新接收刷新后的sessionId后重新提交意见
     */
    private void parseFeedbackResponse(JSONObject response, boolean isRedo) {
        DD.d(TAG, "parseFeedbackResponse(), response: " + response);
        // A missing or non-numeric resultCode becomes -1 and is shown as a data error; codes not
        // listed below, such as 4, leave the screen unchanged with no message.
        int code = response.optInt("resultCode", -1);
        switch (code) {
            case FEEDBACK_ERROR:
                TT.show(this, "数据错误");
                break;
            case FEEDBACK_SUCCESS:
                TT.show(this, "感谢您的反馈，我们会尽快处理");
                // The screen closes only on success; every other code keeps the form and its text
                // for another try.
                finish();
                break;
            case FEEDBACK_NOT_AUTH:
                // isRedo bounds the retry: a first rejection refreshes once and a rejection after
                // that goes to login, so the refresh-and-resubmit cycle runs at most once per tap.
                if (isRedo) {
                    // 由于之前的sessionId刚刚刷新，如果后端还是不认可，那说明本地的token已经失效
                    // 那么无论如何，跳转到登录页面
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoFeedback();
                }
                break;
            case FEEDBACK_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case FEEDBACK_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
        }
    }

    /**
     * 提交意见反馈的请求由于抛出用户认证错误，
     * 因此需要更新sessionId，并且重新提交反馈意见
     */
    private void authToRedoFeedback() {
        DD.d(TAG, "authToRedoFeedback()");

        // The callback result decides the next step: true resubmits with isRedo set, false sends
        // the user to the login screen without closing this one.
        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                if (isSuccess) {
                    submit(true);
                } else {
                    startActivity(new Intent(FeedbackActivity.this, LoginActivity.class));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_type:
                // Shows the category list anchored below the row; picking an entry dismisses it
                // again.
                pwTypeList.showAsDropDown(rlType);
                break;
            case R.id.btn_submit:
                submit(false);
                break;
            case R.id.tv_business:
                // Each entry copies its label into tvType and stores its code in type, which the
                // next submit sends.
                tvType.setText(tvBusiness.getText().toString());
                type = 1;
                pwTypeList.dismiss();
                break;
            case R.id.tv_suggestion:
                tvType.setText(tvSuggestion.getText().toString());
                type = 2;
                pwTypeList.dismiss();
                break;
            case R.id.tv_bug:
                tvType.setText(tvBug.getText().toString());
                type = 3;
                pwTypeList.dismiss();
                break;
            case R.id.tv_others:
                tvType.setText(tvOthers.getText().toString());
                type = 4;
                pwTypeList.dismiss();
                break;
            default:
                break;
        }
    }

}
