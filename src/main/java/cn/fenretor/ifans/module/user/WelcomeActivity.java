/*
 * Acts as the launch screen. On the first run it opens GuideActivity, closes itself and clears the
 * first-run flag. On later runs it shows its layout, waits two seconds on a background thread,
 * then opens MainActivity and closes. In both cases it asks the network location provider for a
 * fix. The first fix's latitude and longitude are stored in static fields on MyApplication, and
 * the listener then unregisters itself.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.PrefUtils;

import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends Activity {

    private static final String TAG = "WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 判断如果是第一次启动
        if (PrefUtils.getIsFirstOpened()) {
            // 进入引导页
            startActivity(new Intent(this, GuideActivity.class));
            finish();
            // Clearing the flag after starting the guide makes every later launch take the delayed
            // path below.
            PrefUtils.setIsFirstOpened(false);
        } else {
            // 延迟2秒后进入主页面
            setContentView(R.layout.activity_welcome);
            // Sleeping off the main thread lets the layout draw during the wait. If the thread is
            // interrupted, MainActivity is never started and this screen stays open.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.SECONDS.sleep(2);
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        finish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // This runs on both branches, including after finish() in the first-run branch.
        getLocationInfo();
    }

    private void getLocationInfo() {
        DD.d(TAG, "getLocationInfo()");

        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of 0 ask for updates as often as the provider sends them.
        // Only the first one is used.
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                DD.d(TAG, "onLocationChanged(), location: " + location.getLatitude() + " " + location.getLongitude());
                MyApplication.latitude = location.getLatitude();
                MyApplication.longitude = location.getLongitude();
                // 获取一次就停止, 以后都不再获取位置信息
                lm.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                DD.d(TAG, "onStatusChanged(), provider: " + provider + ", status: " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                DD.d(TAG, "onProviderEnabled(), provider: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                DD.d(TAG, "onProviderDisabled(), provider: " + provider);
            }
        });

    }
}
