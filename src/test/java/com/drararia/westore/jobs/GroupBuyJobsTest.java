/*
 * Robolectric tests drive the group-buy screens against the shop server that ShopServerRule
 * provides. Each test opens an AgentActivity route through JobTestSupport and waits with
 * ShopServerRule.awaitUi until server replies reach the views. It then clicks, checks the route
 * code and extras of the intent that was started, and builds the next AgentActivity from that
 * intent. The helpers page, rows and row find one child fragment of the route and read or lay out
 * its RecyclerView. awaitStarted polls until a start has been recorded. Server calls made earlier
 * in a test, such as logging in or opening a group, change what later screens load.
 */
package com.drararia.westore.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drararia.westore.ApiClient;
import com.drararia.westore.JobTestSupport;
import com.drararia.westore.ShopServerRule;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.ConfirmOrderFragment;
import com.drararia.westore.activity.GroupBugActivity;
import com.drararia.westore.activity.GroupBuyActivity;
import com.ichengsi.kutexiong.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.fragment.GroupPurchaseFragment;
import app.fragment.GroupPurchaseFragment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupBuyJobsTest {
    /**
     * JUnit applies this rule around every test in the class.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * Scans the child fragments of the host's fragment and returns the first one of the given
     * type, because one route holds both group-buy pages. If none matches, it throws an
     * AssertionError that names the page, so the test fails with that name.
     */
    private static <T extends Fragment> T page(AgentActivity host, Class<T> type) {
        for (Fragment f : host.getFragment().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Reads the adapter's count rather than the laid-out children, so the result holds before any
     * layout. It also counts rows the adapter adds beyond the data, such as the list's footer.
     */
    private static int rows(Fragment page) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        return list.getAdapter().getItemCount();
    }

    /** The row view at a position, laid out the way the screen shows it. */
    private static View row(Fragment page, int position) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        // A RecyclerView binds view holders only during measure and layout. Without this pass,
        // findViewHolderForAdapterPosition returns null. The 10000-pixel height lets every row of
        // these short lists get laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        // The click target is the item's ll_parent rather than the whole item view. A position
        // that was not laid out gives a null holder, which throws here.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_parent);
    }

    /**
     * Runs without logging in, so the page of the member's own groups shows its login prompt.
     * Logging in through that prompt and returning must refill the page.
     */
    @Test
    public void groupBuyTabListsCampaignsAndGatesMyGroupsBehindLogin() throws Exception {
        final AgentActivity host = JobTestSupport.openRoute(405, null);
        final GroupPurchaseFragment list = page(host, GroupPurchaseFragment.class);
        final GroupPurchaseFragment2 mine = page(host, GroupPurchaseFragment2.class);
        // Three campaigns in the seed plus the footer row.
        ShopServerRule.awaitUi(() -> rows(list) == 4);
        final View needLogin = mine.getView().findViewById(R.id.ll_need_login);
        ShopServerRule.awaitUi(() -> needLogin.getVisibility() == View.VISIBLE);

        host.findViewById(R.id.flash_sale_tomorrow).performClick();
        mine.getView().findViewById(R.id.btn_login).performClick();
        ShadowActivity shadow = shadowOf(host);
        // The login screen is started for a result. Its intent is kept because receiveResult later
        // matches on this same intent.
        Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals(262, login.getIntExtra("extra_fragment", 0));

        // The login screen is built from the very intent the tab started, so it gets the route
        // extras the tab chose. The test finishes it with the credentials the server accepts.
        AgentActivity loginScreen = Robolectric.buildActivity(AgentActivity.class, login).setup().get();
        ((EditText) loginScreen.findViewById(R.id.login_username)).setText("test");
        ((EditText) loginScreen.findViewById(R.id.login_password)).setText("123456");
        loginScreen.findViewById(R.id.btn_login).performClick();
        // The screen finishing is the first sign that the login reply arrived. Only after that is
        // its result code set.
        ShopServerRule.awaitUi(loginScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());

        // The member has opened a group meanwhile; coming back from the login screen reloads the page.
        JobTestSupport.call(new ApiRequest("mobileapi.groupbuy.get_password_by_productid").addParam("product_id", "1031"));
        // This must come after the group is opened above. The reload that this result triggers is
        // what fetches the group, so the page ends with exactly one row.
        shadow.receiveResult(login, Activity.RESULT_OK, null);
        ShopServerRule.awaitUi(() -> rows(mine) == 1);
        assertEquals(View.GONE, needLogin.getVisibility());
    }

    /**
     * Walks the path from the campaign list through the goods detail to the confirm order screen,
     * with the session logged in first.
     */
    @Test
    public void groupGoodsOpensAGroupAndChecksOutToGroupBuyConfirmOrder() throws Exception {
        JobTestSupport.login();
        AgentActivity tab = JobTestSupport.openRoute(405, null);
        final GroupPurchaseFragment list = page(tab, GroupPurchaseFragment.class);
        ShopServerRule.awaitUi(() -> rows(list) == 4);
        // The first campaign row opens route 407 for goods "103".
        row(list, 0).performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(407, open.getIntExtra("extra_fragment", 0));
        assertEquals("103", open.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));

        final AgentActivity detail = Robolectric.buildActivity(AgentActivity.class, open).setup().get();
        final TextView groupSize = (TextView) detail.findViewById(R.id.num_group);
        // The group size only appears once the goods detail has loaded, so the group price is read
        // after it.
        ShopServerRule.awaitUi(() -> "3人拼团".equals(groupSize.getText().toString()));
        assertEquals("69.00", ((TextView) detail.findViewById(R.id.group_buy)).getText().toString());

        JobTestSupport.touch(detail, detail.findViewById(R.id.goods_detail_addto_shopcar));
        // The confirm screen is started only after a server reply, so the test polls for the
        // start.
        Intent confirm = awaitStarted(detail);
        assertEquals(406, confirm.getIntExtra("extra_fragment", 0));
        // "true" marks a group-buy checkout. The ordinary cart checkout in OrderJobsTest sends
        // "false".
        assertEquals("true", confirm.getStringExtra("com.drararia.westore.EXTRA_VALUE"));
        JSONObject checkout = new JSONObject(confirm.getStringExtra("com.drararia.westore.EXTRA_DATA"));
        // The tip entry names storehouse "3". OrderJobsTest builds the same tip from storehouse_id
        // when it opens this screen.
        assertEquals("3", checkout.getJSONArray("tip").getJSONObject(0).getString("tip_id"));

        // The confirm screen totals the group-buy cart: one piece at the group price.
        AgentActivity order = Robolectric.buildActivity(AgentActivity.class, confirm).setup().get();
        // Route 406 is the one that hosts ConfirmOrderFragment.
        assertTrue(order.getFragment() instanceof ConfirmOrderFragment);
        final TextView items = (TextView) order.findViewById(R.id.confirm_order_bottom_price);
        ShopServerRule.awaitUi(() -> "￥69.00".equals(items.getText().toString()));
    }

    /**
     * Route 409 shows one group's goods. It is given the goods id and the group's password, and
     * both of its checkout paths lead to route 406.
     */
    @Test
    public void joinByPasswordOnGroupDetailChecksOutIntoThatGroup() throws Exception {
        JobTestSupport.login();
        Intent extras = new Intent().putExtra("com.drararia.westore.EXTRA_CLASS_ID", "103")
                .putExtra("com.drararia.westore.EXTRA_VALUE", "666888");
        AgentActivity detail = JobTestSupport.openRoute(409, extras);
        // The password line is asserted without waiting, because it comes from the launch extras
        // and not from the server.
        assertEquals("本团口令：666888", ((TextView) detail.findViewById(R.id.this_group_num)).getText().toString());
        final View toolbar = detail.findViewById(R.id.groups_detail_toolbar);
        ShopServerRule.awaitUi(() -> toolbar.getVisibility() == View.VISIBLE);

        detail.findViewById(R.id.btn_check_out).performClick();
        Intent confirm = awaitStarted(detail);
        assertEquals(406, confirm.getIntExtra("extra_fragment", 0));
        JSONObject line = new JSONObject(confirm.getStringExtra("com.drararia.westore.EXTRA_DATA"))
                .getJSONObject("aCart").getJSONObject("object").getJSONArray("goods").getJSONObject(0);
        // The cart line is product 1031 at the 69.00 group price that the goods detail test also
        // shows.
        assertEquals("1031", line.getString("product_id"));
        assertEquals("69.00", line.getString("buy_price"));

        // 口令参团: the code typed in the button's dialog joins that group.
        JobTestSupport.touch(detail, detail.findViewById(R.id.get_num_join));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_group_password)).setText("666888");
        dialog.findViewById(R.id.btn_ok).performClick();
        confirm = awaitStarted(detail);
        assertEquals(406, confirm.getIntExtra("extra_fragment", 0));
        assertEquals("3", new JSONObject(confirm.getStringExtra("com.drararia.westore.EXTRA_DATA")).getString("storehouse_id"));
    }

    /**
     * Checks that a group screen destroyed before its reply arrives does not break when the reply
     * lands. The test holds the request worker until the screen is gone, then waits for a later
     * request to be answered.
     */
    @Test
    public void myGroupLeftBeforeItsReplyDropsTheReply() throws Exception {
        JobTestSupport.login();
        String password = JobTestSupport.call(new ApiRequest("mobileapi.groupbuy.get_password_by_productid")
                .addParam("product_id", "1091")).getJSONObject("data").getString("password");
        Intent open = AgentActivity.newIntent(RuntimeEnvironment.getApplication(), 518)
                .putExtra("com.drararia.westore.EXTRA_VALUE", password);
        // The app's one request worker waits until the screen is gone, as a slow network would.
        Field workers = ApiTask.class.getDeclaredField("WORKERS");
        workers.setAccessible(true);
        CountDownLatch left = new CountDownLatch(1);
        ((ExecutorService) workers.get(null)).execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the worker thread still sees it.
                Thread.currentThread().interrupt();
            }
        });
        // The screen goes through its whole lifecycle to destroy while its request still waits
        // behind the latch.
        Robolectric.buildActivity(AgentActivity.class, open).setup().pause().stop().destroy();
        left.countDown();
        // The one worker answers in order: once this later request is answered, so is the group's.
        final boolean[] answered = {false};
        ApiClient.execute(new ApiTask(), new ApiCallback() {
            @Override
            public ApiRequest buildRequest() {
                return new ApiRequest("mobileapi.goods.get_cat");
            }

            @Override
            public void onResponse(String response) {
                answered[0] = true;
            }
        });
        // The worker answers in order, so by the time this flag is set the group's reply has
        // already been handled for the destroyed screen.
        ShopServerRule.awaitUi(() -> answered[0]);
    }

    /**
     * Opens a group for product 1091 through the API, then reaches it from the member's group
     * list. Route 518 must carry that group's password and show its members and countdown.
     */
    @Test
    public void myGroupsRowOpensMyGroupWithMembersAndCountDown() throws Exception {
        JobTestSupport.login();
        String password = JobTestSupport.call(new ApiRequest("mobileapi.groupbuy.get_password_by_productid")
                .addParam("product_id", "1091")).getJSONObject("data").getString("password");
        AgentActivity tab = JobTestSupport.openRoute(405, null);
        final GroupPurchaseFragment2 mine = page(tab, GroupPurchaseFragment2.class);
        ShopServerRule.awaitUi(() -> rows(mine) == 1);
        row(mine, 0).performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(518, open.getIntExtra("extra_fragment", 0));
        assertEquals(password, open.getStringExtra("com.drararia.westore.EXTRA_VALUE"));

        final AgentActivity group = Robolectric.buildActivity(AgentActivity.class, open).setup().get();
        final TextView invite = (TextView) group.findViewById(R.id.btn_tolist);
        ShopServerRule.awaitUi(() -> invite.getText().toString().startsWith("还差"));
        // With one member so far, the invite button asks for one more person, which makes the
        // group size two.
        assertEquals("还差1人，邀请好友", invite.getText().toString());
        final LinearLayout members = (LinearLayout) group.findViewById(R.id.ll_members);
        ShopServerRule.awaitUi(() -> members.getChildCount() == 1);
        // The only member is the logged-in one, with the name masked after its first character.
        assertEquals("测**", ((TextView) members.getChildAt(0).findViewById(R.id.tv_member_name)).getText().toString());
        // The group ends 10 hours after now (the campaign's end comes before the group's 24 hours).
        final TextView hours = (TextView) group.findViewById(R.id.hour);
        // The countdown text starts as "0". The test waits until the timer has written real
        // values.
        ShopServerRule.awaitUi(() -> !"0".equals(hours.getText().toString()));
        // Worked example: the group ends 10 hours from now, and a few seconds have passed by the
        // time the screen shows it. The remaining 9 hours 59 minutes and some seconds show as "09"
        // and "59".
        assertEquals("09", hours.getText().toString());
        assertEquals("59", ((TextView) group.findViewById(R.id.minute)).getText().toString());
    }

    /**
     * Route 521 takes its goods id and password under the keys "goods_id" and "password", not
     * under the EXTRA_ constants.
     */
    @Test
    public void groupScreenListsMembersAndJoinsTheGroup() throws Exception {
        JobTestSupport.login();
        Intent extras = new Intent().putExtra("goods_id", "103").putExtra("password", "666888");
        AgentActivity group = JobTestSupport.openRoute(521, extras);
        final TextView invite = (TextView) group.findViewById(R.id.btn_tolist_take);
        ShopServerRule.awaitUi(() -> invite.getText().toString().startsWith("还差"));
        // This group still needs two more people. It also has a longer countdown than the group in
        // the previous test.
        assertEquals("还差2人，邀请好友", invite.getText().toString());
        assertEquals(View.VISIBLE, group.findViewById(R.id.group_btn_ing).getVisibility());
        final LinearLayout members = (LinearLayout) group.findViewById(R.id.ll_members);
        ShopServerRule.awaitUi(() -> members.getChildCount() == 1);
        final TextView hours = (TextView) group.findViewById(R.id.hour);
        ShopServerRule.awaitUi(() -> !"0".equals(hours.getText().toString()));
        assertEquals("22", hours.getText().toString());

        // Checkout here goes through btn_tolist, not through the invite button btn_tolist_take,
        // and it leads to route 406.
        group.findViewById(R.id.btn_tolist).performClick();
        Intent confirm = awaitStarted(group);
        assertEquals(406, confirm.getIntExtra("extra_fragment", 0));
    }

    /**
     * The join button sits on the campaign list page itself. A known password leads straight to
     * checkout for that group's storehouse.
     */
    @Test
    public void groupBuyListJoinsTheGroupWhoseCodeIsTyped() throws Exception {
        JobTestSupport.login();
        AgentActivity tab = JobTestSupport.openRoute(405, null);
        GroupPurchaseFragment list = page(tab, GroupPurchaseFragment.class);
        list.getView().findViewById(R.id.btn_join).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_group_password)).setText("666888");
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent confirm = awaitStarted(tab);
        assertEquals(406, confirm.getIntExtra("extra_fragment", 0));
        assertEquals("3", new JSONObject(confirm.getStringExtra("com.drararia.westore.EXTRA_DATA")).getString("storehouse_id"));
    }

    /**
     * Each deep-link activity turns an ACTION_VIEW link into a route start. A goods_id starts the
     * goods detail while the activity is being created, so no wait is needed.
     */
    @Test
    public void deepLinksOpenGroupGoodsAndTheGroupOfAPassword() throws Exception {
        Intent goodsLink = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.shop.example/custom/b2c/view/wap/goods/groupbuy.html?&goods_id=109"));
        GroupBuyActivity home = JobTestSupport.start(GroupBuyActivity.class, goodsLink).get();
        Intent goods = shadowOf(home).getNextStartedActivity();
        assertEquals(407, goods.getIntExtra("extra_fragment", 0));
        assertEquals("109", goods.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));

        Intent shareLink = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.shop.example/custom/b2c/view/wap/goods/sharegroupbuydetail.html?password=666888"));
        GroupBugActivity share = JobTestSupport.start(GroupBugActivity.class, shareLink).get();
        // A shared password has to be resolved by the server to its goods, here "103", before
        // route 409 starts. That is why this start is awaited.
        Intent group = awaitStarted(share);
        assertEquals(409, group.getIntExtra("extra_fragment", 0));
        assertEquals("103", group.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID"));
        assertEquals("666888", group.getStringExtra("com.drararia.westore.EXTRA_VALUE"));
    }

    /**
     * Both refusals happen on the list page. The campaign that has not started is refused without
     * opening anything, and a wrong password keeps the dialog open.
     */
    @Test
    public void groupBuyListRefusesCampaignsNotOpenAndUnknownCodes() throws Exception {
        JobTestSupport.login();
        AgentActivity tab = JobTestSupport.openRoute(405, null);
        final GroupPurchaseFragment list = page(tab, GroupPurchaseFragment.class);
        ShopServerRule.awaitUi(() -> rows(list) == 4);
        // The third campaign starts in two days.
        row(list, 2).performClick();
        // A campaign that has not started is refused with a toast as soon as its row is clicked,
        // with no start and no wait.
        assertEquals("还未开团，敬请期待", ShadowToast.getTextOfLatestToast());

        list.getView().findViewById(R.id.btn_join).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        // An empty password is refused straight away, and the dialog stays open for another try.
        assertEquals("口令有误", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_group_password)).setText("123123");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The unknown password is refused only after a server reply, and that reply shows the same
        // text as the toast before. Clearing the toasts makes the wait below detect the new one.
        ShadowToast.reset();
        ShopServerRule.awaitUi(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("口令有误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    /**
     * Polls with peek, which leaves the recorded start in place, then takes it with get. Taking it
     * lets a later call see only starts made after this one.
     */
    private static Intent awaitStarted(Activity activity) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        ShopServerRule.awaitUi(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }
}
