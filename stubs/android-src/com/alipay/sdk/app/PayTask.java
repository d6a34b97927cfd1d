// Stand-in for the Alipay client's pay entry point (the real SDK and the Alipay app can't be had here).
// It never pays: every call answers with the "not paid" result status 6001.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
    /** The result string every pay call returns. */
    static String result = "resultStatus={6001};memo={支付未完成};result={}";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        Log.i("PayTask", "stand-in: order not paid");
        return result;
    }
}
