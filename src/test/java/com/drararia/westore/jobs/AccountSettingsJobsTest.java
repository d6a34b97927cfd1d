/*
 * Drives the app's account screens under Robolectric against the rule's shop server. A test logs
 * in when it needs to, opens a route with JobTestSupport.openRoute, then types into fields or
 * clicks buttons. It then waits with ShopServerRule.awaitUi for a toast or for the activity to
 * finish. Where it can, it checks the outcome three ways: on the screen, in the cached UserInfo,
 * and on the server through a fresh member request. Screens reached by a click are followed
 * through the started intent, whose EXTRA_FRAGMENT code must match before the next AgentActivity
 * is started.
 */
package com.drararia.westore.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseFragment2;
import com.drararia.westore.JobTestSupport;
import com.drararia.westore.ShopServerRule;
import com.drararia.westore.UserInfo;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.ichengsi.kutexiong.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import api.ApiRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account jobs: settings (534, 535, 531, 400, 389), balance and recharge (323, 322/344), help
 * (325, 326, 328), image preview (372), fee detail (147), web page (536/546).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own ShopServerRule; its
     * server field also hands out the verification codes read in the phone test.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * Prefix of the app's extra keys: a name such as EXTRA_VALUE or EXTRA_DATA is appended to it
     * to form the full key.
     */
    private static final String EXTRA = "com.drararia.westore.";

    /**
     * Replaces the text of the EditText with that id; the cast throws ClassCastException if the id
     * names another kind of view.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Works for any TextView, EditText included, since EditText extends TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the first fragment held by the support fragment manager as the route's page; an empty
     * list throws IndexOutOfBoundsException.
     */
    private static BaseFragment2 page(AgentActivity a) {
        return (BaseFragment2) a.getSupportFragmentManager().getFragments().get(0);
    }

    /** The text of the title bar of the route's page. */
    private static String title(AgentActivity a) {
        // The title bar's first child must be a ViewGroup whose second child is the title
        // TextView.
        return ((TextView) ((ViewGroup) page(a).titleBar.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /**
     * Robolectric records every toast shown; this returns only the latest one, so the waits below
     * keep comparing against it until the expected message appears.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The member as the server now holds it. */
    private static JSONObject member() throws Exception {
        // Goes through JobTestSupport.call and returns the reply's data object, so checks see what
        // the server stored rather than the app's UserInfo.
        return JobTestSupport.call(new ApiRequest("mobileapi.member.index")).getJSONObject("data");
    }

    /**
     * Consumes the next started intent and asserts its EXTRA_FRAGMENT code, which reads 0 when the
     * extra is absent, then starts a new AgentActivity from that intent; a null intent throws
     * NullPointerException.
     */
    private static AgentActivity follow(Activity from, int code) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(code, next.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        return JobTestSupport.start(AgentActivity.class, next).get();
    }

    /**
     * Takes alternating keys and values, e.g. ("title", "x", "ids", "2") gives two string extras;
     * an odd count throws ArrayIndexOutOfBoundsException when it reaches the last key.
     */
    private static Intent extras(String... pairs) {
        Intent intent = new Intent();
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    // ---- (26) settings

    @Test
    public void safeSettingOpensPasswordWhenAPhoneIsBoundElseThePhoneScreen() throws Exception {
        // The logged-in member has a bound mobile, shown on the settings screen, so the safe row
        // starts route 535.
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(534, null);
        assertEquals("13800138000", text(a, R.id.fragment_setting_num));

        a.findViewById(R.id.fragment_setting_safe).performClick();
        assertEquals(535, shadowOf(a).getNextStartedActivity().getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));

        // With the cached mobile set to an empty string, the same click picks route 531 instead.
        AgentApplication.getUserInfoFrom(a).setMobile("");
        a.findViewById(R.id.fragment_setting_safe).performClick();
        assertEquals(531, shadowOf(a).getNextStartedActivity().getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(535, null);
        type(a, R.id.setting_old_password, "bad");
        type(a, R.id.setting_new_password, "abcdef");
        type(a, R.id.setting_new_password_again, "abcdef");
        a.findViewById(R.id.btn_setting_save).performClick();
        // A wrong old password gets a server error toast, and the screen stays open.
        ShopServerRule.awaitUi(() -> "原密码错误".equals(toast()));
        assertFalse(a.isFinishing());

        type(a, R.id.setting_old_password, "123456");
        a.findViewById(R.id.btn_setting_save).performClick();
        // With the right old password the save closes the screen; a direct login with the new
        // password then shows that the server changed it.
        ShopServerRule.awaitUi(a::isFinishing);
        String reply = com.drararia.westore.ApiClient.send(new ApiRequest("mobileapi.passport.login")
                .addParam("uname", "test").addParam("password", "abcdef"));
        assertEquals("succ", new JSONObject(reply).getString("rsp"));
    }

    @Test
    public void phoneChangeSendsACodeAndBindsTheNumber() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(531, null);
        assertEquals("13800138000", text(a, R.id.phone_text));
        type(a, R.id.phone_text, "13700137000");
        a.findViewById(R.id.account_reset_get_verify_code_button).performClick();
        ShopServerRule.awaitUi(() -> "短信已发送".equals(toast()));
        assertFalse(a.findViewById(R.id.account_reset_get_verify_code_button).isEnabled());

        // Chooses a code sure to differ from the one the server sent: 111111 if the sent code is
        // 000000, otherwise 000000.
        type(a, R.id.vcode_text, "000000".equals(shop.server.getVcode("13700137000")) ? "111111" : "000000");
        a.findViewById(R.id.account_button).performClick();
        ShopServerRule.awaitUi(() -> "验证码错误".equals(toast()));
        assertFalse(a.isFinishing());

        // The real code binds the number: the screen finishes with RESULT_OK, and both UserInfo
        // and the server member carry the new mobile.
        type(a, R.id.vcode_text, shop.server.getVcode("13700137000"));
        a.findViewById(R.id.account_button).performClick();
        ShopServerRule.awaitUi(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("13700137000", UserInfo.getInstance().getMobile());
        assertEquals("13700137000", member().getString("mobile"));
    }

    @Test
    public void idCardIsSavedAndAWrongOneRefused() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(400, null);
        assertEquals("110101199001011234", text(a, R.id.account_cardid_edit));

        // A five-character id makes the save fail with a toast and leaves the screen open.
        type(a, R.id.account_cardid_edit, "12345");
        page(a).titleBar.getRightButton().performClick();
        ShopServerRule.awaitUi(() -> "保存失败".equals(toast()));
        assertFalse(a.isFinishing());

        // The surrounding spaces are dropped before saving; the trimmed value comes back in the
        // result intent's EXTRA_VALUE, in UserInfo and on the server.
        type(a, R.id.account_cardid_edit, " 11010519491231002X ");
        page(a).titleBar.getRightButton().performClick();
        ShopServerRule.awaitUi(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("11010519491231002X", shadowOf(a).getResultIntent().getStringExtra(EXTRA + "EXTRA_VALUE"));
        assertEquals("11010519491231002X", UserInfo.getInstance().getCardId());
        assertEquals("11010519491231002X", member().getString("cardid"));
    }

    @Test
    public void signatureIsSavedUpToThirtyCharacters() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(389, null);
        assertEquals("爱生活，爱购物", text(a, R.id.account_signature_edit));
        // The counter shows the room left under a thirty-character limit: the seven-character
        // default signature leaves 23.
        assertEquals("还能输入23个字", text(a, R.id.tv_enter_status));

        // Thirty-one characters make the counter report one over. The right button then refuses to
        // save, and its toast is read at once with no wait, so the check happens before any server
        // call.
        type(a, R.id.account_signature_edit, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
        assertEquals("超出1个字", text(a, R.id.tv_enter_status));
        page(a).titleBar.getRightButton().performClick();
        assertEquals("个性签名内容超出最大长度!", toast());

        type(a, R.id.account_signature_edit, "今天也要开心");
        page(a).titleBar.getRightButton().performClick();
        ShopServerRule.awaitUi(a::isFinishing);
        assertEquals("今天也要开心", shadowOf(a).getResultIntent().getStringExtra(EXTRA + "EXTRA_VALUE"));
        assertEquals("今天也要开心", member().getString("desc"));
    }

    // ---- (27) balance and recharge

    @Test
    public void balanceShowsTheAdvanceAndOpensTheRecharge() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(323, null);
        // The balance is formatted from the server reply, which arrives asynchronously, hence the
        // wait.
        ShopServerRule.awaitUi(() -> "100.00".equals(text(a, R.id.account_balance_money)));

        a.findViewById(R.id.account_balance_charge).performClick();
        AgentActivity recharge = follow(a, 322);
        type(recharge, R.id.recharge_amount, "50");
        recharge.findViewById(R.id.btn_recharge).performClick();
        // The payment never completes: the screen says so, stays, and the balance is unchanged.
        ShopServerRule.awaitUi(() -> "支付未完成，余额未变".equals(toast()));
        assertFalse(recharge.isFinishing());
        // The member's advance on the server still reads 100.00 after the failed payment.
        assertEquals("100.00", member().getString("advance"));

        // The online-charge row opens route 344 rather than 322.
        a.findViewById(R.id.account_balance_online_charge).performClick();
        follow(a, 344);
    }

    // ---- (28) help

    @Test
    public void helpCentreOpensANodeThenAnArticle() throws Exception {
        AgentActivity a = JobTestSupport.openRoute(325, null);
        ListView list = a.findViewById(R.id.fragment_helpcentre_listview);
        // The adapter is set only once the server reply arrives, so the three nodes are counted
        // after waiting for it.
        ShopServerRule.awaitUi(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());

        // A node row opens route 325 again, titled with the node's name and listing that node's
        // articles; an article row then opens 328.
        shadowOf(list).performItemClick(0);
        AgentActivity node = follow(a, 325);
        assertEquals("新手指南", title(node));
        ListView articles = node.findViewById(R.id.fragment_helpcentre_listview);
        ShopServerRule.awaitUi(() -> articles.getAdapter() != null);
        assertEquals(2, articles.getAdapter().getCount());

        shadowOf(articles).performItemClick(1);
        AgentActivity article = follow(node, 328);
        assertEquals("如何下单", title(article));
        WebView web = article.findViewById(R.id.webview);
        // The article body is loaded as HTML data with a base URL rather than by URL, so the check
        // reads Robolectric's last loadDataWithBaseURL record.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("结算并提交订单"));
    }

    @Test
    public void helpSectionsListTheArticlesOfANode() throws Exception {
        // This route takes its node id and title under the unprefixed keys "ids" and "title".
        AgentActivity a = JobTestSupport.openRoute(326, extras("title", "支付与配送", "ids", "2"));
        assertEquals("支付与配送", title(a));
        LinearLayout sections = a.findViewById(R.id.fragment_help_using_content_layout);
        // The section views are added after the server reply. Child 0 is the sub-node heading, and
        // child 1 is its single article, whose click opens 328.
        ShopServerRule.awaitUi(() -> sections.getChildCount() > 0);
        // Node 2 holds the sub-node 海外购须知 (one article) and the articles 支付方式 and 配送说明.
        assertEquals("海外购须知", ((TextView) sections.getChildAt(0)).getText().toString());

        sections.getChildAt(1).performClick();
        AgentActivity article = follow(a, 328);
        assertEquals("身份证实名说明", title(article));
        WebView web = article.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("清关"));
    }

    // ---- (29) image preview, fee detail, web page

    @Test
    public void imagePreviewShowsTheFile() throws Exception {
        // Writes a real 40x30 PNG into the cache directory, so the preview has a file to decode
        // from its "path" extra.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        AgentActivity a = JobTestSupport.openRoute(372, extras("path", file.getPath()));
        ImageView image = a.findViewById(R.id.goods_detail_images);
        // The cast to BitmapDrawable and the non-null bitmap show that the file was decoded into
        // the view.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void feeDetailShowsTheFeesOfTheJson() throws Exception {
        // The fee JSON is passed as a string extra. A _fee_count of 0 shows the first layout and
        // hides the second.
        AgentActivity a = JobTestSupport.openRoute(147, extras(EXTRA + "EXTRA_DATA",
                "{\"_fee_count\":0,\"_today_freed_fee\":12.5,\"_this_fee_count\":3,\"_today_free_fee\":20}"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_fee_count1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_fee_count2).getVisibility());
        // Amounts show with the fullwidth yen sign U+FFE5 and two decimals, so 12.5 becomes ￥12.50
        // and the integer 3 becomes ￥3.00.
        assertEquals("\uffe512.50", text(a, R.id.tv_today_freed_fee));
        assertEquals("\uffe53.00", text(a, R.id.tv_this_fee_count));
        assertEquals("\uffe520.00", text(a, R.id.tv_today_free_fee));
    }

    @Test
    public void feeDetailPicksItsLayoutByTheFeeCount() throws Exception {
        // A non-zero _fee_count (8) shows the second layout with that count and the pre-order
        // count.
        AgentActivity owed = JobTestSupport.openRoute(147, extras(EXTRA + "EXTRA_DATA",
                "{\"_fee_count\":8,\"_this_fee_count\":5,\"_pre_order_fee_count\":3}"));
        assertEquals(View.VISIBLE, owed.findViewById(R.id.ll_fee_count2).getVisibility());
        assertEquals("\uffe58.00", text(owed, R.id.tv_fee_count2));
        assertEquals("\uffe53.00", text(owed, R.id.tv_pre_order_fee_count));

        // An empty JSON object hides the data block and shows the empty-result view instead.
        AgentActivity none = JobTestSupport.openRoute(147, extras(EXTRA + "EXTRA_DATA", "{}"));
        assertEquals(View.GONE, none.findViewById(R.id.ll_data).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_empty_result).getVisibility());
    }

    @Test
    public void webPageLoadsTheUrlAndItsBuyButtonOpensTheGoods() throws Exception {
        // Route 546 takes the page URL and title as prefixed extras and loads the URL straight
        // into the web view.
        AgentActivity a = JobTestSupport.openRoute(546, extras(EXTRA + "EXTRA_HTML", "http://jp.example/item/101",
                EXTRA + "EXTRA_TITLE", "日本花王纸尿裤"));
        assertEquals("日本花王纸尿裤", text(a, R.id.fragment_goods_list_title));
        WebView web = a.findViewById(R.id.amazon_webview);
        assertEquals("http://jp.example/item/101", shadowOf(web).getLastLoadedUrl());

        // The buy button starts the detail only after an asynchronous step, so the test waits
        // until some activity is started. The detail receives 101, the number ending the loaded
        // URL, as EXTRA_CLASS_ID.
        a.findViewById(R.id.rightnow_buy).performClick();
        ShopServerRule.awaitUi(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(NewGoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra(EXTRA + "EXTRA_CLASS_ID"));
    }

    @Test
    public void webPageOfAnUnknownGoodsSaysSo() throws Exception {
        // A URL whose goods the server does not know gives a toast and starts no activity.
        AgentActivity a = JobTestSupport.openRoute(536, extras(EXTRA + "EXTRA_HTML", "http://shop.example/item/999",
                EXTRA + "EXTRA_TITLE", "商品"));
        a.findViewById(R.id.rightnow_buy).performClick();
        ShopServerRule.awaitUi(() -> "暂未收录该商品，换个商品试试吧".equals(toast()));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
