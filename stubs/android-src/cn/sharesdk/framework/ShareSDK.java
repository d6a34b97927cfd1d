// Stand-in for the ShareSDK share service's entry point (the vendor's SDK can't be had here).
// It hands out the four platforms the app shares to; their shares report completion at once.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    public static void initSDK(Context context, String appKey) {
        Log.i("ShareSDK", "stand-in: init");
    }

    public static void stopSDK(Context context) {
        Log.i("ShareSDK", "stand-in: stop");
    }

    /** The platform of that name, or null for a name the app does not share to. */
    public static Platform getPlatform(Context context, String name) {
        if (Wechat.NAME.equals(name) || WechatMoments.NAME.equals(name) || QQ.NAME.equals(name)
                || SinaWeibo.NAME.equals(name)) {
            return new Platform(name);
        }
        return null;
    }
}
