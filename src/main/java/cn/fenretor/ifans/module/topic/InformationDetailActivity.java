/*
 * Shows one news item in a WebView and lets the user go back, open its comments, share it, or
 * toggle it as collected. onCreate reads the item from the Intent extras and finishes at once if
 * id, url or title is missing. Otherwise it binds the views, starts loading the page and asks the
 * server whether the item is already collected. Collect taps go through switchCollect, and parse()
 * turns the reply into a toast and an icon change. One reply code makes it refresh the session
 * once and re-send the request with isRedo set; the same code a second time sends the user to
 * LoginActivity. Both server calls are skipped for a user who is not logged in, and otherwise
 * carry the stored session id as a cookie.
 */
package cn.fenretor.ifans.module.topic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;
import cn.fenretor.ifans.wxapi.ShareDialogFragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationDetailActivity extends FragmentActivity implements View.OnClickListener{
    private static final String TAG = "InformationDetailActivity";
    /**
     * Server resultCode values. parse() switches only on 0, 1 and 5, and -1 is the value it gets
     * when the reply has no resultCode.
     */
    private static final int CODE_ERROR = -1;
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_NOT_AUTH = 1;
    private static final int CODE_PARAM_NULL = 2;
    private static final int CODE_PARAM_ERROR = 3;
    private static final int CODE_DATA_NULL = 4;
    private static final int CODE_ALREADY_COLLECTED = 5;

    /**
     * Item id from the extras; -1 means the extra was absent, which makes onCreate finish.
     */
    private int id;
    private String url;
    private String title;
    private String content;
    private String img;
    /** Picasso holds a Target only weakly, so the share's is kept here until it is called. */
    private Target shareTarget;
    private WebView wvContent;
    private RelativeLayout rlBack, rlComment, rlCollect, rlShare;
    private ImageView ivCollect;
    /**
     * Set only from the loadDetail reply; the icon after a collect tap is set by parse() instead.
     */
    private boolean isCollected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_detail);

        // 判断是否有传入相关参数
        Intent intent = getIntent();
        // content and img may be absent: content only feeds the share dialog, and an empty img
        // shares without a picture.
        id = intent.getIntExtra("id", -1);
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        img = intent.getStringExtra("img");
        if ((id == -1) || TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {      // 参数错误
            // The return matters: without it init(), set() and loadDetail() would still run on a
            // finishing activity, and set() would hand the missing url to loadUrl.
            finish();
            return;
        }

        // init() must run before set(), because set() registers listeners on the views that init()
        // looks up.
        init();
        set();
        loadDetail(id);
    }

    private void init() {
        wvContent = (WebView) findViewById(R.id.wv_content);
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlComment = (RelativeLayout) findViewById(R.id.rl_comment);
        rlCollect = (RelativeLayout) findViewById(R.id.rl_collect);
        rlShare = (RelativeLayout) findViewById(R.id.rl_share);
        ivCollect = (ImageView) findViewById(R.id.iv_collect);
    }

    private void set() {
        rlBack.setOnClickListener(this);
        rlComment.setOnClickListener(this);
        rlCollect.setOnClickListener(this);
        rlShare.setOnClickListener(this);

        WebSettings settings = wvContent.getSettings();
        settings.setJavaScriptEnabled(true);
        // Loading the clicked link in the same view and returning true keeps navigation inside
        // this WebView instead of passing links to another app.
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        wvContent.loadUrl(url);
    }

    /**
     * Asks the server for the item's collected state by posting {"newsId": id} with the session
     * cookie. When not logged in it only opens LoginActivity and leaves the icon as the layout set
     * it.
     */
    private void loadDetail(int id) {
        DD.d(TAG, "checkIsCollected(), id: " + id);

        if (!PrefUtils.getIsLogin()) {             // 如果没有登录，那么跳转到登录界面
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            JSONObject paramsObj = new JSONObject();
            try {
                paramsObj.put("newsId", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_INFORMATION_DETAIL, paramsObj,
                    HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                            // A failed request shows a toast and changes neither isCollected nor
                            // the icon.
                            TT.show(InformationDetailActivity.this, "操作失败");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            DD.d(TAG, "onSuccess(), status: " + statusCode + ", response: " + response);
                            // Replies with any other status are ignored, so isCollected stays
                            // false.
                            if (statusCode == 200) {
                                JSONObject jsonObject = response.optJSONObject("resultData");
                                // An n_favourite of 1 means the item is collected. Any other value,
                                // or no resultData, leaves isCollected false and the icon untouched.
                                isCollected = (jsonObject != null && jsonObject.optInt("n_favourite")==1) ? true : false;

                                // Only the collected case changes the icon, so an uncollected item
                                // keeps the layout's default image.
                                if(isCollected){
                                    ivCollect.setImageResource(R.drawable.collected);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Sends a toggle request for the item; the reply's resultCode, not this method, decides
     * whether it ends collected or not. isRedo is false for a user tap and true for the single
     * retry from authToRedoCollect, and the final parameter carries it into parse().
     */
    private void switchCollect(int id, final boolean isRedo) {
        DD.d(TAG, "collect(), id: " + id + ", isRedo: " + isRedo);

        if (!PrefUtils.getIsLogin()) {             // 如果没有登录，那么跳转到登录界面
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            JSONObject paramsObj = new JSONObject();
            try {
                paramsObj.put("newsId", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_SWITCH_COLLECT_INFORMATION, paramsObj,
                    HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                            TT.show(InformationDetailActivity.this, "操作失败");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            DD.d(TAG, "onSuccess(), status: " + statusCode + ", response: " + response);
                            if (statusCode == 200) {
                                // Replies with any other status are dropped without a toast or
                                // icon change.
                                parse(response, isRedo);
                            }
                        }
                    });
        }
    }

    /**
     * Maps resultCode to feedback: 0 shows the collected toast and icon, 1 the un-collect toast
     * and uncollected icon, and 5 starts session recovery. A missing resultCode reads as -1 and,
     * like any other value, falls through the switch with no toast or icon change.
     */
    private void parse(JSONObject response, boolean isRedo) {
        DD.d(TAG, "parse(), isRedo: " + isRedo);

        int resultCode = response.optInt("resultCode", CODE_ERROR);
        String resultDesc = response.optString("resultDesc");
        JSONObject resultData = response.optJSONObject("resultData");

        switch (resultCode) {
            case CODE_SUCCESS:
                TT.show(this, "收藏成功");
                ivCollect.setImageResource(R.drawable.collected);
                break;
            case CODE_NOT_AUTH:
                TT.show(this, "取消收藏成功");
                ivCollect.setImageResource(R.drawable.uncollected);
                break;
            case CODE_ALREADY_COLLECTED:            // 用户没有认证
                DD.d(TAG, "not auth");
                // isRedo prevents a loop: a first code-5 reply refreshes the session and retries,
                // and a code-5 reply to that retry sends the user to log in instead.
                if (isRedo) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoCollect();
                }
                break;
        }
    }

    /**
     * Refreshes the session through MyApplication; on success it re-sends the toggle for the field
     * id with isRedo true, and on failure it opens LoginActivity.
     */
    private void authToRedoCollect() {
        DD.d(TAG, "autoToRedoCollect()");

        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                DD.d(TAG, "onComplete(), isSuccess: " + isSuccess);
                if (isSuccess) {
                    switchCollect(id, true);
                } else {
                    startActivity(new Intent(InformationDetailActivity.this, LoginActivity.class));         // 如果session设置失败，就跳转到登录界面
                }
            }
        });
    }


    /**
     * The parameters shadow the fields of the same names, while img is read from the field. With
     * no image the dialog opens at once with a null bitmap. Otherwise it opens only after Picasso
     * delivers the bitmap, and if the download fails no dialog appears.
     */
    private void showShareDialog(final String url, final String title, final String content) {
        final ShareDialogFragment dialog = new ShareDialogFragment();
        if (TextUtils.isEmpty(img)) {        // 图片路径为空
            dialog.show(getSupportFragmentManager(), url, title, content, null);
        } else {               // 下载该图片
            // A second share tap replaces the stored Target with a new one.
            Picasso.with(this).load(img).into(shareTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolder) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    dialog.show(getSupportFragmentManager(), url, title, content, bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back: {
                finish();
                break;
            }
            case R.id.rl_share: {
                showShareDialog(url, title, content);
                break;
            }
            case R.id.rl_comment: {
                Intent intent = new Intent();
                // The comment screen receives only the id and the title.
                intent.putExtra("id", id);
                intent.putExtra("title", title);
                intent.setClass(this, InformationCommentActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_collect: {
                // A tap always starts as a first attempt, so isRedo is false and a code-5 reply
                // may still trigger one session refresh.
                switchCollect(id, false);
                break;
            }
        }
    }
}
