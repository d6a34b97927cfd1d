// Stand-in for the WeChat SDK's API object. It never pays: a pay request is not sent, so the
// WXPayResult preference that a finished WeChat payment would set stays false.
package com.tencent.mm.opensdk.openapi;

import android.util.Log;

import org.json.JSONObject;

public class IWXAPI {

    public boolean sendReq(JSONObject payRequest) {
        Log.i("IWXAPI", "stand-in: order not paid");
        return false;
    }
}
