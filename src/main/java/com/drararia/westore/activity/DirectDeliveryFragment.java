/*
 * Shows a two-column goods grid with a horizontal category bar above it, filled page by page from
 * the "mobileapi.goods.getjapsend" request. initData takes the category and title from the
 * launching intent, and initView wires both lists and starts the first refresh load. loadGoods
 * checks and updates the paging fields, then passes a GoodsListCallback to ApiClient. That
 * callback builds the request from those fields and merges the response into the goodsItems and
 * categories lists the adapters display. Scrolling both asks for the next page near the end of the
 * grid and slides the category bar out or back in by accumulated scroll distance.
 */
package com.drararia.westore.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import adapter.CategoryAdapter;
import adapter.GoodsAdapter;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 海外直邮
 */
public class DirectDeliveryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Load-more advances pageNo and appends the page to the list; refresh resets pageNo to 1 and
     * replaces the list.
     */
    private static final int MODE_LOAD_MORE = 1;
    private static final int MODE_REFRESH   = 2;
    /**
     * When null or empty, no cat_id parameter is sent. It is set from the intent and again on each
     * category tap.
     */
    private String categoryId;

    private RecyclerView              classificationList = null;
    private RecyclerView              goodsList          = null;
    private List<JSONObject>          goodsItems         = null;
    private List<JSONObject>          categories         = null;
    private GoodsAdapter              goodsAdapter       = null;
    private CategoryAdapter           categoryAdapter    = null;
    private SwipeRefreshLayout        refreshLayout      = null;
    private GridLayoutManager         gridLayoutManager  = null;

    /**
     * 1-based page number. buildRequest sends whatever value this holds when it runs.
     */
    private int     pageNo           = 1;
    /**
     * Sent as page_size and also used to detect the last page in applyGoodsItems.
     */
    private int     pageSize         = 20;
    /**
     * While true, loadGoods ignores every call, refresh included. Only onRefresh and a category
     * tap clear it.
     */
    private boolean noMoreData       = false;
    /**
     * Set when a request starts and cleared in onResponse. It only holds back load-more; a refresh
     * still goes through.
     */
    private boolean loading          = false;
    /**
     * Records whether the bar is shown, so each slide animation runs once per change of state.
     */
    private boolean categoryBarVisible = true;
    /**
     * Sums dy only in the direction that would flip the bar; a value beyond 25 in either direction
     * flips it.
     */
    private float   scrollOffset     = 0f;
    private float   lastTouchY;
    private float   dragStartY = 0f;
    private float   dragEndY   = 0f;

    @Override
    public void initData(Bundle bundle) {
        super.initData(bundle);
        // 从启动活动页传递参数
        Intent intent = activity.getIntent();
        // May be null when the launcher passed no category, which later leaves cat_id out of the
        // request.
        categoryId = intent.getStringExtra("com.drararia.westore.EXTRA_VALUE");
        String title = intent.getStringExtra("com.drararia.westore.EXTRA_TITLE");
        titleBar.setShowTitleBar(true);
        // A missing or empty title extra falls back to the fixed title.
        if (TextUtils.isEmpty(title)) {
            titleBar.setTitle("日本直邮");
        } else
            titleBar.setTitle(title);
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_direct_delivery, null);
        // 分类条
        classificationList = (RecyclerView) rootView.findViewById(R.id.rcv_classification);
        // 商品列表
        goodsList = (RecyclerView) rootView.findViewById(R.id.rcv_goods);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_goods);
        refreshLayout.setOnRefreshListener(this);
        // 分类条初始化
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        classificationList.setLayoutManager(layoutManager);
        // 商品列表初始化
        gridLayoutManager = new GridLayoutManager(activity, 2);
        // Position 0 spans both columns and every later item takes one, so the first item is full
        // width and the rest sit in pairs.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0)
                    return 2;
                return 1;
            }
        });
        goodsList.setLayoutManager(gridLayoutManager);
        // 分类条目初始化
        categories = new ArrayList<JSONObject>();
        categoryAdapter = new CategoryAdapter(activity, categories);
        categoryAdapter.setListener(new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategorySelected(String catId) {
                // noMoreData must be cleared first, otherwise loadGoods would ignore the reload
                // once the previous category ran out of pages. Passing true shows the loading
                // overlay and puts the response's cats in the bar in place of the old ones.
                DirectDeliveryFragment.this.categoryId = catId;
                noMoreData = false;
                loadGoods(MODE_REFRESH, true);
            }
        });
        classificationList.setAdapter(categoryAdapter);
        // 商品条目初始化
        goodsItems = new ArrayList<JSONObject>();
        goodsAdapter = new GoodsAdapter(activity, goodsItems);
        goodsList.setAdapter(goodsAdapter);
        goodsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The listener is attached to goodsList, so this is the same manager as
                // gridLayoutManager.
                GridLayoutManager scrolledLayoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
                int firstVisiblePosition = scrolledLayoutManager.findFirstVisibleItemPosition();
                // Fires while scrolling down once the last visible position reaches the
                // second-to-last item. With 20 items, a last visible position of 18 gives 18 >= 18
                // and asks for the next page. Repeat calls during that request are dropped by the
                // loading check.
                if (gridLayoutManager.findLastVisibleItemPosition() >= (gridLayoutManager.getItemCount() - 2) && dy > 0) {
                    loadGoods(MODE_LOAD_MORE, false);
                }
                // 滚到顶部时显示分类条，否则按累计滚动距离显示或隐藏
                if (firstVisiblePosition == 0) {
                    if (!categoryBarVisible) {
                        categoryBarVisible = true;
                        slideCategoriesIn();
                    }
                } else {
                    // The check runs before this event's dy is added. With dy 10 per event, the
                    // offset reaches 30 after the third event, and the bar hides on the fourth.
                    // Resetting to 0 makes the opposite direction count from zero.
                    if (scrollOffset > 25 && categoryBarVisible) {
                        categoryBarVisible = false;
                        slideCategoriesOut();
                        scrollOffset = 0;
                    }
                    if (scrollOffset < -25 && !categoryBarVisible) {
                        categoryBarVisible = true;
                        slideCategoriesIn();
                        scrollOffset = 0;
                    }
                }
                // Movement that doesn't push toward a flip is ignored rather than subtracted.
                // Scrolling up while the bar is shown leaves the sum as it is.
                if ((categoryBarVisible && dy > 0) || (!categoryBarVisible && dy < 0)) {
                    scrollOffset += dy;
                }
            }
        });
        // The first load shows the loading overlay and fills the category bar from the response.
        loadGoods(MODE_REFRESH, true);
    }

    @Override
    public void onRefresh() {
        // Passing false skips the loading dialog, because the swipe spinner is already showing,
        // and keeps the current categories.
        noMoreData = false;
        loadGoods(MODE_REFRESH, false);
    }

    /**
     * 发起接口请求
     */
    private void loadGoods(int mode, boolean refreshRequest) {
        // Nothing happens when noMoreData is set. Load-more is dropped while a request is in
        // flight, but a refresh is not.
        if (!noMoreData && !(mode == MODE_LOAD_MORE && loading)) {
            loading = true;
            if (mode == MODE_REFRESH) {
                pageNo = 1;
            } else if (mode == MODE_LOAD_MORE) {
                // The page number is advanced before the request is built, so the request asks for
                // the new page.
                pageNo++;
            }
            ApiTask task = new ApiTask();
            ApiCallback callbacks[] = new ApiCallback[1];
            // The callback keeps this call's flags, so the response is handled by the mode it was
            // requested with even if later calls change the fields.
            callbacks[0] = new GoodsListCallback(refreshRequest, mode);
            ApiClient.execute(task, callbacks);
        }
    }

    /**
     * One instance per request, carrying that request's overlay flag and mode.
     */
    class GoodsListCallback implements ApiCallback {
        private boolean refreshRequest = false;
        private int     requestMode    = MODE_REFRESH;

        public GoodsListCallback(boolean refreshRequest, int requestMode) {
            this.refreshRequest = refreshRequest;
            this.requestMode = requestMode;
        }

        @Override
        public void onResponse(String response) {
            // Cleared before any parsing, so a rejected or unparsable response still lets the next
            // load-more run.
            loading = false;
            // Pairs with the showLoadingDialog call in buildRequest.
            if (refreshRequest) {
                hideLoadingDialog();
            }
            // Stops the spinner started by a swipe on onRefresh.
            if (null != refreshLayout && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            // 解析数据
            try {
                JSONObject json = new JSONObject(response);
                if (ApiClient.checkResponse(activity, json)) { // 请求成功

                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {

                        JSONObject items = data.optJSONObject("items");
                        // Skips the merge when "items" is absent or its "item" entry is null,
                        // leaving the grid as it was.
                        if (null != items && !items.isNull("item")) {
                            applyGoodsItems(items, requestMode);
                        }

                        // Categories are replaced only for requests made with the overlay: the
                        // first load and category taps.
                        if (refreshRequest) {
                            JSONArray cats = data.optJSONArray("cats");
                            if (null != cats) {
                                appendCategories(cats);
                            }
                        }
                    }
                }
            } catch (JSONException e) {    // json数据解析错误
                // A parse failure is only printed; both lists keep their previous contents.
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            if (refreshRequest) {
                showLoadingDialog();
            }
            ApiRequest request = new ApiRequest("mobileapi.goods.getjapsend");
            request.addParam("storehouse_id", "2");
            request.addParam("page_no", "" + pageNo);
            request.addParam("page_size", "" + pageSize);
            // cat_id is added only for a non-empty categoryId, so the first load without an extra
            // asks for all goods.
            if (!TextUtils.isEmpty(categoryId))
                request.addParam("cat_id", categoryId);
            return request;
        }
    }

    private void appendCategories(JSONArray cats) {
        // An empty array leaves the bar untouched; otherwise the entries replace the existing
        // ones.
        if (cats.length() > 0) {
            categories.clear();
            int i = 0;
            while (i < cats.length()) {
                // org.json returns null for entries that aren't objects, so such entries are added
                // as null.
                JSONObject category = cats.optJSONObject(i);
                categories.add(category);
                i++;
            }
            // The adapter is handed the same list instance it was built with.
            categoryAdapter.setItems(categories);
        }
    }

    private void applyGoodsItems(JSONObject items, int request_mode) {
        JSONArray itemArray = items.optJSONArray("item");
        if (null != itemArray) {
            // With pageSize 20, a page of 18 or fewer items marks the end, while 19 or 20 allow
            // another load-more.
            if (itemArray.length() < pageSize - 1) {
                noMoreData = true;
            }
            if (itemArray.length() > 0) {
                // 数据长度大于阈值才显示
                if (request_mode == MODE_REFRESH) { //  下拉刷新,清除已有数据
                    // Load-more skips this and appends after the existing items.
                    goodsItems.clear();
                }
                int i = 0;
                while (i < itemArray.length()) {
                    JSONObject item = itemArray.optJSONObject(i);
                    goodsItems.add(item);
                    i++;
                }
            } else if (request_mode == MODE_REFRESH) {
                // An empty page clears the list only on refresh.
                goodsItems.clear();
            }
            goodsAdapter.setItems(goodsItems);
        }
    }

    private void slideCategoriesOut() {
        // Always starts from 0 and moves up by the bar's current height over 500 ms, whatever the
        // bar's translation is at that moment.
        ObjectAnimator animator = ObjectAnimator.ofFloat(classificationList, "translationY", 0, -classificationList.getHeight());
        animator.setDuration(500);
        animator.start();
    }

    private void slideCategoriesIn() {
        // Mirrors slideCategoriesOut, starting one bar height above and ending at 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(classificationList, "translationY", -classificationList.getHeight(), 0);
        animator.setDuration(500);
        animator.start();
    }
}
