package com.drararia.westore;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drararia.westore.activity.AgentActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import api.ApiRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: logging the seed member in through the app's own login, and opening a
 * route of AgentActivity the way the app's screens do.
 */
public class JobTestSupport {

    /** Logs the seed member in with the app's login request and its reply handling. */
    public static void login() throws Exception {
        String reply = ApiClient.send(new ApiRequest("mobileapi.passport.login")
                .addParam("uname", "test").addParam("password", "123456"));
        AgentApplication.handleLoginResult(reply);
        if (!AgentApplication.getUserInfoFrom(RuntimeEnvironment.getApplication()).isLoggedIn()) {
            throw new AssertionError("login failed: " + reply);
        }
    }

    /** Sends a server call with the app's client (and its session cookie) and parses the reply. */
    public static JSONObject call(ApiRequest request) throws Exception {
        return new JSONObject(ApiClient.send(request));
    }

    /** AgentActivity.newIntent(code) with the given extras, started, resumed and visible. */
    public static AgentActivity openRoute(int code, Intent extras) {
        Intent intent = AgentActivity.newIntent(RuntimeEnvironment.getApplication(), code);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(AgentActivity.class, intent).setup().get();
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** A real tap: DOWN then UP at the view's centre, through the activity, to whatever lies there. */
    public static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
