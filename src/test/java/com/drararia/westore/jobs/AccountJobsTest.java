/*
 * Robolectric tests of the account screens, each opened as an AgentActivity route by its numeric
 * code against the local shop server. A test usually logs in and seeds data through direct server
 * calls. It then opens the route, waits on the main looper for the adapter to fill, lets frames
 * run so rows exist, and acts through taps, clicks or dialog buttons. Finally it checks the
 * screen, the toast and a fresh server call. The helpers share Robolectric's static toast and
 * dialog records and the app's single UserInfo.
 */
package com.drararia.westore.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment2;
import com.drararia.westore.JobTestSupport;
import com.drararia.westore.ShopServerRule;
import com.drararia.westore.UserInfo;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.GroupBuyFragment;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.ichengsi.kutexiong.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import api.ApiRequest;
import app.fragment.GroupPurchaseFragment2;
import model.GoodsItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account jobs: login (262), favourite goods (276), footprints (533), sign-in (530, 537), the
 * group-buy host (532), my coupons (404) with a coupon code, the points shop (545).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Takes the first fragment of the activity as the route's page, so it relies on that page
     * being at index 0.
     */
    private static BaseFragment2 page(AgentActivity a) {
        return (BaseFragment2) a.getSupportFragmentManager().getFragments().get(0);
    }

    /** The text of the title bar of the route's page. */
    private static String title(AgentActivity a) {
        // The title is read as the second child of the title bar's first child.
        return ((TextView) ((ViewGroup) page(a).titleBar.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Lets pending frames run, so lists lay out the rows their adapters hold. */
    private static void frames() {
        // Advances the main looper by 100 ms of virtual time. getChildAt returns null for rows
        // until layout has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static AbsListView list(Activity a, int id) {
        // The id names the pull-to-refresh wrapper; the adapter and rows live in the list inside
        // it.
        return ((PullToRefreshBase<?>) a.findViewById(id)).getRefreshableView();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Params are name and value pairs: call("m", "gid", "101") adds gid=101. An odd count fails at
     * params[i + 1].
     */
    private static JSONObject call(String method, String... params) throws Exception {
        ApiRequest request = new ApiRequest(method);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        return JobTestSupport.call(request);
    }

    /** Logs a member in with the app's login request, as JobTestSupport.login() does for the seed member "test". */
    private static void loginAs(String uname, String password) throws Exception {
        AgentApplication.handleLoginResult(ApiClient.send(new ApiRequest("mobileapi.passport.login")
                .addParam("uname", uname).addParam("password", password)));
        // Checks the shared UserInfo, the same one getUserInfoFrom returns.
        assertTrue(UserInfo.getInstance().isLoggedIn());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- (22) login

    @Test
    public void loginWithTheRightPasswordLogsInAndKeepsTheCredentials() throws Exception {
        AgentActivity a = JobTestSupport.openRoute(262, null);
        type(a, R.id.login_username, "test");
        type(a, R.id.login_password, "123456");
        a.findViewById(R.id.btn_login).performClick();
        // The login screen finishes only after a successful reply, so finishing marks success.
        ShopServerRule.awaitUi(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        UserInfo user = AgentApplication.getUserInfoFrom(a);
        assertTrue(user.isLoggedIn());
        assertEquals("1", user.getMemberId());
        // What autoLogin reads on the next start.
        assertEquals("test", ApiClient.getPrefString(a, "logined_username", ""));
        assertEquals("123456", ApiClient.getPrefString(a, "logined_user_password", ""));
        // A password login marks the login as not third-party.
        assertFalse(ApiClient.getBooleanPref(a, "third_user_login", true));
    }

    @Test
    public void loginWithAWrongPasswordStaysAndSaysWhy() throws Exception {
        AgentActivity a = JobTestSupport.openRoute(262, null);
        type(a, R.id.login_username, "test");
        type(a, R.id.login_password, "wrong");
        a.findViewById(R.id.btn_login).performClick();
        ShopServerRule.awaitUi(() -> toast() != null);

        assertEquals("用户名或密码错误", toast());
        assertFalse(a.isFinishing());
        assertFalse(AgentApplication.getUserInfoFrom(a).isLoggedIn());
        // The password is saved only on success, so it is still empty here.
        assertEquals("", ApiClient.getPrefString(a, "logined_user_password", ""));
    }

    // ---- (24) favourites, footprints, sign-in, group-buy host

    @Test
    public void favouriteGoodsListsTheFavouritesAndTheHeartRemovesOne() throws Exception {
        JobTestSupport.login();
        // The favourites are seeded through the server before the screen opens, so its first load
        // already holds two.
        call("mobileapi.member.add_fav", "gid", "101");
        call("mobileapi.member.add_fav", "gid", "102");
        AgentActivity a = JobTestSupport.openRoute(276, null);
        AbsListView grid = list(a, R.id.main_goods_list_listview);
        ShopServerRule.awaitUi(() -> grid.getAdapter().getCount() == 2);
        frames();

        View row = grid.getChildAt(0);
        assertFalse(((TextView) row.findViewById(R.id.tv_goods_title)).getText().toString().isEmpty());
        // A touch on the row reaches the row's own listener; keys and accessibility click the grid's item.
        JobTestSupport.touch(a, row);
        grid.performItemClick(row, 0, 0);
        // The touch and performItemClick each start one detail screen, so two Intents are queued
        // and each pass takes one.
        for (int i = 0; i < 2; i++) {
            Intent detail = shadowOf(a).getNextStartedActivity();
            assertEquals(NewGoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(((GoodsItem) grid.getAdapter().getItem(0)).getGoodsId(),
                    detail.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
        }
        row.findViewById(R.id.goods_detail_like).performClick();
        ShopServerRule.awaitUi(() -> "已取消收藏".equals(toast()));
        JSONObject left = call("mobileapi.member.favorite", "page_no", "1").getJSONObject("data");
        // Removing one of the two seeded favourites leaves the server with one.
        assertEquals(1, left.getInt("total_results"));
    }

    @Test
    public void favouriteGoodsSortByPriceAndNarrowToAFilterCategory() throws Exception {
        JobTestSupport.login();
        // Added in an order unlike the expected price order, so a passing check shows the list was
        // re-sorted.
        for (String id : new String[] {"104", "101", "107"}) {
            call("mobileapi.member.add_fav", "gid", id);
        }
        AgentActivity a = JobTestSupport.openRoute(276, null);
        AbsListView grid = list(a, R.id.main_goods_list_listview);
        ShopServerRule.awaitUi(() -> grid.getAdapter().getCount() == 3);
        frames();
        JobTestSupport.touch(a, a.findViewById(R.id.main_goods_list_topbar_sort_price));
        ShopServerRule.awaitUi(() -> grid.getAdapter().getCount() == 3);
        // With these seed goods, the server's price order gives 107, 101, 104.
        assertEquals("107 101 104", goodsIds(grid));

        ViewGroup menu = a.findViewById(R.id.dropDownMenu);
        // The drop-down tabs fill from a server reply, so the test waits for the first tab before
        // touching it.
        ShopServerRule.awaitUi(() -> ((ViewGroup) menu.getChildAt(0)).getChildCount() > 0);
        frames();
        JobTestSupport.touch(a, ((ViewGroup) menu.getChildAt(0)).getChildAt(0)); // 分类
        frames();
        JobTestSupport.touch(a, shownText(menu, "巧克力"));
        // a list's item click follows the touch once the pressed state is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        ShopServerRule.awaitUi(() -> grid.getAdapter().getCount() == 1);
        assertEquals("107", goodsIds(grid));
        // After the choice, the first tab shows the chosen category's name.
        assertEquals("巧克力", ((TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    /** The shown text view under root that reads text, or null. */
    private static View shownText(View root, String text) {
        // Searches depth first in child order and returns the first shown match. Hidden copies of
        // the same text are skipped.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The instanceof test in the condition keeps leaf views out of the loop, so the cast is
        // never made on them.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shownText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Joins the adapter's goods ids with single spaces, for example "107 101 104".
     */
    private static String goodsIds(AbsListView grid) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.append(i == 0 ? "" : " ").append(((GoodsItem) grid.getAdapter().getItem(i)).getGoodsId());
        }
        return ids.toString();
    }

    @Test
    public void footprintsListRemoveOneAndClearAll() throws Exception {
        JobTestSupport.login();
        // Opening a goods page records a footprint for the logged-in member, so two views seed two
        // entries.
        call("mobileapi.goods.get_goods_page1", "iid", "101");
        call("mobileapi.goods.get_goods_page1", "iid", "102");
        AgentActivity a = JobTestSupport.openRoute(533, null);
        ListView list = a.findViewById(R.id.foot_listview);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 2);
        frames();
        // The latest goods seen comes first.
        assertEquals("102", ((JSONObject) list.getAdapter().getItem(0)).getString("goods_id"));

        // The long-click listener is called directly, and the confirm button of the dialog it
        // shows performs the removal.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        latestDialog().findViewById(R.id.tv_dialog_change).performClick();
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 1);
        assertEquals("101", ((JSONObject) list.getAdapter().getItem(0)).getString("goods_id"));

        // The title bar's right button asks to clear all footprints, and the same confirm button
        // completes it.
        page(a).titleBar.getRightButton().performClick();
        latestDialog().findViewById(R.id.tv_dialog_change).performClick();
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, call("mobileapi.goods.get_footprint_goods").getJSONObject("data").getInt("total_results"));
    }

    @Test
    public void signInSignsTodayCountsTheDaysAndOpensTheRules() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(530, null);
        TextView points = a.findViewById(R.id.bear_bean);
        ShopServerRule.awaitUi(() -> points.getText().length() > 0);
        // Before signing, the marker reads today ("今"); after signing it reads tomorrow ("明").
        assertEquals("今", ((TextView) a.findViewById(R.id.today_or_tomorrow)).getText().toString());
        assertEquals("5", points.getText().toString());

        a.findViewById(R.id.my_sign_img).performClick();
        TextView days = a.findViewById(R.id.tv_sign);
        ShopServerRule.awaitUi(() -> days.getVisibility() == View.VISIBLE);
        assertEquals("1", days.getText().toString());
        assertEquals("明", ((TextView) a.findViewById(R.id.today_or_tomorrow)).getText().toString());
        assertEquals("6", points.getText().toString());
        assertEquals(505, call("mobileapi.member.signin_status").getJSONObject("data").getInt("point"));

        a.findViewById(R.id.sign_rule).performClick();
        Intent rules = shadowOf(a).getNextStartedActivity();
        // The rules link does not open a new screen type; it starts another AgentActivity with
        // route 537 in the fragment extra.
        assertEquals(537, rules.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        AgentActivity article = JobTestSupport.start(AgentActivity.class, rules).get();
        ShopServerRule.awaitUi(() -> "签到规则".equals(title(article)));
    }

    @Test
    public void groupBuyHostShowsTheGroupBuysAndMyGroups() throws Exception {
        // A second seed member whose groups give the "my groups" page one entry.
        loginAs("lily", "654321");
        AgentActivity a = JobTestSupport.openRoute(532, null);
        ViewPager pager = a.findViewById(R.id.container);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(2, pages.getCount());
        Fragment groupBuys = pages.getItem(0);
        assertTrue(groupBuys instanceof GroupBuyFragment);
        RecyclerView offers = groupBuys.getView().findViewById(R.id.recycler_view);
        ShopServerRule.awaitUi(() -> offers.getAdapter().getItemCount() > 0);

        // This button switches the pager to its second page.
        a.findViewById(R.id.flash_sale_tomorrow).performClick();
        frames();
        assertEquals(1, pager.getCurrentItem());
        Fragment myGroups = pages.getItem(1);
        assertTrue(myGroups instanceof GroupPurchaseFragment2);
        RecyclerView groups = myGroups.getView().findViewById(R.id.recycler_view);
        ShopServerRule.awaitUi(() -> groups.getAdapter().getItemCount() == 1);
    }

    // ---- (25) coupons, coupon code, points shop

    @Test
    public void myCouponsShowEachTab() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(404, null);
        // The coupon list uses the platform list id inside its pull-to-refresh wrapper.
        AbsListView list = list(a, android.R.id.list);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 1);
        frames();
        // The first tab shows the seed member's single unused coupon. The other two buttons each
        // show a different coupon.
        assertEquals("C10000001", ((JSONObject) list.getAdapter().getItem(0)).getString("memc_code"));

        a.findViewById(R.id.use).performClick();
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 1
                && "C10000003".equals(((JSONObject) list.getAdapter().getItem(0)).optString("memc_code")));
        a.findViewById(R.id.overdate).performClick();
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 1
                && "C10000002".equals(((JSONObject) list.getAdapter().getItem(0)).optString("memc_code")));
    }

    @Test
    public void aCouponCodeAddsACouponOnlyOnce() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(404, null);
        AbsListView list = list(a, android.R.id.list);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 1);

        // The title bar's right button opens the coupon code dialog.
        page(a).titleBar.getRightButton().performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.ticket_add_num)).setText("WELCOME5");
        dialog.findViewById(R.id.tv_dialog_change).performClick();
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 2);
        assertEquals("兑换成功", toast());

        page(a).titleBar.getRightButton().performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.ticket_add_num)).setText("WELCOME5");
        dialog.findViewById(R.id.tv_dialog_change).performClick();
        // The same code a second time is refused, and the server still holds only two unused
        // coupons.
        ShopServerRule.awaitUi(() -> "您已兑换过该优惠券".equals(toast()));
        assertEquals(2, call("mobileapi.member.coupon", "groupby", "unused").getJSONArray("data").length());
    }

    @Test
    public void pointsShopExchangesPointsForACouponWhileThePointsLast() throws Exception {
        JobTestSupport.login();
        AgentActivity a = JobTestSupport.openRoute(545, null);
        AbsListView list = list(a, android.R.id.list);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 2);
        frames();
        // The row order is not fixed, so the test picks the row whose cpns_id is "2", the
        // 200-point coupon.
        int row = "2".equals(((JSONObject) list.getAdapter().getItem(0)).getString("cpns_id")) ? 0 : 1;
        assertEquals("200熊豆", ((TextView) list.getChildAt(row).findViewById(R.id.integral)).getText().toString());

        // 500 points buy two coupons of 200; the third is refused.
        for (int i = 0; i < 2; i++) {
            // Clears the last toast, since otherwise the previous "兑换成功" would satisfy the wait at
            // once.
            ShadowToast.reset();
            list.getChildAt(row).findViewById(R.id.exchange_btn).performClick();
            ShopServerRule.awaitUi(() -> "兑换成功".equals(toast()));
            // Waits for the list to reload, then lets frames run so getChildAt(row) returns a
            // laid-out row on the next pass.
            ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 2);
            frames();
        }
        list.getChildAt(row).findViewById(R.id.exchange_btn).performClick();
        // 500 - 2 × 200 leaves 100, which is 100 short of 200.
        ShopServerRule.awaitUi(() -> "熊豆不足，还差100熊豆".equals(toast()));
        JSONArray mine = call("mobileapi.member.coupon", "groupby", "unused").getJSONArray("data");
        // The one coupon the seed member already had plus the two just bought make three.
        assertEquals(3, mine.length());
    }
}
