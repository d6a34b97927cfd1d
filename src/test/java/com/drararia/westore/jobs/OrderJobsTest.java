/*
 * Robolectric tests cover the cart, the confirm order screen and its address, invoice, coupon and
 * ID-card sub-screens, payment, and the order list with its logistics, all against the local shop
 * server. Each test seeds state with JobTestSupport.call, opens a route and waits for views
 * through ShopServerRule.awaitUi. started checks the route code of the next started intent, open
 * builds an AgentActivity from it, and giveBack passes a finished screen's result code and intent
 * back to its starter. serverTotal asks the server's cart.total for the same address, delivery,
 * tax and point choices, so the totals on screen are checked against the server's own figures.
 * Reflection is used where a test must set payment methods or a payment result that the code under
 * test reads.
 */
package com.drararia.westore.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.JobTestSupport;
import com.drararia.westore.ShopServerRule;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.ConfirmOrderFragment;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;
import com.ichengsi.kutexiong.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import api.ApiRequest;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * JUnit applies this rule around every test. The Alipay test reaches the server object through
     * shop.server.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * The prefix of the extra keys, joined with names such as "EXTRA_DATA" or "EXTRA_VALUE".
     */
    private static final String EXTRA = "com.drararia.westore.";

    /** Logs in and puts num × the product into the cart (1071: 25.00, domestic storehouse). */
    private static void cartWith(String productId, int num) throws Exception {
        // Logs in on every call, because cart.add needs a session. Worked example: "1071" with num
        // 2 gives a 50.00 cart.
        JobTestSupport.login();
        JobTestSupport.call(new ApiRequest("mobileapi.cart.add").addParam("product_id", productId).addParam("num", String.valueOf(num)));
    }

    private static View row(ListView list, int position) {
        // Runs the pending main-looper work first so the adapter's latest data is in place before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A ListView keeps child views only for the visible rows, so the adapter position is
        // shifted by the first visible position. A row off screen returns null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Worked example: 2 × 25.00 = 50.00, one plus click gives 3 × 25.00 = 75.00, and checkout
     * carries quantity 3. The cart screen stays open after checkout, so its row can still be
     * deleted.
     */
    @Test
    public void cartChangesLinesAndChecksOut() throws Exception {
        cartWith("1071", 2);
        AgentActivity cart = JobTestSupport.openRoute(264, null);
        ListView list = cart.findViewById(R.id.cart_list);
        TextView total = cart.findViewById(R.id.cart_total);
        ShopServerRule.awaitUi(() -> list.getCount() == 1);
        assertEquals("合计：￥50.00", total.getText().toString());

        row(list, 0).findViewById(R.id.cart_item_plus).performClick();
        ShopServerRule.awaitUi(() -> total.getText().toString().equals("合计：￥75.00"));
        assertEquals("3", ((TextView) row(list, 0).findViewById(R.id.cart_item_quantity)).getText().toString());

        cart.findViewById(R.id.cart_checkout).performClick();
        Intent confirm = started(cart, 288);
        JSONObject checkout = new JSONObject(confirm.getStringExtra(EXTRA + "EXTRA_DATA"));
        assertEquals("false", confirm.getStringExtra(EXTRA + "EXTRA_VALUE"));
        assertEquals(3, checkout.getJSONObject("aCart").getJSONObject("object").getJSONArray("goods").getJSONObject(0).getInt("quantity"));

        row(list, 0).findViewById(R.id.cart_item_delete).performClick();
        ShopServerRule.awaitUi(() -> list.getCount() == 0);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_empty).getVisibility());
    }

    @Test
    public void cartWithoutSessionAsksForLoginAndAnEmptyCartDoesNotCheckOut() throws Exception {
        // With no session, the cart asks for login at once through route 262.
        AgentActivity cart = JobTestSupport.openRoute(264, null); // get_list answers need_login
        Intent login = started(cart, 262);
        // The empty cart refuses checkout with a toast and starts nothing.
        cart.findViewById(R.id.cart_checkout).performClick();
        assertEquals("购物车还是空的", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());
        // Cancelling the login makes the cart screen finish itself.
        shadowOf(cart).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(cart.isFinishing());
    }

    /**
     * Worked example: 4 × 25.00 = 100.00 of goods plus 15.00 for the first delivery option gives
     * 115.00. The second option is free above 99.00, giving 100.00.
     */
    @Test
    public void confirmOrderChoosesTotalsSubmitsAndStaysUnpaid() throws Exception {
        cartWith("1071", 4); // 100.00 from the domestic storehouse
        AgentActivity confirm = confirmFromCart();
        ListView list = confirm.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Row 0 is the address, the second-to-last row is the invoice, and the last row holds
        // delivery, coupon, points and payment.
        View address = rows.getView(0, null, list), invoice = rows.getView(rows.getCount() - 2, null, list),
                bottom = rows.getView(rows.getCount() - 1, null, list);
        TextView total = confirm.findViewById(R.id.confirm_order_bottom_nprice);
        // Default address, the first delivery option (顺丰 15.00) and the first payment method.
        awaitText(total, serverTotal("1", "1", false, 0));
        assertEquals("￥115.00", total.getText().toString());

        bottom.findViewById(R.id.confirm_order_shipping).performClick();
        ViewGroup options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_content);
        options.getChildAt(1).performClick(); // 普通快递: free from 99.00
        awaitText(total, serverTotal("1", "2", false, 0));
        assertEquals("￥100.00", total.getText().toString());

        // Another address fetches its delivery options again: the first one is chosen anew.
        address.performClick();
        Intent pick = started(confirm, 265);
        AgentActivity picker = open(pick);
        ListView addresses = picker.findViewById(R.id.address_list);
        ShopServerRule.awaitUi(() -> addresses.getCount() == 2);
        // Position 1 picks the second of the two saved addresses.
        addresses.performItemClick(null, 1, 1);
        giveBack(confirm, pick, picker);
        // A new address fetches its delivery options again and selects the first one, so "1" is
        // passed as dt_id once more.
        awaitText(total, serverTotal("2", "1", false, 0));
        assertEquals("收货人：李四", ((TextView) address.findViewById(R.id.my_address_book_item_name)).getText().toString());
        assertEquals("顺丰速运", ((TextView) bottom.findViewById(R.id.confirm_order_shipping_title)).getText().toString());

        invoice.performClick();
        Intent askInvoice = started(confirm, 273);
        AgentActivity invoiceScreen = open(askInvoice);
        ((RadioGroup) invoiceScreen.findViewById(R.id.invoice_type)).check(R.id.invoice_type_personal);
        invoiceScreen.findViewById(R.id.invoice_ok).performClick();
        giveBack(confirm, askInvoice, invoiceScreen);
        awaitText(total, serverTotal("2", "1", true, 0));
        // The personal invoice turns on tax. The server's total rises 6.00 over the untaxed
        // 115.00.
        assertEquals("￥121.00", total.getText().toString());

        bottom.findViewById(R.id.confirm_order_ticket).performClick();
        Intent askCoupon = started(confirm, 274);
        AgentActivity coupons = open(askCoupon);
        ListView couponList = ((PullToRefreshListView) coupons.findViewById(android.R.id.list)).getRefreshableView();
        ShopServerRule.awaitUi(() -> couponList.getAdapter().getCount() > 0);
        // Clicking the first coupon chooses it and closes the coupon screen.
        couponList.getAdapter().getView(0, null, couponList).findViewById(R.id.ll_item_main).performClick();
        ShopServerRule.awaitUi(coupons::isFinishing);
        giveBack(confirm, askCoupon, coupons);
        awaitText(total, serverTotal("2", "1", true, 0));
        assertEquals("满99减10元", ((TextView) bottom.findViewById(R.id.confirm_order_status)).getText().toString());
        // The coupon takes 10.00 off: 121.00 − 10.00 = 111.00.
        assertEquals("￥111.00", total.getText().toString());

        // 500 points at 0.01 take 5.00 off: the screen reckons it, the server agrees.
        bottom.findViewById(R.id.confirm_order_payyingbang_checkbox).performClick();
        // The screen works out the point discount itself, so its figure is compared as a number
        // with the server's, within 0.001.
        assertEquals(money(serverTotal("2", "1", true, 500)), money(total.getText().toString()), 0.001);

        confirm.findViewById(R.id.confirm_order_submit).performClick();
        View payState = confirm.findViewById(R.id.confirm_order_paystate);
        // The pay state panel appears after submit. Its text says payment failed, and the order
        // stays unpaid.
        ShopServerRule.awaitUi(() -> payState.getVisibility() == View.VISIBLE);
        assertEquals(confirm.getString(R.string.confirm_order_pay_failed),
                ((TextView) confirm.findViewById(R.id.confirm_order_pay_state_text)).getText().toString());
        JSONObject order = JobTestSupport.call(new ApiRequest("mobileapi.member.orders").addParam("status", "paying"))
                .getJSONObject("data").getJSONArray("orders").getJSONObject(0);
        assertEquals("PAY_NO", order.getString("pay_status"));
        // The order the server stored must total exactly what the screen showed.
        assertEquals(money(total.getText().toString()), money(order.getString("total_amount")), 0.001);

        confirm.findViewById(R.id.confirm_order_pay_state_ok).performClick();
        // Confirming the pay state opens the orders screen on its unpaid tab and closes the
        // confirm screen.
        AgentActivity ordersScreen = open(started(confirm, 279));
        assertTrue(confirm.isFinishing());
        ListView orderList = ordersScreen.findViewById(R.id.account_orders_list);
        ShopServerRule.awaitUi(() -> orderList.getCount() > 0);
        assertTrue(((RadioButton) ordersScreen.findViewById(R.id.account_orders_paying)).isChecked());
        assertEquals("订单号：" + order.getString("order_id"),
                ((TextView) row(orderList, 0).findViewById(R.id.account_orders_item_id)).getText().toString());
    }

    @Test
    public void submitToAnAddressGoneSinceCheckoutReopensTheAddressPicker() throws Exception {
        cartWith("1071", 2);
        AgentActivity confirm = confirmFromCart();
        awaitText((TextView) confirm.findViewById(R.id.confirm_order_bottom_nprice), serverTotal("1", "1", false, 0));
        awaitPaymentChosen(confirm);
        JobTestSupport.call(new ApiRequest("mobileapi.member.del_rec").addParam("addr_id", "1"));

        confirm.findViewById(R.id.confirm_order_submit).performClick(); // address_error
        Intent pick = started(confirm, 265);
        assertEquals("收货地址不存在", ShadowToast.getTextOfLatestToast());
        // The picker is opened with EXTRA_VALUE true. It is also given the deleted address as
        // old_address.
        assertTrue(pick.getBooleanExtra(EXTRA + "EXTRA_VALUE", false));
        assertEquals("1", new JSONObject(pick.getStringExtra("old_address")).getString("addr_id"));
    }

    @Test
    public void overseasOrderAsksForIdCardPhotosThenGoesThrough() throws Exception {
        cartWith("1011", 1); // overseas direct mail: the address needs ID card photos
        AgentActivity confirm = confirmFromCart();
        TextView idCardTip = confirm.findViewById(R.id.confirm_order_idcard_tip);
        assertEquals("该笔订单需要上传", idCardTip.getText().toString());
        awaitPaymentChosen(confirm);

        confirm.findViewById(R.id.confirm_order_submit).performClick(); // address_idcard_error
        AgentActivity edit = open(started(confirm, 272));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.address_edit_idcard_tip).getVisibility());
        TextView idCard = edit.findViewById(R.id.address_edit_idcard);
        idCard.performClick();
        Intent askPhotos = started(edit, 360);
        AgentActivity certify = open(askPhotos);
        // Each side starts a chooser whose wrapped intent is ACTION_GET_CONTENT. The test answers
        // with a PNG registered under a content URI of its own.
        for (int side : new int[] {R.id.certify_front, R.id.certify_back}) {
            certify.findViewById(side).performClick();
            Intent pick = await(certify);
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // The side's view id goes into the URI so the two photos have different addresses.
            Uri photo = Uri.parse("content://media/external/images/media/" + side);
            shadowOf(certify.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
            shadowOf(certify).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        }
        certify.findViewById(R.id.certify_submit).performClick();
        ShopServerRule.awaitUi(certify::isFinishing);
        giveBack(edit, askPhotos, certify);
        // The editor shows the upload only after the certify result is passed back to it.
        assertEquals("身份证照片：已上传", idCard.getText().toString());
        assertEquals("1", JobTestSupport.call(new ApiRequest("mobileapi.member.receiver")).getJSONArray("data")
                .getJSONObject(0).getString("card_pic_pass"));

        // The editor is finished so the confirm screen is the one being driven again.
        edit.finish();
        confirm.findViewById(R.id.confirm_order_submit).performClick();
        View payState = confirm.findViewById(R.id.confirm_order_paystate);
        ShopServerRule.awaitUi(() -> payState.getVisibility() == View.VISIBLE);
        assertEquals(confirm.getString(R.string.confirm_order_pay_failed),
                ((TextView) confirm.findViewById(R.id.confirm_order_pay_state_text)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void groupBuyOrderPaidThroughAlipayOpensItsGroup() throws Exception {
        JobTestSupport.login();
        JobTestSupport.call(new ApiRequest("mobileapi.cartgroupbuy.addCart").addParam("product_id", "1031").addParam("czis_groupbuy", "1"));
        JSONObject data = JobTestSupport.call(new ApiRequest("mobileapi.cartgroupbuy.checkout").addParam("isfastbuy", "true")
                .addParam("storehouse_id", "3").addParam("czgroupbuy", "1")).getJSONObject("data");
        // As the group-buy screens open it (GroupPurchaseFragment).
        data.put("tip", new JSONArray().put(new JSONObject().put("tip_id", data.optString("storehouse_id")).put("tip_name", "")));
        Intent intent = AgentActivity.newIntent(RuntimeEnvironment.getApplication(), 406).putExtra(EXTRA + "EXTRA_DATA", data.toString())
                .putExtra(EXTRA + "COUPON_DATA", data.getJSONArray("coupon_lists").toString()).putExtra(EXTRA + "EXTRA_VALUE", "true");
        // The server replacement offers no Alipay and the stand-in never pays: both are set here, in the test only.
        Field payments = ShopServer.class.getDeclaredField("payments");
        payments.setAccessible(true);
        ((Map<String, JSONObject>) payments.get(shop.server)).put("malipay", new JSONObject().put("app_id", "malipay")
                .put("app_display_name", "支付宝").put("app_pay_type", "online"));
        // PayTask keeps a static result. The old value is saved here and restored in finally, so
        // other tests see it unchanged.
        Field result = PayTask.class.getDeclaredField("result");
        result.setAccessible(true);
        Object unpaid = result.get(null);
        result.set(null, "resultStatus={9000};memo={};result={}");
        try {
            AgentActivity confirm = open(intent);
            ListView list = confirm.findViewById(android.R.id.list);
            ViewGroup payItems = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.confirm_order_pay_items);
            // The payment row shows two methods once the added one is loaded.
            ShopServerRule.awaitUi(() -> payItems.getChildCount() == 2);
            // The bonded storehouse ships free and hides its delivery row: wait for its options themselves.
            Field options = ConfirmOrderFragment.class.getDeclaredField("shippingList");
            options.setAccessible(true);
            Object screen = confirm.getSupportFragmentManager().getFragments().get(0);
            ShopServerRule.awaitUi(() -> options.get(screen) != null);
            // The second payment item is the added Alipay method.
            payItems.getChildAt(1).performClick();
            confirm.findViewById(R.id.confirm_order_submit).performClick();

            Intent group = started(confirm, 518);
            assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
            assertEquals(confirm.getString(R.string.confirm_order_pay_offline),
                    ((TextView) confirm.findViewById(R.id.confirm_order_pay_state_text)).getText().toString());
            JSONObject order = JobTestSupport.call(new ApiRequest("mobileapi.member.orders")).getJSONObject("data")
                    .getJSONArray("orders").getJSONObject(0);
            // Route 518 opens with the password of the group that the paid order started.
            assertEquals(order.getString("groupbuy_password"), group.getStringExtra(EXTRA + "EXTRA_VALUE"));
            assertTrue(confirm.isFinishing());
        } finally {
            result.set(null, unpaid);
        }
    }

    @Test
    public void ordersTabsOrderDetailAndLogistics() throws Exception {
        JobTestSupport.login(); // the seed member has a paid, shipped order and an unpaid one
        AgentActivity orders = JobTestSupport.openRoute(279, null);
        ListView list = orders.findViewById(R.id.account_orders_list);
        ShopServerRule.awaitUi(() -> list.getCount() == 2);

        orders.findViewById(R.id.account_orders_paying).performClick();
        ShopServerRule.awaitUi(() -> list.getCount() == 1);
        assertEquals("订单号：20240501000002", ((TextView) row(list, 0).findViewById(R.id.account_orders_item_id)).getText().toString());
        // The pay button of the unpaid order answers with a toast rather than a payment screen.
        row(list, 0).findViewById(R.id.account_orders_item_pay).performClick();
        ShopServerRule.awaitUi(() -> ShadowToast.getLatestToast() != null);
        assertEquals("订单未支付，请联系客服线下付款", ShadowToast.getTextOfLatestToast());

        orders.findViewById(R.id.account_orders_shipped).performClick();
        ShopServerRule.awaitUi(() -> list.getCount() == 1 && ((TextView) row(list, 0).findViewById(R.id.account_orders_item_id))
                .getText().toString().equals("订单号：20240501000001"));
        list.performItemClick(row(list, 0), 0, 0);
        Intent detail = started(orders, 306);
        assertEquals("20240501000001", detail.getStringExtra(EXTRA + "EXTRA_CLASS_ID"));
        // Besides the extra, the order id is also kept in the application's data object.
        assertEquals("20240501000001", AgentApplication.getInstance(orders).data.getString("order_id"));

        // The order detail as its launch sites open it: the order handed over, its id in EXTRA_CLASS_ID.
        AgentActivity detailScreen = JobTestSupport.openRoute(373, new Intent().putExtra(EXTRA + "EXTRA_CLASS_ID", "20240501000001"));
        TextView info = detailScreen.findViewById(R.id.order_detail_info);
        assertTrue(info.getText().toString().startsWith("订单编号：20240501000001"));
        ShopServerRule.awaitUi(() -> info.getText().toString().endsWith("已支付 已发货"));
        detailScreen.findViewById(R.id.order_detail_logistics).performClick();
        AgentActivity logistics = open(started(detailScreen, 374));
        TextView carrier = logistics.findViewById(R.id.account_logistics_name);
        awaitText(carrier, "顺丰速运:SF1234567890");
        assertEquals("2024-05-04", ((TextView) logistics.findViewById(R.id.account_logistics_time)).getText().toString());
        // Worked example: 1 header + 3 stations + 2 goods = 6 rows.
        assertEquals(1 + 3 + 2, ((ListView) logistics.findViewById(android.R.id.list)).getAdapter().getCount()); // header, 3 stations, 2 goods

        AgentActivity track = JobTestSupport.openRoute(310, new Intent().putExtra("orderId", "20240501000001"));
        awaitText((TextView) track.findViewById(R.id.account_logistics_id), "运单编号：SF1234567890");
        // The tracking route has the header and the 3 stations, but no goods rows.
        assertEquals(1 + 3, ((ListView) track.findViewById(android.R.id.list)).getAdapter().getCount());
        assertFalse(track.findViewById(R.id.load_view).isShown()); // it loads under a dialog, not this overlay
    }

    /**
     * Encodes a 40 × 25 bitmap as real PNG bytes, so the certify screen gets an image it can
     * decode.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The confirm order screen as the cart's checkout button opens it. */
    private static AgentActivity confirmFromCart() throws Exception {
        AgentActivity cart = JobTestSupport.openRoute(264, null);
        ListView list = cart.findViewById(R.id.cart_list);
        // Waits for the cart to fill before checkout, because an empty cart refuses checkout.
        ShopServerRule.awaitUi(() -> list.getCount() > 0);
        cart.findViewById(R.id.cart_checkout).performClick();
        return open(await(cart));
    }

    /** Waits for the payment methods of the confirm order screen, the first one chosen. */
    private static void awaitPaymentChosen(AgentActivity confirm) throws Exception {
        ListView list = confirm.findViewById(android.R.id.list);
        // The last adapter row holds the payment items. The wait ends only when the first item's
        // checkbox is checked.
        ViewGroup payments = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.confirm_order_pay_items);
        ShopServerRule.awaitUi(() -> payments.getChildCount() > 0
                && ((CheckBox) payments.getChildAt(0).findViewById(R.id.confirm_order_pay_checkbox)).isChecked());
    }

    /** The intent of the route the activity has just started. */
    private static Intent started(Activity starter, int code) throws Exception {
        Intent intent = await(starter);
        // Unlike GroupBuyJobsTest, this reads the key from AgentActivity.EXTRA_FRAGMENT.
        assertEquals(code, intent.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
        return intent;
    }

    private static AgentActivity open(Intent intent) {
        return Robolectric.buildActivity(AgentActivity.class, intent).setup().get();
    }

    /** Hands the finished screen's result back to the activity that asked for it. */
    private static void giveBack(Activity starter, Intent request, Activity screen) {
        // The screen must have finished, or its result code and intent would not be final.
        assertTrue(screen.isFinishing());
        shadowOf(starter).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** "￥" + the server's cart.total for the current cart with these choices. */
    private static String serverTotal(String addrId, String dtId, boolean tax, int points) throws Exception {
        // The storehouse is fixed at "1" and isfastbuy at false, which matches the ordinary cart
        // of product 1071. The address and shipping JSON is built by joining strings, so the ids
        // must not contain quotes.
        JSONObject data = JobTestSupport.call(new ApiRequest("mobileapi.cart.total").addParam("isfastbuy", "false")
                .addParam("storehouse_id", "1").addParam("address", "{\"addr_id\":\"" + addrId + "\"}")
                .addParam("shipping", "{\"dt_id\":\"" + dtId + "\"}").addParam("is_tax", String.valueOf(tax))
                .addParam("point", String.valueOf(points))).getJSONObject("data");
        return "￥" + data.getString("total_amount_withfee");
    }

    private static void awaitText(TextView view, String text) throws Exception {
        ShopServerRule.awaitUi(() -> text.equals(view.getText().toString()));
    }

    private static double money(String text) {
        // Only "￥" is removed. Text with any other prefix throws NumberFormatException.
        return Double.parseDouble(text.replace("￥", ""));
    }

    private static Intent await(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // A one-element array carries the intent out of the lambda. getNextStartedActivity takes
        // each start it returns, so later calls see only later starts.
        ShopServerRule.awaitUi(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
