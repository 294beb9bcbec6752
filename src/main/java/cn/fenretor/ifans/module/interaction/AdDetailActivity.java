/*
 * Shows an ad's web page from the url extra that ActivityFragment passes, in a WebView with
 * JavaScript enabled and a back button that closes the screen. With an empty or missing url it
 * finishes at once and never sets up its views.
 */
package cn.fenretor.ifans.module.interaction;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.R;

public class AdDetailActivity extends Activity {

    private RelativeLayout rlBack;
    private WebView wvContent;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_detail);
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)){
            finish();
        } else {
            init();
        }

    }

    private void init() {
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        wvContent = (WebView) findViewById(R.id.wv_content);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link the page follows is loaded in this same WebView rather than handed to
                // another app.
                view.loadUrl(url);
                return false;
            }
        });
        wvContent.loadUrl(url);
    }
}
