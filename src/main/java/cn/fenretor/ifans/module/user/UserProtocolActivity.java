/*
 * Shows the agreement layout and closes itself when the back area is tapped; it loads no data and
 * keeps no state beyond the back view.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;

/**
 * The user agreement, opened from AboutUsActivity. The text comes from R.string.user_protocol and
 * is set in the layout.
 */
public class UserProtocolActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "UserProtocolActivity";

    private RelativeLayout rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DD.d(TAG, "onCreate()");
        setContentView(R.layout.activity_user_protocol);
        init();
    }

    private void init() {
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                // finish returns to whichever activity started this screen; no result is set.
                finish();
                break;
            default:
                break;
        }
    }
}
