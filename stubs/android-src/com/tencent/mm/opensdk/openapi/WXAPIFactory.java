// Stand-in for the WeChat SDK's entry point (the real SDK and the WeChat app can't be had here).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI();
    }
}
