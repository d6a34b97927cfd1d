package com.drararia.westore;

import android.app.Activity;
import android.content.Intent;

import com.drararia.westore.activity.AgentActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import api.ApiRequest;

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
}
