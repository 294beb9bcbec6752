/*
 * Stand-in for the Alipay SDK's PayTask (the old billing jar, which no package registry serves;
 * no Alipay app is present here). checkAccountIfExist() answers true. pay() answers unpaid (the
 * user cancelled) unless a test's own call to setPaid(true) chose a paid answer, which echoes the
 * order string in result={...} as the real SDK does.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean paid = false;

    /** For tests only: whether pay() answers paid (9000) instead of cancelled (6001). */
    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    public PayTask(Activity activity) {
    }

    public boolean checkAccountIfExist() {
        return true;
    }

    public String pay(String payInfo) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + payInfo + "}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
