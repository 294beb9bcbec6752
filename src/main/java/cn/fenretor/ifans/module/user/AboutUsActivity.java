/*
 * Shows an about page whose rows lead back, to the user protocol screen, or out to two fixed web
 * addresses. init parses both addresses into Uri fields once and registers this activity as the
 * click listener for each of the five rows; onClick then dispatches on the clicked view's id.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.R;

public class AboutUsActivity extends Activity implements View.OnClickListener {

    private static final String URL_SITE = "http://www.app.example/";

    private static final String URL_WEIBO = "http://www.weibo.com/exampleaccount";

    /**
     * Parsed once in init and reused for every click on the matching row.
     */
    private Uri uriSite;

    private Uri uriWeibo;

    private RelativeLayout rlBack;

    private LinearLayout llSite;

    private LinearLayout llWeibo;

    private LinearLayout llWeixin;

    private RelativeLayout rlProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        init();
    }

    private void init() {
        uriSite = Uri.parse(URL_SITE);
        uriWeibo = Uri.parse(URL_WEIBO);

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        llSite = (LinearLayout) findViewById(R.id.ll_site);
        llWeibo = (LinearLayout) findViewById(R.id.ll_weibo);
        llWeixin = (LinearLayout) findViewById(R.id.ll_weixin);
        rlProtocol = (RelativeLayout) findViewById(R.id.rl_protocol);

        rlBack.setOnClickListener(this);
        llSite.setOnClickListener(this);
        llWeibo.setOnClickListener(this);
        llWeixin.setOnClickListener(this);
        rlProtocol.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids without a case here fall to default and are ignored.
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_protocol:
                // The protocol screen is started without finish(), so going back from it returns
                // to this page.
                startActivity(new Intent(this, UserProtocolActivity.class));
                break;
            // 我们的官网
            case R.id.ll_site:
                Intent intentSite = new Intent();
                // ACTION_VIEW with an http Uri lets the system choose an app, usually a browser,
                // to open the address.
                intentSite.setAction(Intent.ACTION_VIEW);
                intentSite.setData(uriSite);
                startActivity(intentSite);
                break;
            // 我们的微博
            case R.id.ll_weibo:
                Intent intentWeibo = new Intent();
                intentWeibo.setAction(Intent.ACTION_VIEW);
                intentWeibo.setData(uriWeibo);
                startActivity(intentWeibo);
                break;
            default:
                break;
        }
    }

}
