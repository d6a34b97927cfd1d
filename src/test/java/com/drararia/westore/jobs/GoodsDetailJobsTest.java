package com.drararia.westore.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import api.ApiRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailJobsTest {
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /** Lets the requests a test leaves running build and answer before its main looper is reset. */
    @After
    public void letRequestsSettle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Opens the goods detail the way every goods list does, and waits until the goods is bound. */
    private static NewGoodsDetailActivity openDetail(String goodsId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewGoodsDetailActivity.class)
                .putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
        NewGoodsDetailActivity a = JobTestSupport.start(NewGoodsDetailActivity.class, intent).get();
        TextView name = a.findViewById(R.id.tv_goods_name);
        ShopServerRule.awaitUi(() -> !"商品名称".equals(name.getText().toString()));
        return a;
    }

    private static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The first view under root of the given type whose text (or sibling label's text) is the given text. */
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

    /** Taps the spec value with this label in the spec popup (its check box lies under the label). */
    private static void pickSpec(PopupWindow popup, String label) {
        View text = findByText(popup.getContentView(), label);
        CheckBox box = ((View) text.getParent()).findViewById(R.id.checkbox);
        box.performClick();
    }

    private static AgentActivity follow(Activity from, int route) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(AgentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(route, next.getIntExtra("extra_fragment", -1));
        return Robolectric.buildActivity(AgentActivity.class, next).setup().get();
    }

    @Test
    public void specsPopupPicksAProductAndShowsItsPrice() throws Exception {
        NewGoodsDetailActivity a = openDetail("106");
        assertEquals("79.00", text(a, R.id.tv_price).getText().toString());

        a.findViewById(R.id.select_sp).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        pickSpec(popup, "粉色");
        pickSpec(popup, "73cm");
        ShopServerRule.awaitUi(() -> "85.00".equals(text(a, R.id.tv_price).getText().toString()));
        assertEquals("粉色,73cm", text(a, R.id.tv_spec_value).getText().toString());
    }

    @Test
    public void favouriteToggles() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.goods_detail_like).performClick();
        ShopServerRule.awaitUi(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject item = JobTestSupport.call(new ApiRequest("mobileapi.goods.get_goods_page1").addParam("iid", "106"))
                .getJSONObject("data").getJSONObject("item");
        assertTrue(item.getBoolean("is_faved"));

        a.findViewById(R.id.goods_detail_like).performClick();
        ShopServerRule.awaitUi(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void priceAlertIsSubscribed() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.tv_price_alert).performClick();
        ShopServerRule.awaitUi(() -> JobTestSupport.call(new ApiRequest("mobileapi.goods.get_goods_page1").addParam("iid", "106"))
                .getJSONObject("data").getBoolean("cheap_warn"));
    }

    @Test
    public void shareCompletesAndReportsTheGift() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.share).performClick();
        PopupWindow sheet = latestPopup();
        assertTrue(sheet.isShowing());
        sheet.getContentView().findViewById(R.id.account_shared_wechat).performClick();
        ShopServerRule.awaitUi(() -> latestPopup() != sheet && findByText(latestPopup().getContentView(), "分享成功，获得10熊豆") != null);
    }

    @Test
    public void commentsOpenTheirList() throws Exception {
        NewGoodsDetailActivity a = openDetail("106");
        ShopServerRule.awaitUi(() -> "(2)".equals(text(a, R.id.tv_comment_count).getText().toString()));
        a.findViewById(R.id.rl_comment_title).performClick();
        AgentActivity comments = follow(a, 149);
        ListView list = comments.findViewById(R.id.listview);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 2);
        assertTrue(list.isShown());
    }

    @Test
    public void couponsOfTheStorehouseCanBeClaimed() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.ll_coupons_main).performClick();
        AgentActivity coupons = follow(a, 150);
        ListView list = coupons.findViewById(R.id.listview);
        ShopServerRule.awaitUi(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShopServerRule.awaitUi(() -> latestPopup() != null && findByText(latestPopup().getContentView(), "领取成功") != null);
    }

    @Test
    public void faqAndSizeChartOpenTheirPages() throws Exception {
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.shipping_info).performClick();
        AgentActivity faq = follow(a, 408);
        assertEquals(shop.server.getBaseUrl() + "/index.php/faq?goods_id=106",
                shadowOf((android.webkit.WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());

        a.findViewById(R.id.btn_go_to_intro).performClick();
        AgentActivity size = follow(a, 548);
        assertEquals("http://127.0.0.1/img/size/106.jpg",
                shadowOf((android.webkit.WebView) size.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void addToCartAfterPickingASpec() throws Exception {
        JobTestSupport.login();
        ApiClient.cartCount = 0;
        NewGoodsDetailActivity a = openDetail("106");
        a.findViewById(R.id.goods_detail_addto_shopcar).performClick();
        PopupWindow popup = latestPopup();
        pickSpec(popup, "蓝色");
        pickSpec(popup, "80cm");
        ShopServerRule.awaitUi(() -> "蓝色,80cm".equals(text(a, R.id.tv_spec_value).getText().toString()));
        popup.getContentView().findViewById(R.id.goods_detail_addto_shopcar).performClick();
        ShopServerRule.awaitUi(() -> ApiClient.cartCount == 1);
        assertEquals("1", text(a, R.id.goods_detail_topbar_shoppingcar_count).getText().toString());
        JSONObject cart = JobTestSupport.call(new ApiRequest("mobileapi.cart.get_list")).getJSONObject("data");
        assertEquals("1062", cart.getJSONObject("object").getJSONArray("goods").getJSONObject(0).getString("product_id"));
    }

    @Test
    public void buyNowOpensTheOrderWithTheCheckout() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("107");
        a.findViewById(R.id.goods_detail_buy).performClick();
        ShopServerRule.awaitUi(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).peekNextStartedActivity();
        JSONObject checkout = new JSONObject(next.getStringExtra("com.drararia.westore.EXTRA_DATA"));
        assertEquals("1", checkout.getString("storehouse_id"));
        assertEquals("true", next.getStringExtra("com.drararia.westore.EXTRA_VALUE"));
        AgentActivity order = follow(a, 288);
        assertFalse(order.isFinishing());
        assertEquals("发货仓库", text(order, R.id.confirm_order_idcard_tip_name).getText().toString());
    }

    @Test
    public void buyNowOfOverseasGoodsWithoutAnIdCardAsksForIt() throws Exception {
        JobTestSupport.login();
        JobTestSupport.call(new ApiRequest("mobileapi.member.save_setting").addParam("cardid", ""));
        NewGoodsDetailActivity a = openDetail("103");
        a.findViewById(R.id.goods_detail_buy).performClick();
        ShopServerRule.awaitUi(() -> latestPopup() != null
                && findByText(latestPopup().getContentView(), "购买海外商品需要实名认证，请先填写身份证号码") != null);
        assertNull(shadowOf(a).peekNextStartedActivity());

        findByText(latestPopup().getContentView(), "OK").performClick();
        ShopServerRule.awaitUi(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(400, shadowOf(a).getNextStartedActivity().getIntExtra("extra_fragment", -1));
    }

    @Test
    public void soldOutGoodsIsRefusedAtTheCart() throws Exception {
        JobTestSupport.login();
        NewGoodsDetailActivity a = openDetail("111");
        assertEquals("已售罄", text(a, R.id.ll_all_button).getText().toString());
        assertTrue(a.findViewById(R.id.ll_all_button).isShown());

        a.findViewById(R.id.goods_detail_addto_shopcar).performClick();
        assertTrue(a.findViewById(R.id.goods_detail_buy_parent).isShown());
        a.findViewById(R.id.goods_detail_buy_confirm).performClick();
        assertEquals(a.getString(R.string.goods_detail_stock_not_enough, "0"), ShadowToast.getTextOfLatestToast());
        JSONObject cart = JobTestSupport.call(new ApiRequest("mobileapi.cart.get_list")).getJSONObject("data");
        assertEquals(0, cart.getJSONObject("object").getJSONArray("goods").length());
    }

    @Test
    public void route313ShowsTheGoodsAndAddsItToTheCart() throws Exception {
        JobTestSupport.login();
        ApiClient.cartCount = 0;
        AgentActivity a = JobTestSupport.openRoute(313, new Intent().putExtra("com.drararia.westore.EXTRA_CLASS_ID", "107"));
        TextView name = a.findViewById(R.id.tv_goods_name);
        ShopServerRule.awaitUi(() -> "日本明治巧克力".equals(name.getText().toString()));

        a.findViewById(R.id.goods_detail_addto_shopcar).performClick();
        a.findViewById(R.id.goods_detail_buy_confirm).performClick();
        ShopServerRule.awaitUi(() -> ApiClient.cartCount == 1);
        assertEquals(a.getString(R.string.add_to_shoping_car_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLinkOpensTheGoodsDetail() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("http://www.shop.example/custom/b2c/view/wap/goods/sharegoods.html?goods_id=104"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(GoodsDetailActivity.class.getName(), target.activityInfo.name);

        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        GoodsDetailActivity a = JobTestSupport.start(GoodsDetailActivity.class, link).get();
        TextView name = a.findViewById(R.id.tv_goods_name);
        ShopServerRule.awaitUi(() -> "韩国雪花秀滋阴水".equals(name.getText().toString()));
    }

    @Test
    public void goodsVideoPlaysItsAddress() throws Exception {
        NewGoodsDetailActivity detail = openDetail("101");
        PlayVideoActivity.launch(detail, "101");
        Intent started = shadowOf(detail).getNextStartedActivity();
        PlayVideoActivity a = JobTestSupport.start(PlayVideoActivity.class, started).get();
        VideoView video = a.findViewById(R.id.vdo_player);
        ShopServerRule.awaitUi(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals("http://127.0.0.1/video/101.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void goodsWithoutAVideoStopsLoading() throws Exception {
        PlayVideoActivity a = JobTestSupport.start(PlayVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("goods_id", "102")).get();
        ShopServerRule.awaitUi(() -> "该商品暂无视频".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.pb_load).getVisibility());
        assertNull(shadowOf((VideoView) a.findViewById(R.id.vdo_player)).getVideoURIString());
    }
}
