/*
 * Shows one recommendation page in a WebView and lets the user mark it as a favourite or share it.
 * onCreate reads the id, url, title, content and image URL from the launching Intent, binds the
 * toolbar views, loads the page and asks the server whether the item is already collected. The
 * collect button posts a toggle request, and the response code picks the toast and icon. A code of
 * 5 refreshes the session through MyApplication and retries the toggle once with isRedo set; if
 * the retry gets 5 again, LoginActivity opens. When an image URL was passed, the share dialog
 * waits for Picasso to deliver that image.
 */
package cn.fenretor.ifans.module.topic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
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

public class RecommendDetailActivity extends FragmentActivity implements View.OnClickListener {
    
    private static final String TAG = "RecommendDetailActivity";
    
    /**
     * parseCollectResponse switches on the literals 0, 1 and 5. Any other code, including the -1
     * default for a missing key, shows nothing and leaves the icon unchanged.
     */
    private static final int CODE_SUCCESS = 0;                   // 操作成功
    private static final int CODE_NOT_AUTH = 1;                 // Session失效
    private static final int CODE_PARAM_NULL = 2;               // 传递参数为null
    private static final int CODE_PARAM_ERROR = 3;              // 参数错误
    private static final int CODE_DATA_NULL = 4;                 // 数据为null
    private static final int CODE_ALREADY_COLLECTED = 5;         // 已收藏
    private static final int CODE_ERROR = -1;                    // 未知错误
    
    private WebView wvContent;
    private RelativeLayout rlBack;
    private RelativeLayout rlCollect;
    private RelativeLayout rlShare;
    private ImageView ivCollect;
    /**
     * Recommendation id from the Intent. The value -1 means the extra was absent, which makes
     * onCreate finish the screen. authToRedoCollect reuses this field for its retry.
     */
    private int id;
    private String url;
    private String title;
    private String content;
    private String img;                   // 上个页面传过来的图片，用于分享
    /** Picasso holds a Target only weakly, so the share's is kept here until it is called. */
    private Target shareTarget;
    
    /**
     * Set only by loadDetail, and true only when the server's r_favourite is exactly 1.
     */
    private boolean isCollected = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_detail);

        Intent intent = getIntent();
        id = intent.getIntExtra("id", -1);
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        img = intent.getStringExtra("img");
        DD.d(TAG, "id: " + id + ", url: " + url);
        
        // The screen closes before any view is bound if the id is missing (defaults to -1), or if
        // url or title is empty. init must run before set, because set uses the views that init
        // looks up.
        if (id != -1 && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
            init();
            set();
            loadDetail(id);
        } else {
            finish();
        }
    }
    
    private void init() {
        wvContent = (WebView) findViewById(R.id.wv_content);
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlCollect = (RelativeLayout) findViewById(R.id.rl_collect);
        rlShare = (RelativeLayout) findViewById(R.id.rl_share);
        ivCollect = (ImageView) findViewById(R.id.iv_collect);
    }
    
    private void set() {
        rlBack.setOnClickListener(this);
        rlCollect.setOnClickListener(this);
        rlShare.setOnClickListener(this);
        
        // JavaScript is enabled so that the remote page's scripts run inside this WebView.
        wvContent.getSettings().setJavaScriptEnabled(true);
        // Links clicked in the page load into this same WebView rather than being handed to
        // another app.
        wvContent.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
            
        });
        // Loads the url extra, which onCreate has already checked is non-empty; the WebView
        // fetches it asynchronously.
        wvContent.loadUrl(url);
    }
    
    /**
     * 查询是否已收藏
     * @param id
     */
    private void loadDetail(int id) {
        // A logged-out user is sent to LoginActivity and no request is made, so the icon keeps its
        // layout default. Otherwise the id is posted with the stored session id as a cookie. Only
        // an HTTP 200 whose body holds a resultData object can change the icon, and a failure only
        // shows a toast.
        DD.d(TAG, "checkIsCollected(), id: " + id);
        if (!PrefUtils.getIsLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            JSONObject body = new JSONObject();
            try {
                // The key is a non-null literal; the catch only satisfies JSONException's checked
                // signature.
                body.put("recommendId", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_RECOMMEND_DETAIL, body, 
                    HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), 
                    new JsonHttpResponseHandler("utf-8") {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                            TT.show(RecommendDetailActivity.this, "操作失败");
                        }
                        
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            DD.d(TAG, "onSuccess(), status: " + statusCode + ", response: " + response);
                            if (statusCode == 200) {
                                JSONObject data = response.optJSONObject("resultData");
                                if (data != null) {
                                    // Any r_favourite other than 1 counts as not collected,
                                    // including a missing key, for which optInt gives 0. Example:
                                    // {"r_favourite":1} sets the collected icon, while {} leaves
                                    // the icon unchanged.
                                    isCollected = data.optInt("r_favourite") != 1 ? false : true;
                                    if (isCollected) {
                                        ivCollect.setImageResource(R.drawable.collected);
                                    }
                                }
                            }
                        }
                        
                    });
        }
    }
    
    /**
     * Posts a toggle for the item, and the server's resultCode says whether it collected or
     * uncollected it. isRedo is true only when authToRedoCollect calls this after a session
     * refresh. It is passed on so that a second session failure opens login instead of retrying
     * again.
     */
    private void switchCollect(int id, final boolean isRedo) {
        DD.d(TAG, "collect(), id: " + id + ", isRedo: " + isRedo);
        if (!PrefUtils.getIsLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            JSONObject body = new JSONObject();
            try {
                body.put("recommendId", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_SWITCH_COLLECT_RECOMMEND, body, 
                    HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()),
                    new JsonHttpResponseHandler("utf-8") {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                            TT.show(RecommendDetailActivity.this, "操作失败");
                        }
                        
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            DD.d(TAG, "onSuccess(), status: " + statusCode + ", response: " + response);
                            // Only an HTTP 200 body is parsed; the server's own resultCode then
                            // decides the outcome.
                            if (statusCode == 200) {
                                parseCollectResponse(response, isRedo);
                            }
                        }
                    });
        }
    }
    
    private void parseCollectResponse(JSONObject response, boolean isRedo) {
        DD.d(TAG, "parse(), isRedo: " + isRedo);
        int code = response.optInt("resultCode", CODE_ERROR);
        String desc = response.optString("resultDesc");
        JSONObject data = response.optJSONObject("resultData");
        // Example: {"resultCode":1} shows the uncollect toast and the uncollected icon.
        // {"resultCode":5} with isRedo false refreshes the session and retries.
        switch (code) {
            case CODE_SUCCESS:
                TT.show(this, "收藏成功");
                ivCollect.setImageResource(R.drawable.collected);
                break;
            case 1:
                TT.show(this, "取消收藏成功");
                ivCollect.setImageResource(R.drawable.uncollected);
                break;
            // Code 5 is treated as an expired session. On the first try it refreshes the session
            // and retries; on the retry it sends the user to log in.
            case 5:
                DD.d(TAG, "not auth");
                if (isRedo) {                    // 已经重试过
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoCollect();
                }
                break;
        }
    }
    
    /**
     * Refreshes the session asynchronously. On success it repeats the toggle with isRedo true, so
     * each click reaches this method at most once. On failure the user must log in.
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
                    startActivity(new Intent(RecommendDetailActivity.this, LoginActivity.class));
                }
            }
        });
    }
    
    /**
     * With no image URL, the dialog opens at once with a null bitmap. With one, the dialog opens
     * only after Picasso delivers the bitmap; if the load fails, onBitmapFailed does nothing and
     * no dialog is shown.
     */
    private void showShareDialog(final String url, final String title, final String content) {
        final ShareDialogFragment dialog = new ShareDialogFragment();
        if (TextUtils.isEmpty(img)) {
            dialog.show(getSupportFragmentManager(), url, title, content, null);
        } else {
            // Assigning to shareTarget keeps a strong reference to the target; a later click
            // replaces it.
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
        // Each toolbar area maps to one action, and back simply finishes the activity.
        switch (v.getId()) {
            case R.id.rl_back :
                finish();
                break;
            case R.id.rl_share :
                showShareDialog(url, title, content);
                break;
            case R.id.rl_collect :
                switchCollect(id, false);
                break;
        }
    }

}
