/*
 * Robolectric tests of the application object, run against the local shop server that the rule
 * starts for each test. They check what onCreate sets up, then drive the static autoLogin from
 * saved credentials and wait on the main looper for its reply. They also feed checkResponse
 * hand-made and real replies to see its result, its toast and its effect on the shared UserInfo.
 */
package com.drararia.westore;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;

import api.ApiTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgentApplicationTest {
    /**
     * Starts the server and points ApiClient at it before each test, then clears that setting and
     * stops the server after.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * The application Robolectric created for this test; its onCreate has already run.
     */
    private AgentApplication app() {
        return (AgentApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void onCreateSetsUpTheProcess() {
        AgentApplication app = app();
        assertSame(app.getApplicationContext(), AgentApplication.getAppContext());
        assertNotNull(app.getAppSession());
        assertSame(UserInfo.getInstance(), app.getUserInfo());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(CookieHandler.getDefault());
        // The crash handler is the process-wide default, which is why the rule resets it after
        // each test.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void autoLoginWithSavedCredentialsLogsIn() throws Exception {
        ApiClient.putPref(app(), "logined_username", "test");
        ApiClient.putPref(app(), "logined_user_password", "123456");
        final UserInfo user = AgentApplication.getUserInfoFrom(app());
        // Forces a logged-out start so that only autoLogin can set the flag.
        user.setLoggedIn(false);

        AgentApplication.autoLogin();
        // The login reply is handled on the main looper, so awaitUi keeps idling it until the flag
        // flips or 15 seconds pass.
        ShopServerRule.awaitUi(() -> user.isLoggedIn());

        assertFalse(user.getMemberId().isEmpty());
        assertFalse(ApiClient.getBooleanPref(app(), "is_logout", true));
        // The session cookie of the login now serves a member-only call.
        JSONObject reply = new JSONObject(ApiClient.send(new api.ApiRequest("mobileapi.member.autoupdate_goods")));
        assertEquals("succ", reply.getString("rsp"));
    }

    @Test
    public void autoLoginWithAWrongPasswordStaysLoggedOut() throws Exception {
        ApiClient.putPref(app(), "logined_username", "test");
        ApiClient.putPref(app(), "logined_user_password", "wrong");
        final UserInfo user = AgentApplication.getUserInfoFrom(app());
        user.setLoggedIn(false);
        final boolean[] replied = {false};
        // The array lets the lambda set a flag that the wait condition reads. The |= keeps it true
        // once any event of that type is seen.
        eventbus.EventDispatcher.ActionEventListener listener = event -> replied[0] |= event.type == 3;
        eventbus.EventDispatcher.register(listener);
        // The finally removes the listener even when the wait times out, so it does not stay
        // registered into later tests.
        try {
            AgentApplication.autoLogin();
            ShopServerRule.awaitUi(() -> replied[0]);
        } finally {
            eventbus.EventDispatcher.unregister(listener);
        }
        // Lets anything the reply posted run before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(user.isLoggedIn());
    }

    @Test
    public void checkResponseShowsTheMessageOfAFailure() throws Exception {
        // A failure whose data is a string: that string becomes the toast.
        JSONObject reply = new JSONObject("{\"rsp\":\"fail\",\"res\":\"stock_error\",\"data\":\"库存不足\"}");
        assertFalse(ApiClient.checkResponse(app(), reply));
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());

        // When data is an object, its msg field is shown instead. A plain succ reply returns true.
        reply = new JSONObject("{\"rsp\":\"fail\",\"res\":\"x\",\"data\":{\"msg\":\"参数错误\"}}");
        assertFalse(ApiClient.checkResponse(app(), reply));
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertTrue(ApiClient.checkResponse(app(), new JSONObject("{\"rsp\":\"succ\"}")));
    }

    @Test
    public void needLoginClearsTheLocalLoginWithoutAToast() throws Exception {
        UserInfo user = AgentApplication.getUserInfoFrom(app());
        user.setLoggedIn(true);
        user.setData(new JSONObject("{\"member_id\":\"1\"}"));
        JSONObject reply = new JSONObject(ApiClient.send(new api.ApiRequest("mobileapi.member.autoupdate_goods")));

        assertFalse(ApiClient.checkResponse(app(), reply));
        assertFalse(user.isLoggedIn());
        assertEquals("", user.getMemberId());
        assertNull(ShadowToast.getLatestToast());
    }
}
