/*
 * Shows a pull-to-refresh grid of goods that the user narrows with four drop-down filter panels
 * (category, brand, country, storehouse) and orders with four sort tabs, loading further pages
 * while scrolling. onCreate reads a country id and name from the launching intent. initView wires
 * the views, requests the filter lists once through FilterCallback, and starts the first goods
 * load by calling the sort listener as if the default tab were tapped. Every filter tap, sort tap
 * or pull-down ends in loadGoods, which starts one ApiTask whose callback appends parsed GoodsItem
 * objects to goodsList and refreshes GoodsAdapter. The fields apiTask, pageNo, loading and
 * allLoaded are shared by loadGoods, the scroll listener and the callbacks, and together decide
 * whether another page may be requested.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.dropmenu.ConstellationAdapter;
import com.drararia.westore.dropmenu.DropDownMenu;
import com.drararia.westore.ui.HeaderGridView;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshGridView;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import view.ViewUtils;
import model.BrandItem;
import model.CategoryItem;
import model.CountryItem;
import model.GoodsItem;
import model.StorehouseItem;
import app.model.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListFragment8 extends BaseFragment {

    /**
     * Chooses the callback in loadGoods: true sends the request through SalesGoodsCallback, false
     * through GoodsListCallback. Every branch of sortClickListener sets it to false before
     * loading.
     */
    private boolean sortByDefault = true;

    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions = null;
    private TextView titleView;
    private GoodsAdapter goodsAdapter;
    /**
     * Backing list of GoodsAdapter. It is cleared when page 1 is requested and appended to by
     * parseGoodsItems and SalesGoodsCallback. GoodsListCallback compares its size with
     * totalResults to detect the end.
     */
    private ArrayList<GoodsItem> goodsList = new ArrayList<GoodsItem>();
    private PullToRefreshGridView goodsListView;

    private RelativeLayout sortDefaultView;
    private RelativeLayout sortPriceView;
    private RelativeLayout sortSalesView;
    private RelativeLayout sortHotView;
    private View selectedTabView;

    /**
     * Sort expression sent as orderby. It is null until the first sort tap. The price and sales
     * branches read its current value to decide which direction comes next.
     */
    private String orderBy;
    /**
     * Set true only by GoodsListCallback when the list already holds totalResults items, and reset
     * on each page-1 load. While it is true, the scroll listener requests nothing more.
     */
    private boolean allLoaded = false;
    /**
     * True between buildRequest and onResponse of a goods request, so the scroll listener does not
     * start a second page request in the meantime.
     */
    private boolean loading = false;
    /**
     * Number of the page most recently requested, counted from 1. loadGoods(page) sets it to page
     * + 1, so passing the current value asks for the next page.
     */
    private int pageNo;
    private int totalResults = 0;
    /**
     * The goods request in flight, if any. loadGoods and sortClickListener check its running flag
     * before starting another request.
     */
    private ApiTask apiTask;
    /**
     * Arguments parsed from the launching intent. onCreate replaces a null result with an empty
     * object, so the field is never null after onCreate.
     */
    private JSONObject argsJson = null;
    private int firstVisiblePosition;

    /**
     * Selected filter ids, sent only when non-empty. An empty string means no filter for that
     * panel.
     */
    private String selectedCountryId;
    private String selectedCategoryId;
    private String selectedBrandId;
    private String selectedStorehouseId;

    private String countryName;

    DropDownMenu dropDownMenu;
    /**
     * Titles of the four drop-down tabs, in the same order as the views added to tabViews. The
     * item-click handlers restore these titles when the first entry of a panel is chosen.
     */
    private String tabTitles[] = {
            "分类",
            "品牌",
            "国家",
            "商城",
    };
    private List<View> tabViews = new ArrayList<View>();

    private ArrayList<CategoryItem> categories = new ArrayList<>();
    private ArrayList<BrandItem> brands = new ArrayList<>();
    private ArrayList<CountryItem> countries = new ArrayList<>();
    private ArrayList<StorehouseItem> storehouses = new ArrayList<>();

    /**
     * Each names list starts with a fixed first entry, followed by the server entries. The
     * matching ids list holds only the server entries, so name index n pairs with id index n - 1.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> categoryIds = new ArrayList<>();

    private ArrayList<String> brandNames = new ArrayList<>();
    private ArrayList<String> brandIds = new ArrayList<>();

    private ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<String> countryIds = new ArrayList<>();

    private ArrayList<String> storehouseNames = new ArrayList<>();
    private ArrayList<String> storehouseIds = new ArrayList<>();

    private ConstellationAdapter categoryAdapter;
    private ConstellationAdapter brandAdapter;
    private ConstellationAdapter countryAdapter;
    private ConstellationAdapter storehouseAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar.setShowTitleBar(false);
        titleBar.setShowHomeView(true);

        // Kept for inflating GoodsAdapter rows and the goods grid in initView.
        inflater = activity.getLayoutInflater();
        String json = activity.getIntent().getStringExtra(
                "com.drararia.westore.EXTRA_VALUE");
        // A JSONException leaves argsJson null. The fallback below then gives an empty object, on
        // which optString returns an empty string, so no country filter or title is applied.
        try {
            argsJson = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (argsJson == null) {
            argsJson = new JSONObject();
        }
        // Presetting the country id makes the first goods request already filtered by that
        // country. countryName becomes the screen title in initView.
        selectedCountryId = argsJson.optString("czcountry_id");
        countryName = argsJson.optString("czcountry_name");

        ViewUtils.inject(activity);
    }

    @SuppressLint("InflateParams")
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_country_goods, null);

        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
        // This lookup is later replaced by a freshly inflated grid. That later grid is the one
        // that gets the adapter, the listeners and the drop-down menu.
        goodsListView = (PullToRefreshGridView) findViewById(R.id.main_goods_list_listview);

        findViewById(R.id.fragment_goods_list_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.fragment_goods_list_title);
        if (StringUtils.isNotEmpty(countryName)) {
            titleView.setText(countryName);
        }

        sortDefaultView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
        sortDefaultView.setOnClickListener(sortClickListener);
        sortPriceView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_price);
        sortPriceView.setOnClickListener(sortClickListener);
        sortSalesView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
        sortSalesView.setOnClickListener(sortClickListener);
        sortHotView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
        sortHotView.setOnClickListener(sortClickListener);

        // load category, brand, countrys etc...
        ApiClient.execute(new ApiTask(), new FilterCallback());

        // Each filter panel is inflated from the same layout and gets its own ConstellationAdapter
        // bound to its names list. Entries added to that list later appear once
        // notifyDataSetChanged is called.
        View cateView = getInflater().inflate(
                R.layout.custom_layout, null);
        GridView gridView1 = (GridView) ViewUtils.findView(cateView, R.id.constellation);
        categoryAdapter = new ConstellationAdapter(activity, categoryNames);
        gridView1.setAdapter(categoryAdapter);

        View brandView = getInflater().inflate(
                R.layout.custom_layout, null);
        GridView gridView2 = (GridView) ViewUtils.findView(brandView, R.id.constellation);
        brandAdapter = new ConstellationAdapter(activity, brandNames);
        gridView2.setAdapter(brandAdapter);

        View countView = getInflater().inflate(
                R.layout.custom_layout, null);
        GridView gridView3 = (GridView) ViewUtils.findView(countView, R.id.constellation);
        countryAdapter = new ConstellationAdapter(activity, countryNames);
        gridView3.setAdapter(countryAdapter);

        View storeView = getInflater().inflate(
                R.layout.custom_layout, null);
        GridView gridView4 = (GridView) ViewUtils.findView(storeView, R.id.constellation);
        storehouseAdapter = new ConstellationAdapter(activity, storehouseNames);
        gridView4.setAdapter(storehouseAdapter);

        // Added in the same order as tabTitles. Both lists are handed together to setDropDownMenu
        // at the end of initView.
        tabViews.add(cateView);
        tabViews.add(brandView);
        tabViews.add(countView);
        tabViews.add(storeView);

        // Position 0 is the fixed first entry: it clears the category id and restores the tab
        // title. Any other position maps to categoryIds.get(position - 1). For example, with names
        // [first, A, B] and ids [7, 9], tapping position 2 shows B and selects id 9. Every choice
        // reloads from page 1.
        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                categoryAdapter.setCheckItem(position);

                String cateName = (position == 0?"分类":categoryNames.get(position));
                dropDownMenu.setTabText(cateName);
                dropDownMenu.closeMenu();

                if (position == 0) {
                    selectedCategoryId = "";
                } else {
                    selectedCategoryId = categoryIds.get(position - 1);
                }
                loadGoods(0);
            }
        });

        // Same position-to-id mapping as the category panel, applied to brands.
        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                brandAdapter.setCheckItem(position);

                String brandName = (position == 0 ? "品牌" : brandNames.get(position));
                dropDownMenu.setTabText(brandName);
                dropDownMenu.closeMenu();

                if (position == 0) {
                    selectedBrandId = "";
                } else {
                    selectedBrandId = brandIds.get(position - 1);
                }
                loadGoods(0);
            }
        });

        // Same mapping, applied to countries. Choosing position 0 also drops the country id preset
        // from the intent.
        gridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                countryAdapter.setCheckItem(position);

                String countName = (position == 0? "国家":countryNames.get(position));
                dropDownMenu.setTabText(countName);
                dropDownMenu.closeMenu();

                if (position == 0) {
                    selectedCountryId = "";
                } else {
                    selectedCountryId = countryIds.get(position - 1);
                }
                loadGoods(0);
            }
        });

        // Same mapping, applied to storehouses.
        gridView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                storehouseAdapter.setCheckItem(position);

                String storeName = (position == 0 ? "商城" : storehouseNames.get(position));
                dropDownMenu.setTabText(storeName);
                dropDownMenu.closeMenu();

                if (position == 0) {
                    selectedStorehouseId = "";
                } else {
                    selectedStorehouseId = storehouseIds.get(position - 1);
                }
                loadGoods(0);
            }
        });

        // This inflated grid replaces the one found in the layout. All later code, including
        // setDropDownMenu, uses this instance.
        goodsListView = (PullToRefreshGridView) this.inflater
                .inflate(R.layout.main_goods_list_gridview, null);
        goodsAdapter = new GoodsAdapter();
        ((HeaderGridView) goodsListView.getRefreshableView())
                .setAdapter(goodsAdapter);
        ((HeaderGridView) goodsListView.getRefreshableView())
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The clicked entry is read as a GoodsItem, the type GoodsAdapter.getItem
                        // returns. Its goods id is passed to the detail screen as an intent extra.
                        String iid = ((GoodsItem) parent
                                .getItemAtPosition(position)).getGoodsId();
                        Intent it = new Intent();
                        it.setClass(activity, NewGoodsDetailActivity.class);
                        it.putExtra("com.drararia.westore.EXTRA_CLASS_ID", iid);
                        activity.startActivity(it);
                    }
                });
        goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("GoodsListFragment", "scrollState:" + scrollState);
                // When scrolling stops, the first visible position is recorded and the adapter
                // re-binds the visible rows.
                if (scrollState == SCROLL_STATE_IDLE) {
                    firstVisiblePosition = ((HeaderGridView) goodsListView
                            .getRefreshableView()).getFirstVisiblePosition();
                    goodsAdapter.notifyDataSetChanged();
                    Log.d("GoodsListFragment", "position:"
                            + firstVisiblePosition);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Paging is skipped when the grid has fewer than five items, while a request is
                // running, and once the end has been reached.
                if (totalItemCount < 5 || loading || allLoaded) {
                    return;
                }
                // Counts the items below the visible window. For example, 20 items with first
                // visible 14 and 4 visible gives 20 - 18 = 2, which is at most 3, so the next page
                // is requested. pageNo holds the last page requested, so loadGoods(pageNo) asks
                // for pageNo + 1.
                int delta = totalItemCount - (firstVisibleItem + visibleItemCount);
                if (delta <= 3) {
                    loadGoods(pageNo);
                }
            }
        });
        goodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-down reloads from page 1, keeping the current sort and filters.
                loadGoods(0);
            }

            @Override
            public void onLoadMore() {
            }
        });

        // load goods data
        sortClickListener.onClick(sortDefaultView);

        // set menu
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), tabViews, goodsListView);
    }

    /**
     * initView also calls this directly with sortDefaultView to start the first load. At that
     * point selectedTabView is still null, so neither early return stops it.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a goods request runs, a sort tap only cancels that request and returns. The
            // tap has to be repeated to change the sort.
            if (apiTask != null && apiTask.running) {
                apiTask.onCancelled();
                return;
            }
            // Tapping the default or hot tab when it is already selected does nothing and does not
            // reload. Price and sales reverse their order below.
            if (selectedTabView != null && selectedTabView == v
                    && v != sortPriceView && v != sortSalesView) {
                return;
            }

            if (selectedTabView != null) {
                selectedTabView.setSelected(false);
            }
            selectedTabView = v;

            // Default sends cz_collect_count and hot sends uptime desc, both fixed. Sales starts
            // at buy_count desc and price at price asc, and each then alternates on repeated taps;
            // three price taps send asc, desc, asc. After another tab has been used, orderBy no
            // longer holds a price value, so the next price tap starts again at price asc.
            if (v == sortDefaultView) {
                sortByDefault = false;
                orderBy = "cz_collect_count";
            } else if (v == sortHotView) {
                sortByDefault = false;
                orderBy = "uptime desc";
            } else if (v == sortSalesView) {
                sortByDefault = false;
                if (TextUtils.equals("buy_count desc", orderBy)) {
                    orderBy = "buy_count asc";
                } else {
                    orderBy = "buy_count desc";
                }
            } else if (v == sortPriceView) {
                sortByDefault = false;
                if (TextUtils.equals(orderBy, "price asc")) {
                    orderBy = "price desc";
                } else {
                    orderBy = "price asc";
                }
            }
            selectedTabView.setSelected(true);
            loadGoods(0);
        }
    };

    /**
     * page is the number of pages already loaded, with 0 meaning none. The request asks for page +
     * 1.
     */
    private void loadGoods(int page) {
        // A further page asked for while the previous list request is still running is dropped,
        // not queued; a reload from page 1, as a filter change makes, cancels the running request
        // instead.
        if (apiTask != null && apiTask.running) {
            if (page != 0) {
                return;
            }
            apiTask.onCancelled();
        }

        // Page 0 becomes pageNo 1. That clears the list, re-enables paging and shows the refresh
        // indicator before the request starts. Later pages keep the items already shown.
        pageNo = page + 1;
        if (pageNo == 1) {
            allLoaded = false;
            goodsList.clear();
            goodsAdapter.notifyDataSetChanged();
            goodsListView.startRefreshing();
        }

        apiTask = new ApiTask();
        // The two callbacks call different endpoints. SalesGoodsCallback sends no filter ids,
        // while GoodsListCallback sends every non-empty one.
        if (sortByDefault) {
            ApiClient.execute(apiTask, new SalesGoodsCallback());
        } else {
            ApiClient.execute(apiTask, new GoodsListCallback());
        }
    }

    @Override
    public void onClick(View v) {
        // The back control closes the host activity. The click is still passed on to BaseFragment.
        if (v.getId() == R.id.fragment_goods_list_back) {
            getHostActivity().finish();
        }
        super.onClick(v);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Adapter over the shared goodsList, with one view holder per recycled row.
     */
    private class GoodsAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getGoods(position);
        }

        public GoodsAdapter() {
            // Fills the fragment-wide imageOptions used for goods images, country flags and tag
            // badges. The account_avatar drawable is shown while loading, for empty URIs and on
            // failure. Images are cached in memory and on disk and decoded as RGB_565.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.account_avatar)
                    .showImageForEmptyUri(R.drawable.account_avatar)
                    .showImageOnFail(R.drawable.account_avatar)
                    .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        /**
         * Positions past the end and null entries are ignored. Otherwise the flag is updated and
         * the grid is re-bound, which redraws the like icon.
         */
        public void setCollected(int position, boolean collected) {
            if (goodsList == null || goodsList.size() <= position)
                return;

            GoodsItem goods = goodsList.get(position);
            if (goods == null)
                return;

            goods.setCollected(collected);
            goodsList.set(position, goods);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return goodsList.size();
        }

        public GoodsItem getGoods(int position) {
            return goodsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change when the list is cleared.
            return position;
        }

        @SuppressLint({"SetTextI18n", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GoodsViewHolder holder = null;
            // A new row looks up all its child views once and stores them in a holder as the view
            // tag. Recycled rows reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.item_double_goods, null);
                holder = new GoodsViewHolder();
                holder.goodsImage = (ImageView) convertView.findViewById(R.id.iv_goods);
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_goods_title);
                holder.discountText = (TextView) convertView.findViewById(R.id.tv_goods_discount);
                holder.priceText = (TextView) convertView.findViewById(R.id.tv_goods_price);
                holder.foreignPriceText = (TextView) convertView.findViewById(R.id.tv_goods_foreign_currency);
                holder.countryFlag = (ImageView) convertView.findViewById(R.id.iv_country);
                holder.storehouseText = (TextView) convertView.findViewById(R.id.tv_storehouse);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_parent);

                holder.hotTopRight = (ImageView) convertView.findViewById(R.id.hot_sale_tr);
                holder.hotTopLeft = (ImageView) convertView.findViewById(R.id.hot_sale_tl);
                holder.hotBottomRight = (ImageView) convertView.findViewById(R.id.hot_sale_br);
                holder.hotBottomLeft = (ImageView) convertView.findViewById(R.id.hot_sale_bl);

                holder.likeButton = (ImageView) convertView.findViewById(R.id.goods_detail_like);
                convertView.setTag(holder);
            } else {
                holder = (GoodsViewHolder) convertView.getTag();
            }

            final GoodsItem item = goodsList.get(position);

            // The image side is a third, and the badge side a tenth, of screenWidth minus 30, each
            // then passed through dpToPx. For example, 390 gives 120 and 36 before conversion.
            // Sizes are set on every bind because rows are recycled.
            int imgSize = (AgentApplication.screenWidth - 30) / 3;
            imgSize = StringUtils.dpToPx(activity, imgSize);
            int tagSize = (AgentApplication.screenWidth - 30) / 10;
            tagSize = StringUtils.dpToPx(activity, tagSize);

            ViewGroup.LayoutParams imgParams = holder.goodsImage.getLayoutParams();
            ViewGroup.LayoutParams bl = holder.hotBottomLeft.getLayoutParams();
            ViewGroup.LayoutParams br = holder.hotBottomRight.getLayoutParams();
            ViewGroup.LayoutParams tl = holder.hotTopLeft.getLayoutParams();
            ViewGroup.LayoutParams tr = holder.hotTopRight.getLayoutParams();

            imgParams.width = imgSize;
            imgParams.height = imgSize;

            bl.width = tagSize;
            bl.height = tagSize;
            br.width = tagSize;
            br.height = tagSize;
            tl.width = tagSize;
            tl.height = tagSize;
            tr.width = tagSize;
            tr.height = tagSize;

            holder.goodsImage.setLayoutParams(imgParams);
            holder.hotBottomLeft.setLayoutParams(bl);
            holder.hotBottomRight.setLayoutParams(br);
            holder.hotTopLeft.setLayoutParams(tl);
            holder.hotTopRight.setLayoutParams(tr);

            ImageLoader.getInstance().displayImage(item.getImageDefault(), holder.goodsImage, imageOptions);
            holder.titleText.setText(item.getName());
            holder.priceText.setText("￥" + item.getPrice());

            // A discount that fails to parse, including an empty string, stays at 0 and hides the
            // label. Only values strictly between 0 and 10 show it: "8.5" is shown, while "10" or
            // "" is hidden.
            Double discount = 0d;
            try {
                discount = Double.valueOf(item.getDiscount());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (discount > 0 && discount < 10) {
                holder.discountText.setText(item.getDiscount() + "折");
                holder.discountText.setVisibility(View.VISIBLE);
            } else {
                holder.discountText.setVisibility(View.GONE);
            }

            String sign = item.getThreeFlag();
            String foreignPrice = item.getThreePrice();
            String foreignSymbol = item.getThreeCurrencyType();
            String intAmount = item.getThreePriceDisplay(); // 是否显示外币金额

            // The foreign price shows only when three_flag is yes, three_price_display is true,
            // and both price and currency are non-empty; symbol $ with price 12 gives ($12).
            // INVISIBLE rather than GONE keeps the view's space in the layout either way.
            if (StringUtils.isNotEmpty(sign)
                    && "yes".equals(sign)
                    && StringUtils.isNotEmpty(foreignPrice)
                    && StringUtils.isNotEmpty(foreignSymbol)
                    && "true".equals(intAmount)) {
                holder.foreignPriceText.setText("(" + foreignSymbol
                        + foreignPrice + ")");
                holder.foreignPriceText.setVisibility(View.VISIBLE);
            } else {
                holder.foreignPriceText.setVisibility(View.INVISIBLE);
            }

            holder.storehouseText.setText(item.getStorehouseName());
            ImageLoader.getInstance().displayImage(item.getCzPic(), holder.countryFlag, imageOptions);

            // Tapping the whole row opens the detail screen with the goods id, using the same
            // extra as the grid item listener.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String iid = item.getGoodsId();
                    Intent it = new Intent();
                    it.setClass(activity, NewGoodsDetailActivity.class);
                    it.putExtra("com.drararia.westore.EXTRA_CLASS_ID", iid);
                    activity.startActivity(it);
                }
            });

            // All four badges are hidden first, since a recycled row may still show badges from
            // its previous item. Each tag then shows the corner named by pic_loc (tl, tr, bl or
            // br) with its tag_image. Tags lacking params, image or position, or naming another
            // position, are skipped. A later tag for the same corner replaces the earlier image.
            holder.hotTopLeft.setVisibility(View.GONE);
            holder.hotTopRight.setVisibility(View.GONE);
            holder.hotBottomLeft.setVisibility(View.GONE);
            holder.hotBottomRight.setVisibility(View.GONE);

            if (item.getTags() != null) {
                JSONArray tags = item.getTags();
                for (int idx = 0; idx < tags.length(); idx++) {
                    JSONObject tagObj = tags.optJSONObject(idx);
                    JSONObject paramsObj = tagObj.optJSONObject("params");
                    if (paramsObj == null) {
                        continue;
                    }
                    String img = paramsObj.optString("tag_image");
                    String pos = paramsObj.optString("pic_loc");
                    if (!StringUtils.isNotEmpty(img) || !StringUtils.isNotEmpty(pos)) {
                        continue;
                    }
                    if ("tl".equals(pos)) {
                        holder.hotTopLeft.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(img, holder.hotTopLeft, imageOptions);
                    } else if ("tr".equals(pos)) {
                        holder.hotTopRight.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(img, holder.hotTopRight, imageOptions);
                    } else if ("bl".equals(pos)) {
                        holder.hotBottomLeft.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(img, holder.hotBottomLeft, imageOptions);
                    } else if ("br".equals(pos)) {
                        holder.hotBottomRight.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(img, holder.hotBottomRight, imageOptions);
                    }
                }
            }

            // collected is captured at bind time and passed to toggleFavorite, so a tap deletes
            // the favourite when the icon shows it as collected and adds it otherwise.
            // setCollected then re-binds the row with the new value.
            final boolean collected = item.isCollected();
            if (collected) {
                holder.likeButton.setImageResource(R.drawable.collectioned);
            } else {
                holder.likeButton.setImageResource(R.drawable.collection);
            }
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFavorite(item.getGoodsId(), collected, position);
                }
            });
            return convertView;
        }
    }

    /**
     * Starts its own ApiTask without touching apiTask, so it can run while goods are loading.
     * hasFavorite chooses between delete and add; position is the row to update once the server
     * confirms.
     */
    public void toggleFavorite(String goodsId, boolean hasFavorite, int position) {
        if (hasFavorite) {
            ApiClient.execute(new ApiTask(),
                    new DelFavoriteTask(goodsId, position));
        } else {
            ApiClient.execute(new ApiTask(),
                    new AddFavoriteTask(goodsId, position));
        }
    }

    /**
     * Removes a favourite. A position of -1 means there is no row to update.
     */
    private class DelFavoriteTask implements ApiCallback {
        private String goodsId;
        private int position = -1;

        public DelFavoriteTask(String gid, int position) {
            this.goodsId= gid;
            this.position = position;
        }

        @Override
        public void onResponse(String msg) {
            hideLoadingDialog();
            try {
                JSONObject jobject = new JSONObject(msg);
                if (ApiClient.checkResponse(activity, jobject)) {
                    String message = jobject.optString("data");
                    ApiClient.showToast(activity, message);

                    // The row is updated only when the server accepts the request and the position
                    // still lies inside the list.
                    if (goodsAdapter != null && position != -1 && goodsAdapter.getCount() > position) {
                        goodsAdapter.setCollected(position, false);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // showLoadingDialog here is paired with hideLoadingDialog at the start of onResponse.
            showLoadingDialog();
            ApiRequest request = new ApiRequest(
                    "mobileapi.member.del_fav");
            request.addParam("gid", goodsId);
            return request;
        }
    }

    /**
     * Adds a favourite and marks the row collected after the server accepts. The server's data
     * string is shown as a toast.
     */
    private class AddFavoriteTask implements ApiCallback {
        private int position = -1;
        private String goodsId;

        public AddFavoriteTask(String gid, int position) {
            this.goodsId = gid;
            this.position = position;
        }

        @Override
        public ApiRequest buildRequest() {
            // Paired with hideLoadingDialog at the start of onResponse.
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.member.add_fav");
            request.addParam("gid", goodsId);
            return request;
        }

        @Override
        public void onResponse(String msg) {
            hideLoadingDialog();
            try {
                JSONObject jobject = new JSONObject(msg);
                if (ApiClient.checkResponse(activity, jobject)) {
                    // setCollected also rejects positions past the end of the list.
                    if (goodsAdapter != null && goodsAdapter.getCount() > position) {
                        goodsAdapter.setCollected(position, true);
                    }

                    String message = jobject.optString("data");
                    ApiClient.showToast(activity, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requested once per initView. Each parse method appends to the name and id lists, so the
     * lists are never reset here.
     */
    class FilterCallback implements ApiCallback {

        @Override
        public void onResponse(String msg) {
            // Hides the loading dialog and ends the grid's refresh indicator before parsing.
            try {
                hideLoadingDialog();
                goodsListView.onRefreshComplete();
                JSONObject jobject = new JSONObject(msg);

                if (ApiClient.checkResponse(activity, jobject)) {
                    // An array missing from data comes back null from optJSONArray. Each parse
                    // method skips a null or empty array, leaving that panel unchanged.
                    JSONObject data = jobject.optJSONObject("data");
                    JSONArray cats = data.optJSONArray("cat");
                    JSONArray brans = data.optJSONArray("brand");
                    JSONArray countries = data.optJSONArray("country");
                    JSONArray stores = data.optJSONArray("storehouse");
                    if (data != null) {
                        parseCategories(cats);
                        parseBrands(brans);
                        parseCountries(countries);
                        parseStorehouses(stores);
                        // The adapters are notified only after all four lists are filled, so each
                        // panel shows its new entries.
                        categoryAdapter.notifyDataSetChanged();
                        brandAdapter.notifyDataSetChanged();
                        countryAdapter.notifyDataSetChanged();
                        storehouseAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Sends the page number, filters and sort as they stand when buildRequest runs, plus
            // son_object=json.
            ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
            request.addParam("page_no", String.valueOf(pageNo));

            if (!TextUtils.isEmpty(selectedCategoryId)) {
                request.addParam("cat_id", selectedCategoryId);
            }

            if (!TextUtils.isEmpty(selectedBrandId)) {
                request.addParam("brand_id", selectedBrandId);
            }

            if (!TextUtils.isEmpty(selectedCountryId)) {
                request.addParam("country_id", selectedCountryId);
            }

            if (!TextUtils.isEmpty(selectedStorehouseId)) {
                request.addParam("storehouse_id", selectedStorehouseId);
            }

            if (!TextUtils.isEmpty(orderBy)) {
                request.addParam("orderby", orderBy);
            }
            request.addParam("son_object", "json");
            return request;
        }
    }

    /**
     * Adds the fixed first entry only when the array has items, then one name and one id per
     * entry. categories holds the same data as CategoryItem objects.
     */
    private void parseCategories(JSONArray cats) {
        if (cats != null && cats.length() > 0) {
            categoryNames.add("全部");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject catObj = cats.optJSONObject(i);
                CategoryItem category = new CategoryItem();
                category.setId(catObj.optString("cat_id"));
                category.setName(catObj.optString("cat_name"));
                categories.add(category);

                categoryNames.add(catObj.optString("cat_name"));
                categoryIds.add(catObj.optString("cat_id"));
            }
        }
    }

    /**
     * Same structure as parseCategories, applied to brands.
     */
    private void parseBrands(JSONArray brans) {
        if (brans != null && brans.length() > 0) {
            brandNames.add("全部");
            for (int i = 0; i < brans.length(); i++) {
                JSONObject brandObj = brans.optJSONObject(i);
                BrandItem brand = new BrandItem();
                brand.setId(brandObj.optString("brand_id"));
                brand.setName(brandObj.optString("brand_name"));
                brands.add(brand);

                brandNames.add(brandObj.optString("brand_name"));
                brandIds.add(brandObj.optString("brand_id"));
            }
        }
    }

    /**
     * Same structure as parseCategories, applied to countries.
     */
    private void parseCountries(JSONArray countrys) {
        if (countrys != null && countrys.length() > 0) {
            countryNames.add("全部");
            for (int i = 0; i < countrys.length(); i++) {
                JSONObject countryObj = countrys.optJSONObject(i);
                CountryItem country = new CountryItem();
                country.setId(countryObj.optString("czcountry_id"));
                country.setName(countryObj.optString("czcountry_name"));
                countries.add(country);

                countryNames.add(countryObj.optString("czcountry_name"));
                countryIds.add(countryObj.optString("czcountry_id"));
            }

            // After filling, the tab at index 4 takes the first server country name (index 1,
            // after the fixed entry) and is made unclickable.
            dropDownMenu.setTabText(countryNames.get(1), 4);
            dropDownMenu.setTabClickable(false, 4);
        }
    }

    /**
     * Same structure as parseCategories, applied to storehouses. this.storehouses refers to the
     * field, which the parameter shadows.
     */
    private void parseStorehouses(JSONArray storehouses) {
        if (storehouses != null && storehouses.length() > 0) {
            storehouseNames.add("全部");
            for (int i = 0; i < storehouses.length(); i++) {
                JSONObject storehouseObj = storehouses.optJSONObject(i);
                StorehouseItem storehouse = new StorehouseItem();
                storehouse.setId(storehouseObj.optString("storehouse_id"));
                storehouse.setName(storehouseObj.optString("storehouse_name"));
                this.storehouses.add(storehouse);

                storehouseNames.add(storehouseObj.optString("storehouse_name"));
                storehouseIds.add(storehouseObj.optString("storehouse_id"));
            }
        }
    }

    /**
     * Loads the filtered, sorted goods list, used whenever sortByDefault is false.
     */
    class GoodsListCallback implements ApiCallback {
        @Override
        public void onResponse(String msg) {
            // loading is cleared first, so a parse error still allows the next page request.
            loading = false;
            try {
                hideLoadingDialog();
                goodsListView.onRefreshComplete();
                JSONObject jobject = new JSONObject(msg);

                if (ApiClient.checkResponse(activity, jobject)) {
                    JSONObject data = jobject.optJSONObject("data");
                    if (data != null) {
                        try {
                            // A non-numeric total_results leaves the previous totalResults in
                            // place.
                            totalResults = Integer.valueOf(data
                                    .optString("total_results"));
                        } catch (NumberFormatException e) {
                        }

                        // The end is detected from the items already held. With a total of 45 and
                        // 45 items shown, the next page's response sets allLoaded and its items
                        // are not added. On page 1 the list is empty, so a total of 0 ends paging
                        // at once.
                        if (goodsList.size() >= totalResults) {
                            allLoaded = true;
                            return;
                        }

                        JSONObject items = data.optJSONObject("items");
                        if (items != null) {
                            parseGoodsItems(items);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Set when the request is built and cleared in onResponse. The scroll listener waits
            // on it.
            loading = true;
            ApiRequest request = new ApiRequest("mobileapi.goods.get_all_list");
            request.addParam("page_no", String.valueOf(pageNo));

            if (!TextUtils.isEmpty(orderBy)) {
                request.addParam("orderby", orderBy);
            }

            if (!TextUtils.isEmpty(selectedCategoryId)) {
                request.addParam("cat_id", selectedCategoryId);
            }

            if (!TextUtils.isEmpty(selectedBrandId)) {
                request.addParam("brand_id", selectedBrandId);
            }

            if (!TextUtils.isEmpty(selectedCountryId)) {
                request.addParam("country_id", selectedCountryId);
            }

            if (!TextUtils.isEmpty(selectedStorehouseId)) {
                request.addParam("storehouse_id", selectedStorehouseId);
            }

            request.addParam("son_object", "json");
            return request;
        }
    }

    /**
     * Reads items.item; a missing or empty array adds nothing. Each entry becomes a GoodsItem
     * carrying prices, images, foreign-currency fields, discount, hot and collected flags and
     * tags. All entries are appended to goodsList before a single adapter refresh.
     */
    private void parseGoodsItems(JSONObject items) {
        JSONArray liArray = items.optJSONArray("item");
        if (liArray == null || liArray.length() <= 0) {
            return;
        }
        for (int i = 0; i < liArray.length(); i++) {
            JSONObject goodsObj = liArray.optJSONObject(i);
            GoodsItem goods = new GoodsItem();
            goods.setPrice(goodsObj.optString("price"));
            goods.setName(goodsObj.optString("name"));
            goods.setGoodsId(goodsObj.optString("goods_id"));
            goods.setProductId(goodsObj.optString("product_id"));
            goods.setImageDefault(goodsObj.optString("image_default"));
            goods.setMktPrice(goodsObj.optString("mktprice"));
            goods.setThreePrice(goodsObj.optString("three_price"));
            goods.setStorehouseName(goodsObj.optString("storehouse_name"));
            goods.setCzPic(goodsObj.optString("czpic"));
            goods.setThreeCurrencyType(goodsObj.optString("three_currency_type"));
            goods.setThreeFlag(goodsObj.optString("three_flag"));
            goods.setThreePriceDisplay(goodsObj.optString("three_price_display"));
            goods.setDiscount(goodsObj.optString("discount"));

            boolean isHot = goodsObj.optBoolean("is_hot_sale");
            boolean collected = goodsObj.optBoolean("is_collect_flag");
            JSONArray tags = goodsObj.optJSONArray("tags");
            goods.setHotSale(isHot);
            goods.setCollected(collected);
            goods.setTags(tags);
            goodsList.add(goods);
        }
        goodsAdapter.notifyDataSetChanged();
    }

    /**
     * Child views of one row, stored as the row's tag so recycled rows skip the lookups.
     */
    class GoodsViewHolder {
        ImageView goodsImage = null;
        TextView titleText = null;
        TextView discountText = null;
        TextView priceText = null;

        TextView foreignPriceText = null;
        ImageView countryFlag = null;
        TextView storehouseText = null;
        LinearLayout itemLayout = null;

        ImageView likeButton = null;

        ImageView hotTopLeft = null;
        ImageView hotTopRight = null;
        ImageView hotBottomLeft = null;
        ImageView hotBottomRight = null;
    }

    /**
     * Reads goods from data.0.goods with no total check, so this path does not set allLoaded. A
     * missing or empty goods array adds nothing. Unlike parseGoodsItems, it sets no hot flag and
     * no tags.
     */
    class SalesGoodsCallback implements ApiCallback {
        @Override
        public void onResponse(String msg) {
            // Cleared before parsing, as in GoodsListCallback, so an error still allows the next
            // page request.
            loading = false;
            try {
                hideLoadingDialog();
                goodsListView.onRefreshComplete();
                JSONObject jobject = new JSONObject(msg);

                if (ApiClient.checkResponse(activity, jobject)) {
                    JSONObject data = jobject.optJSONObject("data");
                    if (data != null) {
                        JSONObject o = data.optJSONObject("0");
                        if (o != null) {
                            JSONArray liArray = o.optJSONArray("goods");
                            if (liArray == null || liArray.length() <= 0) {
                                return;
                            }
                            for (int i = 0; i < liArray.length(); i++) {
                                JSONObject goodsObj = liArray.optJSONObject(i);
                                GoodsItem goods = new GoodsItem();
                                goods.setPrice(goodsObj.optString("price"));
                                goods.setName(goodsObj.optString("name"));
                                goods.setGoodsId(goodsObj.optString("goods_id"));
                                goods.setProductId(goodsObj.optString("product_id"));
                                goods.setImageDefault(goodsObj.optString("image_default"));
                                goods.setMktPrice(goodsObj.optString("mktprice"));
                                goods.setThreePrice(goodsObj.optString("three_price"));
                                goods.setStorehouseName(goodsObj.optString("storehouse_name"));
                                goods.setCzPic(goodsObj.optString("czpic"));
                                goods.setThreeCurrencyType(goodsObj.optString("three_currency_type"));
                                goods.setThreeFlag(goodsObj.optString("three_flag"));
                                goods.setThreePriceDisplay(goodsObj.optString("three_price_display"));
                                goods.setDiscount(goodsObj.optString("discount"));
                                boolean collected = goodsObj.optBoolean("is_collect_flag");
                                goods.setCollected(collected);
                                goodsList.add(goods);
                            }
                            goodsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Sends rule_id 1 along with page and sort, but none of the filter ids.
            loading = true;
            ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
            request.addParam("page_no", String.valueOf(pageNo));
            request.addParam("rule_id", "1");
            request.addParam("son_object", "json");
            if (!TextUtils.isEmpty(orderBy)) {
                request.addParam("orderby", orderBy);
            }
            return request;
        }
    }


}
