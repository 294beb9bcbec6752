/*
 * Shows the detail screen for one event, picked by the "id" intent extra, and runs its buy and
 * share actions. loadData posts the id, parseDetailResponse and parseData copy the reply into
 * fields, and setView fills the views from those fields; the share action reads the same fields.
 * Buying is a chain of callbacks: checkAlipay runs on a worker thread and answers through
 * mHandler, then getPayInfo, parsePayInfoData and callAlipayToPay run, and mHandler passes the
 * payment result on to submitOrderInfo, which ends in an order dialog. A not-authorized pay reply
 * refreshes the session once through auth and retries with isRedo true; if the retry is also not
 * authorized, the login screen opens.
 */
package cn.fenretor.ifans.module.interaction;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;
import cn.fenretor.ifans.wxapi.ShareDialogFragment;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情界面
 */
public class ActivityDetailActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "ActivityDetailActivity";

    /**
     * Result codes of the detail reply, matched in parseDetailResponse. A missing resultCode reads
     * as -1 and so shows the CODE_ERROR toast; a code outside this set shows nothing.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_PARAM_NULL = 1;
    private static final int CODE_PARAM_ERROR = 2;
    private static final int CODE_DATA_NULL = 3;
    private static final int CODE_ERROR = -1;

    /**
     * Keys searched for in the ampersand-separated payment result string in submitOrderInfo.
     */
    private static final String OUT_TRADE_NO = "out_trade_no";
    private static final String SIGN = "sign";

    /**
     * Result codes shared by the pay-info reply and the submit-order reply. parsePayInfoData
     * handles SUBMIT_PARAM_ERROR through its default branch.
     */
    private static final int SUBMIT_SUCCESS = 0;
    private static final int SUBMIT_NOT_AUTH = 1;
    private static final int SUBMIT_PARAM_NULL = 2;
    private static final int SUBMIT_PARAM_ERROR = 3;
    private static final int SUBMIT_ERROR = -1;

    /**
     * Message.what values that the worker threads in checkAlipay and callAlipayToPay post to
     * mHandler, so their results are handled on the thread that owns the handler.
     */
    private static final int FLAG_SDK_PAY = 1;
    private static final int FLAG_SDK_CHECK = 2;

    /**
     * The event fields below are filled by parseData and read by setView and the share action.
     * Until the detail reply arrives they stay null or zero.
     */
    private String title;
    private String picUrl1;
    /** Picasso holds a Target only weakly, so the cover's and the share's are kept here until they are called. */
    private Target coverTarget, shareTarget;
    private String picUrl2;
    private String host;
    private String intro1;
    private String intro2;
    private String price;
    private String url;

    private int greatCount;
    /**
     * Event id from the launching intent; -1 means the extra was absent.
     */
    private int id;

    /**
     * Creation time, passed to CommonUtils.getStringTime for display only.
     */
    private long time;
    /**
     * Start time, compared with System.currentTimeMillis() in setView, so it is treated as epoch
     * milliseconds.
     */
    private long startTime;

    private String location;
    /**
     * Raw result string from the last payment, set by mHandler before it is passed to
     * submitOrderInfo.
     */
    private String resultOrderInfo;

    private TextView tvTitle;
    private TextView tvGreatCount;
    private TextView tvHost;
    private TextView tvTime;
    private TextView tvLocation;

    private TextView tvIntro1;
    private TextView tvIntro2;

    private RelativeLayout rlBack;
    private RelativeLayout rlShare;
    private Button btnBuy;
    private TextView tvPrice;
    private ImageView ivPic1;
    private ImageView ivPic2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_detail);

        id = getIntent().getIntExtra("id", -1);
        // Without an id there is nothing to load, so the screen closes and neither views nor the
        // network request are set up.
        if (id == -1) {
            finish();
        } else {
            init();
            loadData();
        }
    }

    /**
     * Binds the views and wires back and share. The buy button gets its listener later, from
     * setView, and only when the event has not started yet.
     */
    private void init() {
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);

        rlShare = (RelativeLayout) findViewById(R.id.rl_share);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivPic1 = (ImageView) findViewById(R.id.iv_pic);
        ivPic2 = (ImageView) findViewById(R.id.iv_pic_2);
        tvGreatCount = (TextView) findViewById(R.id.tv_great_count);
        tvHost = (TextView) findViewById(R.id.tv_host);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvLocation = (TextView) findViewById(R.id.tv_location);

        tvIntro1 = (TextView) findViewById(R.id.tv_intro_1);
        tvIntro2 = (TextView) findViewById(R.id.tv_intro_2);

        tvPrice = (TextView) findViewById(R.id.tv_price);
        btnBuy = (Button) findViewById(R.id.btn_buy);


        rlBack.setOnClickListener(this);
        rlShare.setOnClickListener(this);
    }

    /**
     * Picks the trade number and signature out of the payment result. For example,
     * out_trade_no="42"&sign="ab==" yields outTradeNo 42 and sign ab== after the quotes are
     * stripped. isRedo is only logged here.
     */
    private void submitOrderInfo(String resultInfo, boolean isRedo) {
        DD.d(TAG, "submitOrderInfo(), resultInfo: " + resultInfo + ", isRedo: " + isRedo);
        String outTradeNo = null;
        String sign = null;

        String[] arr = resultInfo.split("&");
        for (String anArr : arr) {
            // split only at the first '=' so values containing '=' (e.g. base64 padding) stay whole
            String[] item = anArr.split("=", 2);
            if (OUT_TRADE_NO.equals(item[0])) {
                outTradeNo = item[1].replace("\"", "");
            } else if (SIGN.equals(item[0])) {
                sign = item[1].replace("\"", "");
            }
        }

        DD.d(TAG, "outTradeNo: " + outTradeNo + ", sign: " + sign);

        // Both values are required; if either one is missing or empty, nothing is sent and no
        // dialog appears.
        if (!TextUtils.isEmpty(outTradeNo) && !TextUtils.isEmpty(sign)) {
            JSONObject body = new JSONObject();
            try {
                body.put("selectId", String.valueOf(id));
                body.put("tradeNum", outTradeNo);
                body.put("sign", sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The session cookie carries the login state; the reply is parsed only on HTTP 200.
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_SUBMIT_ORDER_INFO, body, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                    if (statusCode == 200) {
                        parseSubmitOrderInfoResponse(response);
                    }
                }
            });
        }
    }

    /**
     * Only a success code leads anywhere, to the order dialog; every other code, including -1 for
     * a missing resultCode, is only logged.
     */
    private void parseSubmitOrderInfoResponse(JSONObject response) {
        DD.d(TAG, "parseSubmitOrderInfoResponse(), response: " + response);
        int code = response.optInt("resultCode", -1);
        JSONObject data = response.optJSONObject("resultData");

        switch (code) {
            case SUBMIT_SUCCESS:
                DD.d(TAG, "提交订单信息成功");
                getAndSetOrderInfo(data);
                break;
            case SUBMIT_NOT_AUTH:
                DD.d(TAG, "未授权");
                break;
            case SUBMIT_PARAM_NULL:
                DD.d(TAG, "参数为空");
                break;
            case SUBMIT_PARAM_ERROR:
                DD.d(TAG, "参数错误");
                break;
            case SUBMIT_ERROR:
                DD.d(TAG, "数据错误");
                break;
        }

    }

    /**
     * Shows the order number and voucher code in a dialog. optString turns missing keys into empty
     * strings, so the dialog shows blanks rather than failing.
     */
    private void getAndSetOrderInfo(JSONObject data) {
        DD.d(TAG, "getAndSetOrderInfo(), data: " + data);
        String orderNo = data.optString("order_number");
        String orderVoucher = data.optString("order_voucher");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("订单信息")
                .setMessage("订单号：" + orderNo + "\n兑换码：" + orderVoucher + "\n（可在 我的预约 里查看）")
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Loads the event detail by id. Unlike the pay requests, it sends no session cookie, and any
     * failure shows a connection toast.
     */
    private void loadData() {
        DD.d(TAG, "loadData()");
        JSONObject body = new JSONObject();
        try {
            body.put("selectId", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_ACTIVITY_DETAIL, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                if (statusCode == 200) {
                    parseDetailResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                TT.show(ActivityDetailActivity.this, "连接失败，请检查网络");
            }
        });
    }

    private void parseDetailResponse(JSONObject response) {
        DD.d(TAG, "parseDetailData(), response: " + response);
        int code = response.optInt("resultCode", -1);
        JSONObject data = response.optJSONObject("resultData");

        switch (code) {
            // Fields are parsed before setView runs, because setView reads only the fields.
            case CODE_SUCCESS:
                parseData(data);
                setView();
                break;
            case CODE_PARAM_NULL:
                TT.show(ActivityDetailActivity.this, "参数为空");
                break;
            case CODE_PARAM_ERROR:
                TT.show(ActivityDetailActivity.this, "参数错误");
                break;
            case CODE_DATA_NULL:
                TT.show(ActivityDetailActivity.this, "没有数据");
                break;
            case CODE_ERROR:
                TT.show(ActivityDetailActivity.this, "数据错误");
                break;
        }
    }

    /**
     * Missing keys become "" for strings and 0 for numbers. For example, an absent s_e_starttime
     * sets startTime to 0, which setView treats as already past.
     */
    private void parseData(JSONObject data) {
        DD.d(TAG, "parseData(), data: " + data);
        title = data.optString("s_e_name");
        picUrl1 = data.optString("s_e_photo1");
        picUrl2 = data.optString("s_e_photo2");
        greatCount = data.optInt("s_like_num");
        host = data.optString("s_e_host");
        time = data.optLong("s_e_createtime");
        startTime = data.optLong("s_e_starttime");
        location = data.optString("s_e_location");
        intro1 = data.optString("s_e_desc1");
        intro2 = data.optString("s_e_desc2");
        price = data.optString("s_e_price");
        url = data.optString("s_e_url");
    }

    private void setView() {
        DD.d(TAG, "setView()");
        tvTitle.setText(title);

        // An empty cover URL leaves the ImageView unchanged.
        if (!TextUtils.isEmpty(picUrl1)) {
            // The bitmap is set only on success; on failure the view keeps its current image.
            Picasso.with(this).load(picUrl1).into(coverTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    ivPic1.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }
        if (!TextUtils.isEmpty(picUrl2)) {
            // The second picture loads straight into its view, so Picasso keeps that request
            // itself.
            Picasso.with(this).load(picUrl2).into(ivPic2);
        }

        tvGreatCount.setText(String.valueOf(greatCount));
        tvHost.setText(host);
        tvTime.setText(CommonUtils.getStringTime(time, "yyyy.MM.dd"));
        tvLocation.setText(location);

        tvIntro1.setText(intro1);
        tvIntro2.setText(intro2);

        tvPrice.setText("￥ " + price);

        // If the start time is already past, the button gets a label and no listener, so tapping
        // it does nothing. For example, startTime 0 is always less than the current time.
        if (System.currentTimeMillis() > startTime) {
            btnBuy.setText("活动已过期");
        } else {
            btnBuy.setOnClickListener(this);
        }
    }

    /**
     * The handler is created with the activity on the main thread and so bound to its Looper. That
     * lets handleMessage show toasts and start requests for results posted from the worker
     * threads.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FLAG_SDK_PAY: {
                    AlipayResult payResult = new AlipayResult((String) msg.obj);

                    String resultInfo = payResult.getResult();
                    // Kept in a field as well as passed on, so the latest raw result stays
                    // available.
                    resultOrderInfo = resultInfo;
                    DD.d(TAG, "resultOrderInfo: " + resultOrderInfo);

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        TT.show(ActivityDetailActivity.this, "支付成功");
                        // Only a confirmed payment is reported to the server; pending and failed
                        // results end with a toast.
                        submitOrderInfo(resultOrderInfo, false);

                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            TT.show(ActivityDetailActivity.this, "支付结果确认中");
                        } else {
                            // 其他值判断为支付失败
                            TT.show(ActivityDetailActivity.this, "支付失败");
                        }
                    }
                    break;
                }
                case FLAG_SDK_CHECK: {
                    // The cast matches the boxed boolean that checkAlipay posts.
                    boolean isExist = (Boolean) msg.obj;
                    if (isExist) {
                        // false marks the first attempt, so a not-authorized reply may still
                        // trigger one session refresh.
                        getPayInfo(false);
                    } else {
                        TT.show(ActivityDetailActivity.this, "未检测到支付宝，请先安装");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Runs the SDK's account check on a new thread. The answer returns as FLAG_SDK_CHECK, and
     * getPayInfo continues from there.
     */
    private void checkAlipay() {
        DD.d(TAG, "checkAlipay()");
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(ActivityDetailActivity.this);
                // 调用检查是否安装支付宝的接口
                boolean isExist = payTask.checkAccountIfExist();

                Message msg = new Message();
                msg.what = FLAG_SDK_CHECK;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }


    /**
     * Asks the server for the signed payment string. A user not logged in goes straight to the
     * login screen, and no request is sent.
     */
    private void getPayInfo(final boolean isRedo) {
        DD.d(TAG, "getPayInfo(), isRedo: " + isRedo);
        if (PrefUtils.getIsLogin()) {
            JSONObject body = new JSONObject();
            try {
                body.put("selectId", String.valueOf(id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_GET_PAY_INFO, body, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", responseString: " + responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                    // Unlike the other handlers, this one does not check the status code before
                    // parsing.
                    parsePayInfoData(response, isRedo);
                }
            });
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private void parsePayInfoData(JSONObject response, final boolean isRedo) {
        DD.d(TAG, "parsePayInfpData(), response: " + response + ", isRedo: " + isRedo);
        int code = response.optInt("resultCode", -1);
        JSONObject data = response.optJSONObject("resultData");

        switch (code) {
            case SUBMIT_SUCCESS:
                // An empty or missing payInfo is caught in callAlipayToPay and shown as a toast.
                String payInfo = data.optString("payInfo");
                callAlipayToPay(payInfo);
                break;
            case SUBMIT_NOT_AUTH:
                // isRedo true means the session was already refreshed once. Going to login here
                // keeps auth and getPayInfo from looping.
                if (isRedo) {
                    startActivity(new Intent(ActivityDetailActivity.this, LoginActivity.class));
                } else {
                    auth();
                }
                break;
            case SUBMIT_PARAM_NULL:
            case SUBMIT_ERROR:
            default:
                TT.show(ActivityDetailActivity.this, "数据错误");
                break;
        }
    }


    /**
     * With no stored token the user must log in. Otherwise the session is refreshed, and on
     * success getPayInfo is retried once with isRedo true.
     */
    private void auth() {
        String token = PrefUtils.getToken();
        if (TextUtils.isEmpty(token)) {
            startActivity(new Intent(ActivityDetailActivity.this, LoginActivity.class));
        } else {
            MyApplication.refreshSession(new CommonCallback() {
                @Override
                public void onComplete(boolean isSuccess) {
                    if (isSuccess)
                        getPayInfo(true);
                    else
                        startActivity(new Intent(ActivityDetailActivity.this, LoginActivity.class));
                }
            });
        }
    }

    /**
     * Runs the SDK pay call on a new thread and posts its result string as FLAG_SDK_PAY; an empty
     * payInfo stops here with a toast.
     */
    private void callAlipayToPay(final String payInfo) {
        DD.d(TAG, "callAlipayToPay()");
        if (TextUtils.isEmpty(payInfo)) {
            TT.show(ActivityDetailActivity.this, "支付信息错误");
        } else {
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(ActivityDetailActivity.this);
                    // 调用支付接口，获取支付结果
                    String result = alipay.pay(payInfo);

                    Message msg = new Message();
                    msg.what = FLAG_SDK_PAY;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    /**
     * Opens the share dialog. When there is a cover URL, the dialog waits for the cover bitmap so
     * it can pass it along; if loading fails, the dialog still opens, without an image.
     */
    private void showShareDialog(final String url, final String title, final String content) {
        DD.d(TAG, "url: " + url + ", title: " + title + ", content: " + content);

        final ShareDialogFragment dialog = new ShareDialogFragment();
        if (TextUtils.isEmpty(picUrl1)) {
            dialog.show(getSupportFragmentManager(), url, title, content, null);
        } else {
            Picasso.with(this).load(picUrl1).into(shareTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The dialog is shown from the Picasso callback, which can run after the user
                    // has left the screen.
                    dialog.show(getSupportFragmentManager(), url, title, content, bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    dialog.show(getSupportFragmentManager(), url, title, content, null);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }

    }

    /**
     * btn_buy reaches this switch only when setView attached the listener. Share sends the event
     * URL, the title and the first description as its content.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.btn_buy:
                checkAlipay();
                break;
            case R.id.rl_share:
                DD.d(TAG, "rl_share");
                showShareDialog(url, title, intro1);
                break;
        }
    }

}
