/*
 * Shows the guide layout and waits for a tap on the start button, which starts MainActivity and
 * finishes the guide. onCreate sets the layout before init looks up the button, because
 * findViewById finds nothing until setContentView has run.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;

/**
 * First-run guide, opened by WelcomeActivity on the first launch only (Welcome clears the flag).
 * The start button leads on to MainActivity.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "GuideActivity";

    private Button btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DD.d(TAG, "onCreate()");
        setContentView(R.layout.activity_guide);
        init();
    }

    private void init() {
        btnStart = (Button) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 立即体验
            case R.id.btn_start:
                startActivity(new Intent(this, MainActivity.class));
                // Finishing takes the guide off the back stack, so Back from MainActivity does not
                // return here; LaunchTest checks that MainActivity is the next activity started.
                finish();
                break;
            default:
                break;
        }
    }
}
