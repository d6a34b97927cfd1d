/*
 * Drives the goods detail screens end to end under Robolectric against the rule's shop server.
 * Each test opens a screen through start, which records its controller in opened. It then taps
 * views and waits with ShopServerRule.awaitUi until the screen or the server shows the result.
 * Server state is read back with JobTestSupport.call on API requests (goodsPage, cart). A route
 * hand-off is checked by reading the next started intent in follow and then starting AgentActivity
 * with that same intent. Popups are reached through the application's latest popup window and
 * searched by label with findByText.
 */
package com.drararia.westore.jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.drararia.westore.ApiClient;
import com.drararia.westore.JobTestSupport;
import com.drararia.westore.ShopServerRule;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.PlayVideoActivity;
import com.drararia.westore.activity.gooddetail.GoodsDetailActivity;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.ichengsi.kutexiong.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ApiRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Goods detail jobs: NewGoodsDetailActivity with its specs, favourite, price alert, share, comments,
 * coupons, FAQ, size chart, cart and buy now; route 313 and the share-link deep link; the goods video.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailJobsTest {
    /**
     * A JUnit rule field is set up again for each test instance; shop.server is also read directly
     * for its base URL and, by reflection, for its product table.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * Controllers of every screen started in this class; only the controllers added here are
     * paused, stopped and destroyed by closeScreens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Lets the requests a test leaves running build and answer before the main looper is reset, then
     * closes the screens, so their slider timers stop posting into the next test.
     */
    @After
    public void closeScreens() throws Exception {
        // Twenty rounds of idling the main looper with a 25 ms sleep after each give background
        // replies about 500 ms in total to post back before teardown.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Each controller goes through pause, then stop, then destroy, which is the order
        // Android's lifecycle requires.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Records the controller so closeScreens tears the screen down, and hands back the live
     * activity.
     */
    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> c = JobTestSupport.start(activityClass, intent);
        opened.add(c);
        return c.get();
    }

    /** Opens the goods detail as the goods lists do (EXTRA_CLASS_ID) and waits until the goods is bound. */
    private NewGoodsDetailActivity openDetail(String goodsId) throws Exception {
        NewGoodsDetailActivity a = start(NewGoodsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewGoodsDetailActivity.class)
                        .putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId));
        TextView name = a.findViewById(R.id.tv_goods_name);
        // The test treats any name text other than 商品名称 as the sign that the goods reply has been
        // bound.
        ShopServerRule.awaitUi(() -> !"商品名称".equals(name.getText().toString()));
        return a;
    }

    /** Starts the route the screen has just launched, with the intent it launched it with. */
    private AgentActivity follow(Activity from, int route) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second follow on
        // the same screen reads the next launch, not this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(AgentActivity.class.getName(), next.getComponent().getClassName());
        // The route travels in the int extra extra_fragment; a missing extra gives -1, which fails
        // the check for any real route.
        assertEquals(route, next.getIntExtra("extra_fragment", -1));
        return start(AgentActivity.class, next);
    }

    /**
     * Casts without a check, so an id that is not a TextView throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only the most recent popup shown anywhere in the application, or null before any popup;
     * earlier popups are not reachable through this.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * True only when the latest popup is showing and some TextView inside it has exactly this
     * message; used as a wait condition for result popups.
     */
    private static boolean popupShows(String message) {
        return latestPopup() != null && latestPopup().isShowing() && findByText(latestPopup().getContentView(), message) != null;
    }

    /**
     * Depth-first search that returns the first view in child order whose text equals label
     * exactly, or null when nothing matches. Example: if two rows carry the same label, the first
     * row's text view is returned.
     */
    private static View findByText(View root, String label) {
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findByText(((ViewGroup) root).getChildAt(i), label);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the check box of the spec value with this label in the spec popup. */
    private static void pickSpec(PopupWindow popup, String label) {
        // The label's text view and its check box must share a parent; a missing label leaves text
        // null and the next line throws NullPointerException.
        View text = findByText(popup.getContentView(), label);
        ((View) text.getParent()).findViewById(R.id.checkbox).performClick();
    }

    /**
     * Asks the server directly, bypassing the screen, so assertions see what the server stored
     * rather than what the UI shows.
     */
    private static JSONObject goodsPage(String goodsId) throws Exception {
        return JobTestSupport.call(new ApiRequest("mobileapi.goods.get_goods_page1").addParam("iid", goodsId)).getJSONObject("data");
    }

    /**
     * The cart object under data as the server holds it; the cart tests index its goods array.
     */
    private static JSONObject cart() throws Exception {
        return JobTestSupport.call(new ApiRequest("mobileapi.cart.get_list")).getJSONObject("data").getJSONObject("object");
    }

    @Test
    public void specsPopupPicksAProductAndShowsItsPrice() throws Exception {
        // Goods 106 starts at 79.00. Picking the spec values 粉色 and 73cm selects a product whose
        // price, 85.00, must replace it.
        NewGoodsDetailActivity a = openDetail("106");
        assertEquals("79.00", text(a, R.id.tv_price));

        a.findViewById(R.id.select_sp).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        pickSpec(popup, "粉色");
        pickSpec(popup, "73cm");
        ShopServerRule.awaitUi(() -> "85.00".equals(text(a, R.id.tv_price)));
        // The spec line joins the picked values with a comma and no space.
        assertEquals("粉色,73cm", text(a, R.id.tv_spec_value));
    }

    // The rate grid and the brand block keep their goods when the system rebuilds the screen.
    @Test
    public void rebuiltDetailKeepsItsRateGridAndBrandBlock() throws Exception {
        // Started without start so that the controller itself stays at hand for recreate; it is
        // still added to opened for teardown.
        ActivityController<NewGoodsDetailActivity> c = JobTestSupport.start(NewGoodsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewGoodsDetailActivity.class)
                        .putExtra("com.drararia.westore.EXTRA_CLASS_ID", "106"));
        opened.add(c);
        // Both pagers must have a first page with text before the values are captured, so the
        // comparison is not made against empty strings.
        ShopServerRule.awaitUi(() -> pageText(c.get(), R.id.vp_rate, R.id.tv_goods_name_1).length() > 0
                && pageText(c.get(), R.id.vp_brand_link, R.id.tv_brand_name).length() > 0);
        String rate = pageText(c.get(), R.id.vp_rate, R.id.tv_goods_name_1);
        String brand = pageText(c.get(), R.id.vp_brand_link, R.id.tv_brand_name);
        // recreate destroys the activity and builds a new one; c.get() then returns the new
        // instance, which is why every read after this goes through c.
        c.recreate();
        ShopServerRule.awaitUi(() -> !"商品名称".equals(text(c.get(), R.id.tv_goods_name)));
        assertEquals(rate, pageText(c.get(), R.id.vp_rate, R.id.tv_goods_name_1));
        assertEquals(brand, pageText(c.get(), R.id.vp_brand_link, R.id.tv_brand_name));
    }

    /** The text of a view on the first page of a pager, "" before the page is there. */
    private static String pageText(Activity a, int pager, int view) {
        // getChildAt gives null on an empty pager, which becomes ""; the cast assumes the first
        // child is a ViewGroup.
        ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(pager)).getChildAt(0);
        return page == null ? "" : ((TextView) page.findViewById(view)).getText().toString();
    }

    @Test
    public void favouriteToggles() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("106");
        // The same view adds and then removes the favourite. Each toast is awaited before the
        // server is asked, so the request has finished first.
        a.findViewById(R.id.goods_detail_like).performClick();
        ShopServerRule.awaitUi(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(goodsPage("106").getJSONObject("item").getBoolean("is_faved"));

        a.findViewById(R.id.goods_detail_like).performClick();
        ShopServerRule.awaitUi(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(goodsPage("106").getJSONObject("item").getBoolean("is_faved"));
    }

    @Test
    public void priceAlertIsSubscribed() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.tv_price_alert).performClick();
        // The condition itself calls the server, so the wait ends only once the goods page reports
        // cheap_warn as true.
        ShopServerRule.awaitUi(() -> goodsPage("106").getBoolean("cheap_warn"));
    }

    @Test
    public void shareCompletesAndReportsTheGift() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.share).performClick();
        PopupWindow sheet = latestPopup();
        assertTrue(sheet.isShowing());
        // Tapping a share target in the sheet must end in the reward popup; the wait matches its
        // exact text, including the amount 10.
        sheet.getContentView().findViewById(R.id.account_shared_wechat).performClick();
        ShopServerRule.awaitUi(() -> popupShows("分享成功，获得10熊豆"));
    }

    @Test
    public void commentsOpenTheirList() throws Exception {
        NewGoodsDetailActivity a = openDetail("106");
        // The count is shown in parentheses; (2) agrees with the two rows the comment list must
        // show.
        ShopServerRule.awaitUi(() -> "(2)".equals(text(a, R.id.tv_comment_count)));
        a.findViewById(R.id.rl_comment_title).performClick();
        AgentActivity comments = follow(a, 149);
        ListView list = comments.findViewById(R.id.listview);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 2);
        assertTrue(list.isShown());
        ShopServerRule.awaitUi(() -> findByText(list, "尺码标准，颜色好看。") != null);
    }

    @Test
    public void couponsOfTheStorehouseCanBeClaimed() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.ll_coupons_main).performClick();
        AgentActivity coupons = follow(a, 150);
        ListView list = coupons.findViewById(R.id.listview);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 2);
        // The adapter builds a fresh view for row 0, which is passed with position 0 and id 0, as
        // a tap on the list would pass them.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShopServerRule.awaitUi(() -> popupShows("领取成功"));
    }

    @Test
    public void faqAndSizeChartOpenTheirPages() throws Exception {
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.shipping_info).performClick();
        AgentActivity faq = follow(a, 408);
        // The FAQ page URL is the server base URL plus a query with goods id 106.
        assertEquals(shop.server.getBaseUrl() + "/index.php/faq?goods_id=106",
                shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());

        // The detail screen a is tapped again because follow only starts the new screen and leaves
        // the detail in place.
        a.findViewById(R.id.btn_go_to_intro).performClick();
        AgentActivity size = follow(a, 548);
        assertEquals(shop.server.getBaseUrl() + "/img/size/106.jpg", shadowOf((WebView) size.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void addToCartAfterPickingASpec() throws Exception {
        JobTestSupport.login();
        // The static cart count is shared by all tests, so it is reset before counting additions
        // up to 1 and then 2.
        ApiClient.cartCount = 0;
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.goods_detail_addto_shopcar).performClick();
        PopupWindow popup = latestPopup();
        pickSpec(popup, "蓝色");
        pickSpec(popup, "80cm");
        ShopServerRule.awaitUi(() -> "蓝色,80cm".equals(text(a, R.id.tv_spec_value)));
        // The popup's add button has the same id as the screen's own button, so it is looked up
        // inside the popup content.
        popup.getContentView().findViewById(R.id.goods_detail_addto_shopcar).performClick();

        ShopServerRule.awaitUi(() -> ApiClient.cartCount == 1);
        assertEquals("1", text(a, R.id.goods_detail_topbar_shoppingcar_count));
        // The spec values 蓝色 and 80cm select product 1062, which must be the cart's first line.
        assertEquals("1062", cart().getJSONArray("goods").getJSONObject(0).getString("product_id"));

        // The default spec: the popup hands over the sku the detail already holds.
        a.findViewById(R.id.goods_detail_addto_shopcar).performClick();
        PopupWindow again = latestPopup();
        pickSpec(again, "蓝色");
        pickSpec(again, "73cm");
        // Checked without waiting, so the spec line must be updated during the click itself.
        assertEquals("蓝色,73cm", text(a, R.id.tv_spec_value));
        again.getContentView().findViewById(R.id.goods_detail_addto_shopcar).performClick();
        ShopServerRule.awaitUi(() -> ApiClient.cartCount == 2);
        // The second addition is the cart's second line, product 1061.
        assertEquals("1061", cart().getJSONArray("goods").getJSONObject(1).getString("product_id"));
    }

    @Test
    public void buyNowOpensTheOrderWithTheCheckout() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("107");
        a.findViewById(R.id.goods_detail_buy).performClick();
        // peekNextStartedActivity leaves the intent queued, so follow below can still take it.
        ShopServerRule.awaitUi(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).peekNextStartedActivity();
        // EXTRA_DATA holds a JSON string whose storehouse_id must be 1; EXTRA_VALUE is the string
        // true, not a boolean extra.
        assertEquals("1", new JSONObject(next.getStringExtra("com.drararia.westore.EXTRA_DATA")).getString("storehouse_id"));
        assertEquals("true", next.getStringExtra("com.drararia.westore.EXTRA_VALUE"));

        AgentActivity order = follow(a, 288);
        // The order screen must stay open and show its storehouse label.
        assertFalse(order.isFinishing());
        assertEquals("发货仓库", text(order, R.id.confirm_order_idcard_tip_name));
    }

    @Test
    public void buyNowOfOverseasGoodsWithoutAnIdCardAsksForIt() throws Exception {
        JobTestSupport.login();
        // Clears the member's id card number on the server before the detail loads, so buying the
        // overseas goods 103 brings up the prompt.
        JobTestSupport.call(new ApiRequest("mobileapi.member.save_setting").addParam("cardid", ""));
        NewGoodsDetailActivity a = openDetail("103");
        a.findViewById(R.id.goods_detail_buy).performClick();
        ShopServerRule.awaitUi(() -> popupShows("购买海外商品需要实名认证，请先填写身份证号码"));
        // While the prompt is up, no screen may have been launched.
        assertNull(shadowOf(a).peekNextStartedActivity());

        // OK on the prompt must launch route 400, which is read from extra_fragment.
        findByText(latestPopup().getContentView(), "OK").performClick();
        ShopServerRule.awaitUi(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(400, shadowOf(a).getNextStartedActivity().getIntExtra("extra_fragment", -1));
    }

    @Test
    public void soldOutGoodsIsRefusedAtTheCart() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("111");
        // Goods 111 has no stock, so the bottom bar shows 已售罄.
        ShopServerRule.awaitUi(() -> a.findViewById(R.id.ll_all_button).isShown());
        assertEquals("已售罄", text(a, R.id.ll_all_button));

        a.findViewById(R.id.goods_detail_addto_shopcar).performClick();
        a.findViewById(R.id.goods_detail_buy_confirm).performClick();
        // The refusal toast is formatted with a stock of 0 and must already be there right after
        // the click.
        assertEquals(a.getString(R.string.goods_detail_stock_not_enough, "0"), ShadowToast.getTextOfLatestToast());
        // Read from the server, so this shows that nothing reached the cart.
        assertEquals(0, cart().getJSONArray("goods").length());
    }

    @Test
    public void route313ShowsTheGoodsAndAddsItToTheCart() throws Exception {
        JobTestSupport.login();
        ApiClient.cartCount = 0;
        // Route 313 hosts the goods detail inside AgentActivity and takes the same EXTRA_CLASS_ID
        // as the standalone screen.
        AgentActivity a = start(AgentActivity.class, AgentActivity.newIntent(RuntimeEnvironment.getApplication(), 313)
                .putExtra("com.drararia.westore.EXTRA_CLASS_ID", "107"));
        ShopServerRule.awaitUi(() -> "日本明治巧克力".equals(text(a, R.id.tv_goods_name)));

        a.findViewById(R.id.goods_detail_addto_shopcar).performClick();
        // No spec is picked here, so the confirm button must use the default sku, 1071, as the
        // cart line shows.
        a.findViewById(R.id.goods_detail_buy_confirm).performClick();
        ShopServerRule.awaitUi(() -> ApiClient.cartCount == 1);
        assertEquals(a.getString(R.string.add_to_shoping_car_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1071", cart().getJSONArray("goods").getJSONObject(0).getString("product_id"));
    }

    @Test
    public void route313BuyNowWithoutADefaultSkuAsksForTheProperties() throws Exception {
        // goods 107 with no sku flagged is_default
        Field products = shop.server.getClass().getDeclaredField("products");
        products.setAccessible(true);
        ((Map<?, JSONObject>) products.get(shop.server)).get("1071").put("is_default", false);
        AgentActivity a = start(AgentActivity.class, AgentActivity.newIntent(RuntimeEnvironment.getApplication(), 313)
                .putExtra("com.drararia.westore.EXTRA_CLASS_ID", "107"));
        ShopServerRule.awaitUi(() -> "日本明治巧克力".equals(text(a, R.id.tv_goods_name)));

        a.findViewById(R.id.goods_detail_buy).performClick();
        // Checked right after the click, so the refusal toast must be shown at once, and no screen
        // may be launched.
        assertEquals(a.getString(R.string.please_choose_goods_properties), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void shareLinkOpensTheGoodsDetail() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.shop.example/custom/b2c/view/wap/goods/sharegoods.html?goods_id=104"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving a browsable VIEW intent through the package manager checks the manifest's
        // intent filter for the share URL, not just the activity class.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(GoodsDetailActivity.class.getName(), target.activityInfo.name);

        // The resolved component is set on the link itself, so the same data URI, with goods_id
        // 104, reaches GoodsDetailActivity.
        GoodsDetailActivity a = start(GoodsDetailActivity.class, link.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        ShopServerRule.awaitUi(() -> "韩国雪花秀滋阴水 150ml".equals(text(a, R.id.tv_goods_name)));
    }

    @Test
    public void goodsVideoPlaysItsAddress() throws Exception {
        NewGoodsDetailActivity detail = openDetail("101");
        // launch only queues the player's intent on the detail's shadow; the test takes that
        // intent and starts the screen itself.
        PlayVideoActivity.launch(detail, "101");
        PlayVideoActivity a = start(PlayVideoActivity.class, shadowOf(detail).getNextStartedActivity());
        VideoView video = a.findViewById(R.id.vdo_player);
        // The URI is set once the video reply arrives; the expected address ends in the goods id
        // 101, and the player must be in its started state.
        ShopServerRule.awaitUi(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals("http://127.0.0.1/video/101.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void goodsWithoutAVideoStopsLoading() throws Exception {
        // Started directly with the goods_id extra 102 instead of through launch.
        PlayVideoActivity a = start(PlayVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("goods_id", "102"));
        ShopServerRule.awaitUi(() -> "该商品暂无视频".equals(ShadowToast.getTextOfLatestToast()));
        // After the no-video toast, the progress bar must be gone and the player must never have
        // been given a URI.
        assertEquals(View.GONE, a.findViewById(R.id.pb_load).getVisibility());
        assertNull(shadowOf((VideoView) a.findViewById(R.id.vdo_player)).getVideoURIString());
    }
}
