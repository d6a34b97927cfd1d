/*
 * Shows group-buy goods in a paged list with pull-to-refresh and load-more on scroll, and starts
 * purchases from a row or through a group password. Each server call passes ApiClient a callback
 * whose buildRequest makes the request and whose onResponse handles the reply. GoodsListCallback
 * fills goodsList, which the adapter shares, and advances page and noMoreData. A password lookup
 * chains into add-to-cart, which chains into checkout, which opens the order screen. The
 * checkingOut flag is raised when an add-to-cart request is built and blocks row taps until a
 * failure path or onStart clears it.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.ApiClient;
import com.drararia.westore.widget.ColorDividerDecoration;

import adapter.GroupBuyAdapter;

import app.account.DialogUtil;

import app.model.StringUtils;

import api.ApiRequest;
import api.ApiTask;
import api.ApiCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupPurchaseFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, GroupBuyAdapter.OnChildClickListener, GroupBuyAdapter.OnBuyClickListener {

    private RecyclerView recyclerView = null;
    private GroupBuyAdapter adapter = null;
    private List<JSONObject> goodsList = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Number of pages loaded so far. loadGoods asks for page + 1, and GoodsListCallback increments
     * it only when a page returns items. A first-mode load resets it to 0, so the first load in
     * onViewCreated replaces the starting value of 1.
     */
    private int page = 1;
    /**
     * Also the threshold for the last page: a reply with fewer items than this sets noMoreData.
     */
    private int pageSize = 10;//每次拉取的数量
    /**
     * Once true, load-more calls return early; only a first-mode load clears it.
     */
    private boolean noMoreData = false;
    /**
     * The list request in flight, if any. Its running flag keeps loads from overlapping, which
     * matters because onScrolled fires many times while the end of the list is visible.
     */
    private ApiTask currentRequest = null;
    private LinearLayoutManager layoutManager = null;
    /**
     * Reassigned each time the dialog is built, and read by that dialog's OK handler.
     */
    private EditText passwordInput = null;
    private ImageView gotoTopView;

    /**
     * Overlay shown while add-to-cart and checkout requests are built, and hidden when their
     * replies arrive.
     */
    private View loadView = null;

    /**
     * True from the moment an add-to-cart request is built until a failure path or onStart resets
     * it. A successful checkout leaves it set while the order screen is open.
     */
    private boolean checkingOut = false;

    /**
     * Reload from the first page; the list is cleared when the reply arrives.
     */
    private static final int MODE_FIRST = 1;
    /**
     * Append the next page to the list.
     */
    private static final int MODE_SECOND = 2;

    /**
     * Time of the last accepted buy tap, used by the two-second guard in onBuyClick.
     */
    private long lastBuyClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    @SuppressLint("InflateParams")
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_purchase, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 列表
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_blue_light, android.R.color.holo_purple);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        ColorDividerDecoration decoration = new ColorDividerDecoration(getContext(), 0, 20, getResources().getColor(R.color.westore_gray_bgcolor));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is handed this same list, so callbacks change goodsList and then call
        // setData to show it.
        goodsList = new ArrayList<>();
        adapter = new GroupBuyAdapter(getContext(), goodsList);
        recyclerView.setAdapter(adapter);
        adapter.setBuyListener(this);
        adapter.setChildListener(this);

        gotoTopView=(ImageView)view.findViewById(R.id.fragment_main_goto_top);
        gotoTopView.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads more only while scrolling down with the last row visible; with 10 rows,
                // position 9 >= 10 - 1 triggers it. loadGoods drops repeat triggers while a
                // request runs or after noMoreData is set.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
                    loadGoods(MODE_SECOND);
                }
            }
        });

        loadView = view.findViewById(R.id.load_view);
        // Swallows clicks so they do not reach the views underneath
        loadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        View joinButton = view.findViewById(R.id.btn_join);
        joinButton.setOnClickListener(this);
        // The first load starts before the spinner is shown. showRefreshing posts its change to
        // the view's queue, and GoodsListCallback hides the spinner when the reply arrives.
        loadGoods(MODE_FIRST);
        showRefreshing();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the checkout guard each time the fragment starts, such as on return from the
        // order screen, so row taps work again.
        checkingOut = false;
    }

    /**
     * Posting to the view queues setRefreshing on the UI thread; the isRefreshing check skips the
     * post when the spinner is already on.
     */
    private void showRefreshing() {
        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }
    }

    private void hideRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        loadGoods(MODE_FIRST);
    }

    private void showLoadView() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadView != null && loadView.getVisibility() == View.GONE) {
                    loadView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns early when the fragment has no activity, as after it is detached, since
     * runOnUiThread needs one.
     */
    private void hideLoadView() {
        if (this.getActivity() == null) {
            return;
        }
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadView != null && loadView.getVisibility() == View.VISIBLE) {
                    loadView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Drops the call while a list request runs, whatever the mode, so a refresh during load-more
     * does nothing. First mode resets page to 0 and noMoreData before the noMoreData check, then
     * asks for page + 1. After a reset that is page 1; after one full page of 10 items,
     * GoodsListCallback has set page to 1, so the next load asks for page 2.
     */
    private void loadGoods(int mode) {
        if (currentRequest != null && currentRequest.running) {
            return;
        }
        if (mode == MODE_FIRST) {
            page = 0;
            noMoreData = false;
        }
        if (noMoreData) {
            return;
        }
        // A new task for each load, kept so the next call can see whether this one is still
        // running.
        currentRequest = new ApiTask();
        ApiClient.execute(currentRequest, new ApiCallback[]{new GoodsListCallback(page + 1, mode)});
    }

    @Override
    public void onClick(View view) {
        // The join button opens the password dialog; the go-to-top view jumps the list back to its
        // first row.
        switch (view.getId()) {
            case R.id.btn_join:
                showPasswordDialog();
                break;
            case R.id.fragment_main_goto_top:
                recyclerView.scrollToPosition(0);
                break;
        }
    }

    /**
     * Builds a new dialog on each call. OK rejects an empty password with a toast; otherwise it
     * dismisses the dialog and sends the text to PasswordBuyCallback. Cancel only dismisses.
     */
    private void showPasswordDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.Theme_dialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_buy_layout, null);
        passwordInput = (EditText) view.findViewById(R.id.et_group_password);
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordInput == null || TextUtils.isEmpty(passwordInput.getText())) {
                    Toast.makeText(getContext(), "口令有误", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                ApiClient.execute(new ApiTask(), new ApiCallback[]{new PasswordBuyCallback(passwordInput.getText().toString())});
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Integer division runs before the float cast. For example, a screenWidth of 361 gives 361
        // / 3 * 2 = 240, which dpToPx then converts.
        params.width = StringUtils.dpToPx(getContext(), (float) (AgentApplication.screenWidth / 3 * 2));
        dialog.getWindow().setAttributes(params);
        // Opens the keyboard along with the dialog and resizes the window to make room for it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    @Override
    public void onBuyClick(int position) {
        // Accepts a tap only if more than 2000 ms have passed since the last accepted one. With a
        // tap accepted at 10000, a tap at 11500 (gap 1500) is dropped and one at 12001 is
        // accepted. Dropped taps do not move the time forward.
        long now = System.currentTimeMillis();
        if (now - lastBuyClickTime > 2000) {
            lastBuyClickTime = now;
        } else {
            return;
        }
        JSONObject itemData = adapter.getItemData(position);
        String id = itemData.optString("goods_id");
        // Three states stop with a centered toast: sold out, ended and not yet started. Any other
        // state, including an empty one, goes on to open the goods screen.
        JSONObject czgroupbuy_state = itemData.optJSONObject("czgroupbuy_state");
        String state = czgroupbuy_state.optString("state");
        Toast toast;
        if ("nostore".equals(state)) {
            toast = Toast.makeText(getContext(), "该商品已抢光", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        } else if ("ended".equals(state)) {
            toast = Toast.makeText(getContext(), "该商品已结束", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        } else if ("comming".equals(state)) {
            toast = Toast.makeText(getContext(), "还未开团，敬请期待", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // Opens the AgentActivity screen for 407, passing the goods id and the group marker "1".
        startActivity(AgentActivity.newIntent(getActivity(), 407)
                .putExtra("com.drararia.westore.EXTRA_CLASS_ID", id).putExtra("com.drararia.westore.MAIN_GROUP", "1"));
    }

    /**
     * Ignored while a checkout is under way. Takes the product of the first SKU and the goods'
     * storehouse, and adds to the cart without a password only when both are non-empty; a row with
     * no SKUs does nothing.
     */
    @Override
    public void onChildClick(final int position) {
        if (checkingOut) {
            return;
        }
        JSONObject goods = adapter.getItemData(position);
        JSONArray skus = goods.optJSONArray("skus");
        if (skus != null && skus.length() > 0) {
            String productId = skus.optJSONObject(0).optString("product_id");
            String storehouseId = goods.optString("storehouse_id");
            if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(storehouseId)) {
                ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddCartCallback(productId, storehouseId, null)});
            }
        }
    }


    /**
     * Looks up goods by group password, then adds that goods' first SKU to the cart with the same
     * password. An empty product or storehouse shows the wrong-password toast; a reply missing
     * data or skus throws, and the catch shows the same toast. Every failure path hides the
     * spinner that buildRequest showed.
     */
    class PasswordBuyCallback implements ApiCallback {

        private String password;

        public PasswordBuyCallback(String pwd) {
            password = pwd;
        }

        @Override
        public void onResponse(String resultString) {
            try {
                JSONObject response = new JSONObject(resultString);
                if (ApiClient.checkResponse(getContext(), response)) {
                    JSONObject data = response.optJSONObject("data");
                    String storehouseId = data.optString("storehouse_id");
                    JSONArray skus = data.optJSONArray("skus");
                    String productId = skus.optJSONObject(0).optString("product_id");
                    if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(storehouseId)) {
                        ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddCartCallback(productId, storehouseId, password)});
                    } else {
                        hideRefreshing();
                        Toast.makeText(getContext(), "口令有误", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hideRefreshing();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideRefreshing();
                Toast.makeText(getContext(), "口令有误", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showRefreshing();
            return new ApiRequest("mobileapi.groupbuy.get_goods_bypwd")
                    .addParam("password", password);
        }
    }

    class AddCartCallback implements ApiCallback {

        private String productId;
        private String storehouseId;
        /**
         * Null for a row tap and the password for a password purchase; it selects the
         * czis_groupbuy value sent.
         */
        private String groupPassword;

        public AddCartCallback(String pid, String shId, @Nullable String pwd) {
            productId = pid;
            storehouseId = shId;
            groupPassword = pwd;
        }

        /**
         * Hides the overlay on reply. On success the spinner stays on and checkingOut stays true
         * while CheckoutCallback runs for the same storehouse; any failure clears both.
         */
        @Override
        public void onResponse(String resultString) {
            hideLoadView();
            try {
                JSONObject response = new JSONObject(resultString);
                if (ApiClient.checkResponse(getContext(), response)) {
                    ApiClient.execute(new ApiTask(), new ApiCallback[]{new CheckoutCallback(storehouseId)});
                } else {
                    hideRefreshing();
                    checkingOut = false;
                }
            } catch (Exception e) {
                checkingOut = false;
                e.printStackTrace();
                hideRefreshing();
                Toast.makeText(getContext(), "结算失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Raised before the request goes out, so onChildClick ignores further row taps during
            // add-to-cart and checkout.
            checkingOut = true;
            showLoadView();
            showLoadView();
            showRefreshing();
            ApiRequest request = new ApiRequest("mobileapi.cartgroupbuy.addCart")
                    .addParam("product_id", productId);
            // A null or empty password sends "1"; otherwise "2" is sent along with the password.
            if (TextUtils.isEmpty(groupPassword))
                request.addParam("czis_groupbuy", "1");
            else
                request.addParam("czis_groupbuy", "2").addParam("czgroupbuy_password", groupPassword);
            return request;
        }
    }

    /**
     * Confirm action of the user-info error dialog in CheckoutCallback; it opens the screen for
     * 400.
     */
    class OpenGroupOrderListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startActivity(AgentActivity.newIntent(getActivity(), 400)
            );
        }
    }

    /**
     * Runs a fast-buy group checkout for one storehouse and opens the order screen with the
     * result.
     */
    class CheckoutCallback implements ApiCallback {

        private String storehouseId;

        public CheckoutCallback(String sdid) {
            storehouseId = sdid;
        }

        @Override
        public void onResponse(String resultString) {
            hideLoadView();
            hideRefreshing();
            try {
                JSONObject value = new JSONObject(resultString);
                // On success the data object must be present. Its coupon_lists array, if any, is
                // passed on as a JSON string (empty otherwise). A one-element tip array holding
                // the storehouse id and an empty name is added before the whole data object goes
                // to the screen for 406.
                if ("succ".equals(value.optString("rsp")) && !value.isNull("data")) {
                    String couponData = "";
                    JSONObject data = value.optJSONObject("data");
                    if (data.optJSONArray("coupon_lists") != null) {
                        couponData = data.optJSONArray("coupon_lists").toString();
                    }

                    JSONObject tip = new JSONObject();
                    tip.put("tip_id", data.optString("storehouse_id"));
                    tip.put("tip_name", "");
                    JSONArray tiparr = new JSONArray();
                    tiparr.put(0, tip);
                    data.put("tip", tiparr);

                    startActivity(AgentActivity.newIntent(getActivity(), 406)
                            .putExtra("com.drararia.westore.EXTRA_DATA", data.toString())
                            .putExtra("com.drararia.westore.COUPON_DATA", couponData)
                            .putExtra("com.drararia.westore.EXTRA_VALUE", "true")
                    );
                } else {
                    // Failure releases the row-tap guard. Only a fail reply whose res is
                    // user_info_error shows a dialog, with the data text as its message and an
                    // OpenGroupOrderListener.
                    checkingOut = false;
                    String note = value.isNull("data") ? "" : value.optString("data");
                    if ("fail".equals(value.optString("rsp")) && "user_info_error".equals(value.optString("res"))) {
                        DialogUtil.showDialog(getActivity(), note, "Cancel", "OK", null,
                                new OpenGroupOrderListener(), false, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                checkingOut = false;
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showRefreshing();
            showLoadView();
            return new ApiRequest("mobileapi.cartgroupbuy.checkout")
                    .addParam("isfastbuy", "true")
                    .addParam("czgroupbuy", "1")
                    .addParam("storehouse_id", storehouseId);
        }
    }

    /**
     * Requests one page of the goods list and merges it into goodsList.
     */
    class GoodsListCallback implements ApiCallback {

        /**
         * 1-based page number sent to the server, fixed when the callback is created.
         */
        private int pageNo = 0;
        /**
         * Holds the load mode despite its name; MODE_FIRST clears the list on reply.
         */
        private int isRefresh = 1;

        public GoodsListCallback(int p, int r) {
            pageNo = p;
            isRefresh = r;
        }

        @Override
        public void onResponse(String resultString) {
            hideRefreshing();
            try {
                // The clear runs before parsing, so a first-mode reply that fails the response
                // check still leaves the list empty when setData runs.
                if (isRefresh == MODE_FIRST) {
                    goodsList.clear();
                }
                JSONObject response = new JSONObject(resultString);
                if (ApiClient.checkResponse(getContext(), response)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray items = data.optJSONArray("items");
                        if (items != null) {
                            // A short page marks the end. With pageSize 10, a reply of 7 items
                            // sets noMoreData, while exactly 10 leaves another load allowed; that
                            // load may return 0 items, which sets the flag without advancing page.
                            if (items.length() < pageSize) {
                                noMoreData = true;
                            }
                            if (items.length() > 0) {
                                page++;
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.optJSONObject(i);
                                    goodsList.add(item);
                                }
                            }
                        }
                    }
                }
                adapter.setData(goodsList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.groupbuy.get_all_list")
                    .addParam("page_size", "" + pageSize)
                    .addParam("page_no", pageNo + "");
        }
    }

    /**
     * Public entry point that reloads from the first page, the same as pull-to-refresh.
     */
    public void refresh() {
        loadGoods(MODE_FIRST);
    }
}
