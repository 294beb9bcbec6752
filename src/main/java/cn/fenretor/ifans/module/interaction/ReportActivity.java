/*
 * Collects a report category and text for the item whose id arrives in the launching intent, then
 * posts them to the server. init routes every click to onClick: the type row opens a dropdown
 * popup of five entries, and picking one sets type to 1..5 and copies that entry's label into
 * tvType. submit checks that a type and text are present, sends them as JSON with the session
 * cookie, and passes the reply to parseReportResponse, which branches on resultCode. A first
 * not-auth reply refreshes the session and resubmits once with isRedo true; a not-auth reply to
 * that retry opens LoginActivity instead.
 */
package cn.fenretor.ifans.module.interaction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "ReportActivity";

    private RelativeLayout rlBack;
    private RelativeLayout rlType;
    private TextView tvType;
    private EditText etContent;
    private Button btnSubmit;

    private TextView tvSeqingdisu;
    private TextView tvZhengzhimingan;
    private TextView tvFeibangyaoyan;
    private TextView tvQizhapianqian;
    private TextView tvWeifakongbao;

    /**
     * Taken from the intent extra "id"; -1 means the extra was missing, and onCreate then finishes
     * without calling init, so no view field is set.
     */
    private int id;
    private String content;

    private LayoutInflater inflater;
    private View vTypeList;
    private PopupWindow pwTypeList;

    /**
     * Stays -1 until a popup entry is tapped, then holds 1..5 by entry; submit refuses to send
     * while it is -1.
     */
    private int type = -1;

    /**
     * Values matched against the server's resultCode in parseReportResponse.
     */
    private static final int REPORT_SUCCESS = 0;
    private static final int REPORT_ERROR = -1;
    private static final int REPORT_NOT_AUTH = 1;
    private static final int REPORT_PARAM_NULL = 2;
    private static final int REPORT_PARAM_ERROR = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        id = getIntent().getIntExtra("id", -1);
        if (id == -1) {
            TT.show(this, "ID为空");
            finish();
        } else {
            init();
        }
    }

    private void init() {
        inflater = LayoutInflater.from(this);

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlType = (RelativeLayout) findViewById(R.id.rl_type);
        tvType = (TextView) findViewById(R.id.tv_type);
        // Inflated with no parent, so the five entries below are looked up on vTypeList rather
        // than through the activity's own findViewById.
        vTypeList = inflater.inflate(R.layout.view_report_type_list, null);
        pwTypeList = new PopupWindow(vTypeList, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        tvSeqingdisu = (TextView) vTypeList.findViewById(R.id.tv_seqingdisu);
        tvZhengzhimingan = (TextView) vTypeList.findViewById(R.id.tv_zhengzhimingan);
        tvFeibangyaoyan = (TextView) vTypeList.findViewById(R.id.tv_feibangyaoyan);
        tvQizhapianqian = (TextView) vTypeList.findViewById(R.id.tv_qizhapianqian);
        tvWeifakongbao = (TextView) vTypeList.findViewById(R.id.tv_weifakongbao);

        etContent = (EditText) findViewById(R.id.et_content);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        // Focusable with a background drawable set, so the popup takes key input and can be closed
        // by Back or a touch outside it.
        pwTypeList.setFocusable(true);
        pwTypeList.setBackgroundDrawable(new BitmapDrawable());

        rlBack.setOnClickListener(this);
        rlType.setOnClickListener(this);
        tvSeqingdisu.setOnClickListener(this);
        tvZhengzhimingan.setOnClickListener(this);
        tvFeibangyaoyan.setOnClickListener(this);
        tvQizhapianqian.setOnClickListener(this);
        tvWeifakongbao.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * isRedo is false from the submit button and true only from authToRedoReport; it is passed
     * through to parseReportResponse so a repeated not-auth reply sends the user to login instead
     * of looping.
     */
    private void submit(final boolean isRedo) {
        DD.d(TAG, "submit(), isRedo: " + isRedo);
        if (type == -1) {
            TT.show(this, "举报类型不能为空");
        } else {
            // TextUtils.isEmpty is true only for null or zero length, so text made only of spaces
            // passes this check.
            content = etContent.getText().toString();
            if (TextUtils.isEmpty(content)) {
                TT.show(this, "内容不能为空");
            } else {
                // Every value is sent as a string; e.g. id 42 and type 3 give
                // {"communityId":"42","type":"3","contents":<text>}.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("communityId", String.valueOf(id));
                    jsonObject.put("type", String.valueOf(type));
                    jsonObject.put("contents", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The session id from PrefUtils goes out as a cookie; authToRedoReport replaces it
                // when the server answers not-auth.
                HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REPORT, jsonObject,
                        HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                                // Only status 200 is parsed; other success codes are logged and
                                // dropped without any message.
                                if (statusCode == 200) {
                                    parseReportResponse(response, isRedo);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                                TT.show(ReportActivity.this, "连接错误，请检查网络");
                            }
                        });
            }
        }
    }

    private void parseReportResponse(JSONObject response, boolean isRedo) {
        DD.d(TAG, "parseReportResponse(), response: " + response);
        // A missing or non-numeric resultCode reads as REPORT_ERROR (-1), and a code outside
        // -1..3 shows nothing.
        int code = response.optInt("resultCode", REPORT_ERROR);
        switch (code) {
            case REPORT_ERROR:
                TT.show(this, "数据错误");
                break;
            case REPORT_SUCCESS:
                TT.show(this, "举报成功，我们会尽快处理");
                this.finish();
                break;
            case REPORT_NOT_AUTH:
                // Second not-auth in a row: the refreshed session still failed, so the user must
                // log in.
                if (isRedo) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoReport();
                }
                break;
            case REPORT_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case REPORT_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
        }
    }

    /**
     * On refresh success the same type and text are resent with isRedo true; on failure the user
     * goes to LoginActivity.
     */
    private void authToRedoReport() {
        DD.d(TAG, "authToRedoReport()");
        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                if (isSuccess) {
                    submit(true);
                } else {
                    startActivity(new Intent(ReportActivity.this, LoginActivity.class));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every clickable view registered in init shares this listener, so the view id selects the
        // action.
        switch (v.getId()) {
            case R.id.rl_back:
                this.finish();
                break;
            case R.id.rl_type:
                // Shows the popup just below the type row.
                pwTypeList.showAsDropDown(rlType);
                break;
            case R.id.btn_submit:
                submit(false);
                break;
            case R.id.tv_seqingdisu:
                tvType.setText(tvSeqingdisu.getText().toString());
                // Entries map to type codes by order: tvSeqingdisu 1, tvZhengzhimingan 2,
                // tvFeibangyaoyan 3, tvQizhapianqian 4, tvWeifakongbao 5.
                type = 1;
                pwTypeList.dismiss();
                break;
            case R.id.tv_zhengzhimingan:
                tvType.setText(tvZhengzhimingan.getText().toString());
                type = 2;
                pwTypeList.dismiss();
                break;
            case R.id.tv_feibangyaoyan:
                tvType.setText(tvFeibangyaoyan.getText().toString());
                type = 3;
                pwTypeList.dismiss();
                break;
            case R.id.tv_qizhapianqian:
                tvType.setText(tvQizhapianqian.getText().toString());
                type = 4;
                pwTypeList.dismiss();
                break;
            case R.id.tv_weifakongbao:
                tvType.setText(tvWeifakongbao.getText().toString());
                type = 5;
                pwTypeList.dismiss();
                break;
        }
    }
}
