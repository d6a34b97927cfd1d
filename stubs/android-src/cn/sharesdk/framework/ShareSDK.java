// Stand-in for the ShareSDK share service's entry point (the vendor's SDK can't be had here).
// It hands out the four platforms the app shares to; their shares report completion at once.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {

    public static void initSDK(Context context, String appKey) {
        Log.i("ShareSDK", "stand-in: init");
    }

    public static void stopSDK(Context context) {
        Log.i("ShareSDK", "stand-in: stop");
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(name);
    }
}
