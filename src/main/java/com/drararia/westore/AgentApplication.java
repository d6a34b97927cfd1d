/*
 * Sets up process-wide state when the app starts and offers static access to it. onCreate records
 * the screen size in dp, keeps the application context in a static field, starts ShareSDK, decodes
 * two avatar bitmaps, installs CrashHandler, a JVM-wide cookie manager, the session and resource
 * singletons, the image cache and the stats tracker. autoLogin picks either a third-party trust
 * login or a stored username and password login. Both send their response to handleLoginResult,
 * which on success marks the user logged in and then requests the goods autoupdate. The activities
 * list is shared with DoActivity, which adds and removes entries and closes them all in finishAll.
 */
package com.drararia.westore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import event.ActionEvent;
import eventbus.EventDispatcher;
import login.LoginHelper;
import session.AppSession;
import stats.Stats;
import util.ResourceHelper;
import app.model.StringUtils;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;

import org.json.JSONObject;

public class AgentApplication extends Application {

    /**
     * Written only through setChannel; getChannel hands back an empty string instead whenever
     * StringUtils.isNotEmpty rejects the stored value, so callers never see null from it.
     */
    private static String appChannel;

    /**
     * Both dimensions are in dp rather than pixels, converted once in onCreate by
     * StringUtils.px2dp, and stay zero until onCreate has run.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Null until onCreate runs, so every static helper here that calls getAppContext, autoLogin
     * included, depends on onCreate having run first.
     */
    private static Context appContext;

    /**
     * DoActivity.onCreate adds each activity except MainTabFragmentActivity, and
     * DoActivity.onDestroy removes it. DoActivity.finishAll walks the list to close every open
     * screen.
     */
    private ArrayList<Activity> activities = new ArrayList<Activity>();

    private UserInfo userInfo;
    private ResourceHelper resourceHelper;
    private AppSession appSession;

    private Typeface typeface;

    public JSONObject data;
    /**
     * Both bitmaps are decoded once at startup and kept for the life of the process, so screens
     * can share them without decoding again.
     */
    public Bitmap accountAvatar;
    public Bitmap westoreAvatar;

    public boolean isFlag = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // The pixel sizes come from the current display metrics, so an orientation change after
        // startup does not update these fields.
        screenWidth = StringUtils.px2dp(this, (float) getResources().getDisplayMetrics().widthPixels);
        screenHeight = StringUtils.px2dp(this, (float) getResources().getDisplayMetrics().heightPixels);

        // Stored before any later step so that static helpers called from here on can reach a
        // Context.
        appContext = getApplicationContext();

        ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");

        final Resources res = getResources();
        accountAvatar = BitmapFactory.decodeResource(res, R.drawable.account_avatar);
        westoreAvatar = BitmapFactory.decodeResource(res, R.drawable.westore_avatar_hole);

        CrashHandler.getInstance().init(getApplicationContext());

        // A CookieManager built with two nulls uses the default in-memory store and policy.
        // Installed as the default CookieHandler, it lets java.net HTTP connections share cookies
        // for the life of the process, but nothing is kept across restarts.
        CookieHandler.setDefault(new CookieManager(null, null));
        userInfo = UserInfo.getInstance();
        resourceHelper = ApiClient.createResourceHelper(this, res);
        appSession = AppSession.getInstance(this);

        // The disk cache folder is created here before the loader is configured. The mkdirs result
        // is not checked.
        File cacheDir = new File(com.drararia.westore.imageloader.ImageCacheConfig.cacheDir);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        initImageLoader(getApplicationContext());

        Stats.Tracker.init(this);
    }

    /**
     * Loader threads run at priority 3 (NORM_PRIORITY 5 minus 2). Only one decoded size per image
     * is kept in memory. Disk cache names are MD5 hashes, capped at 50 * 1024 * 1024 = 52,428,800
     * bytes. The weak memory cache lets the GC reclaim bitmaps, and LIFO order loads the most
     * recently requested image first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * The third_user_login flag takes precedence. Otherwise a login is sent only when both the
     * stored username and the stored password are non-empty, and if neither case holds, nothing is
     * sent.
     */
    public static void autoLogin() {
        if (ApiClient.getBooleanPref(getAppContext(), "third_user_login", false)) {
            ApiClient.execute(new ApiTask(), new TrustLoginCallback());
        } else if (!TextUtils.isEmpty(ApiClient.getPrefString(getAppContext(), "logined_username", "")) && !TextUtils.isEmpty(ApiClient.getPrefString(getAppContext(), "logined_user_password", ""))) {
            ApiClient.execute(new ApiTask(), new LoginHelper.LoginRequest(null, ApiClient.getPrefString(getAppContext(), "logined_username", ""), ApiClient.getPrefString(getAppContext(), "logined_user_password", ""), null, new ApiRequest.ResponseListener() {
                @Override
                public void onResponse(String result) {
                    handleLoginResult(result);
                }
            }));
        }
    }

    /**
     * Reads every third-party profile field from preferences once, at construction, so later
     * changes to those preferences do not affect a callback already created.
     */
    private static class TrustLoginCallback implements ApiCallback {
        private String providerCode;
        private String openid;
        private String nickname;
        private String realname;
        private String headImgUrl;
        private String sex;
        private String country;

        public TrustLoginCallback() {
            providerCode = ApiClient.getPrefString(getAppContext(), "third_user_login_provider_code", "");
            openid = ApiClient.getPrefString(getAppContext(), "third_user_login_openid", "");
            nickname = ApiClient.getPrefString(getAppContext(), "third_user_login_nickname", "");
            realname = ApiClient.getPrefString(getAppContext(), "third_user_login_realname", "");
            headImgUrl = ApiClient.getPrefString(getAppContext(), "third_user_login_headimgurl", "");
            sex = ApiClient.getPrefString(getAppContext(), "third_user_login_sex", "");
            country = ApiClient.getPrefString(getAppContext(), "third_user_login_country", "");
        }

        @Override
        public ApiRequest buildRequest() {
            // provider_code and openid are always sent, even when empty. The five profile fields
            // below are added only when non-empty.
            ApiRequest apiRequest = new ApiRequest("mobileapi.passport.trust_login")
                    .addParam("provider_code", providerCode)
                    .addParam("openid", openid);

            if (!TextUtils.isEmpty(nickname)) {
                apiRequest.addParam("nickname", nickname);
            }
            if (!TextUtils.isEmpty(realname)) {
                apiRequest.addParam("realname", realname);
            }
            if (!TextUtils.isEmpty(headImgUrl)) {
                apiRequest.addParam("headimgurl", headImgUrl);
            }
            if (!TextUtils.isEmpty(sex)) {
                apiRequest.addParam("sex", sex);
            }
            if (!TextUtils.isEmpty(country)) {
                apiRequest.addParam("country", country);
            }

            // source_app is taken from the app_channel_name string resource, not from appChannel.
            apiRequest.addParam("source_app", getAppContext().getString(R.string.app_channel_name));
            apiRequest.addParam("platform", "android");
            return apiRequest;
        }

        /**
         * handleLoginResult catches its own exceptions, so third_user_login is written as true
         * after any response, whether or not the login succeeded.
         */
        @Override
        public void onResponse(String result) {
            try {
                handleLoginResult(result);
                ApiClient.putPref(getAppContext(), "third_user_login", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Event type 3 is dispatched for every response that parses as JSON, before success is
     * checked. Only a response accepted by checkResponse marks the user logged in, stores its
     * "data", clears is_logout and then requests the goods autoupdate. Unparseable JSON, or a
     * missing "data" object, is logged and stops the remaining steps.
     */
    public static void handleLoginResult(String result) {
        try {
            final JSONObject jsonObject = new JSONObject(result);
            final ActionEvent actionEvent = new ActionEvent();
            actionEvent.type = 3;
            EventDispatcher.dispatch(actionEvent);
            if (ApiClient.checkResponse(getAppContext(), jsonObject, false)) {
                UserInfo userInfo = getUserInfoFrom(getAppContext());
                userInfo.setLoggedIn(true);
                userInfo.setData(jsonObject.getJSONObject("data"));
                ApiClient.putPref(getAppContext(), "is_logout", false);
                ApiClient.execute(new ApiTask(), new AutoUpdateRequest());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops ShareSDK and releases the user info before the framework's own teardown.
     */
    @Override
    public void onTerminate() {
        ShareSDK.stopSDK(this);
        userInfo.release();
        super.onTerminate();
    }

    /**
     * Goes through getInstance, so it works from any Context belonging to this process.
     */
    public static ResourceHelper getResourceHelper(Context context) {
        return AgentApplication.getInstance(context).resourceHelper;
    }

    public AppSession getAppSession() {
        return appSession;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public ArrayList<Activity> getActivities() {
        return activities;
    }

    /**
     * The cast succeeds only when the process's Application object is an AgentApplication.
     * Otherwise it throws ClassCastException.
     */
    public static AgentApplication getInstance(Context context) {
        return (AgentApplication) context.getApplicationContext();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public static UserInfo getUserInfoFrom(Context context) {
        return getInstance(context).getUserInfo();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setChannel(String channel) {
        appChannel = channel;
    }

    public static String getChannel() {
        if (StringUtils.isNotEmpty(appChannel)) {
            return appChannel;
        }
        return "";
    }

    /**
     * Sends the goods autoupdate after a successful login. Any response, whatever its content,
     * dispatches event type 2, and the result text is never read.
     */
    private static class AutoUpdateRequest implements ApiCallback {

        @Override
        public void onResponse(String result) {
            ActionEvent actionEvent = new ActionEvent();
            actionEvent.type = 2;
            EventDispatcher.dispatch(actionEvent);
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.member.autoupdate_goods");
        }
    }

}
