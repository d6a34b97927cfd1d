/*
 * Shows a pull-to-refresh list of brands under a four-tab drop-down filter menu (category, brand,
 * country, warehouse) and a row of sort tabs. initView first requests the filter options with
 * FilterTask, whose reply fills parallel name and id lists that back four grid adapters; picking a
 * grid entry stores the matching filter id and calls loadPage(0). loadPage keeps the running
 * request in currentTask and, by useDefaultSort, sends either SalesListTask or FavoriteBrandTask,
 * which both add the chosen filter ids through addFilterIds and append results to brandItems, the
 * list shared with BrandAdapter. AddFavoriteTask and DeleteFavoriteTask change a row's favorite
 * flag through the adapter after a successful reply.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.dropmenu.ConstellationAdapter;
import com.drararia.westore.dropmenu.DropDownMenu;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.model.StringUtils;
import model.BrandItem;
import model.CategoryItem;
import model.CountryItem;
import model.StorehouseItem;
import view.ViewUtils;

/**
 * Every request callback below is an inner class, so it reads and writes this fragment's filter
 * ids, page number and brandItems directly.
 */
public class GoodsListFragment2 extends com.drararia.westore.BaseFragment {

    /**
     * The four chosen filter ids; null (before any pick) or empty means no filter, and
     * addFilterIds then leaves that parameter out of the request.
     */
    private String catId;
    private String brandId;
    private String countryId;
    private String warehouseId;
    //顶端菜单
    private String[] tabTitles = {"分类", "品牌", "国家", "3日达"};
    /**
     * The sort tab now highlighted; clicking it again is ignored by sortClickListener. The labels
     * in tabTitles are the default texts of the four filter tabs and are put back when a grid's
     * leading 全部 entry is picked.
     */
    private View selectedSortView;
    /**
     * Picks the request loadPage sends: true goes to SalesListTask, false to FavoriteBrandTask. It
     * starts true, but the default-tab click at the end of initView sets it false before the first
     * load.
     */
    private boolean useDefaultSort = true;
    private DisplayImageOptions imageOptions = null;
    /**
     * Rows of the brand list; BrandAdapter reads it, SalesListTask and parseBrandList append to
     * it, and loadPage clears it when page 1 is requested.
     */
    private ArrayList<BrandItem> brandItems = new ArrayList<>();
    private BrandAdapter brandListAdapter;
    private boolean brandListLoaded = false;
    private LayoutInflater inflater;
    /**
     * The list request most recently sent by loadPage; its running flag decides whether a new load
     * cancels it or is dropped. Filter and favorite requests use their own ApiTask and are never
     * stored here.
     */
    private ApiTask currentTask;
    private boolean isLoading = false;
    private PullToRefreshListView listView;
    private LinearLayout emptyView;
    private TextView goShopButton;
    private TextView titleView;
    private int unusedCount = 0;

    private String orderBy;
    /**
     * One-based page number sent as page_no; loadPage sets it to index + 1, so loadPage(0)
     * requests page 1.
     */
    private int pageNo;

    private ArrayList<CategoryItem> categories = new ArrayList<>();
    private ArrayList<BrandItem> brands = new ArrayList<>();
    private ArrayList<CountryItem> countries = new ArrayList<>();
    private ArrayList<StorehouseItem> warehouses = new ArrayList<>();

    /**
     * Parallel lists feeding a grid and the request ids: the names list starts with 全部 and the ids
     * list does not, so name position p pairs with id position p - 1, e.g. names [全部, A, B] and
     * ids [7, 9] pair B with 9. The brand, country and warehouse pairs below follow the same
     * layout.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> categoryIds = new ArrayList<>();

    private ArrayList<String> brandNames = new ArrayList<>();
    private ArrayList<String> brandIds = new ArrayList<>();

    private ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<String> countryIds = new ArrayList<>();

    private ArrayList<String> warehouseNames = new ArrayList<>();
    private ArrayList<String> warehouseIds = new ArrayList<>();

    /**
     * Sort tabs, all wired to sortClickListener; only the default and hot tabs change orderBy and
     * useDefaultSort.
     */
    private RelativeLayout priceSortView;

    private RelativeLayout defaultSortView;

    private RelativeLayout salesSortView;

    private RelativeLayout hotSortView;

    /**
     * Grid adapters over the four names lists; FilterTask notifies them after filling the lists,
     * and the grid click handlers mark the chosen cell with setCheckItem.
     */
    private ConstellationAdapter categoryAdapter;
    private ConstellationAdapter brandFilterAdapter;
    private ConstellationAdapter countryAdapter;
    private ConstellationAdapter warehouseAdapter;

    /**
     * Handles a sort tab click: moves the selection highlight, sets the sort state and reloads
     * from page 1.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A click while a list request is running only cancels that request and returns, so
            // the tab is not selected and nothing reloads until the next click.
            if (currentTask != null && currentTask.running){
                currentTask.onCancelled();
                return;
            }

            // Clicking the tab already selected does nothing; otherwise the old tab loses its
            // highlight first.
            if (selectedSortView != null && selectedSortView == v){
                return;
            }else if (selectedSortView != null){
                selectedSortView.setSelected(false);
            }

            selectedSortView = v;
            // Only the default and hot tabs set orderBy and clear useDefaultSort; for the price or
            // sales tab neither branch matches, so the previous orderBy and flag stay and only the
            // highlight and reload happen.
            if (v == defaultSortView){

                useDefaultSort = false;
                orderBy = "cz_collect_count";
            }else if (v == hotSortView){
                useDefaultSort = false;
                orderBy = "uptime desc";
            }
            v.setSelected(true);
            loadPage(0);
        }
    };
    /**
     * Holds the four filter tabs, their grid panels and the list content; set in initView and also
     * used by parseWarehouses.
     */
    DropDownMenu dropDownMenu;

    /**
     * Hides the title bar and keeps the activity's LayoutInflater, which BrandAdapter.getView uses
     * to build rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar.setShowTitleBar(false);
        titleBar.setShowHomeView(true);
        inflater = activity.getLayoutInflater();
        ViewUtils.inject(activity);
    }

    /**
     * Builds the layout, wires the back, title and sort controls, fills the drop-down menu with
     * four filter grids, starts the filter request and triggers the first list load.
     */
    @SuppressLint("InflateParams")
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);

        // Inflated with no parent, which the InflateParams suppression above covers.
        rootView = inflater.inflate(R.layout.fragment_my_brand, null);
        listView = (PullToRefreshListView) findViewById(R.id.main_goods_list_listview);
        findViewById(R.id.fragment_goods_list_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.fragment_goods_list_title);
        defaultSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
        defaultSortView.setOnClickListener(sortClickListener);
        priceSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_price);
        priceSortView.setOnClickListener(sortClickListener);
        salesSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
        salesSortView.setOnClickListener(sortClickListener);
        hotSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
        hotSortView.setOnClickListener(sortClickListener);
        emptyView = (LinearLayout) findViewById(R.id.empty_save);
        goShopButton = (TextView) findViewById(R.id.empty_view_goto_shop);
        goShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, MainTabFragmentActivity.class));
                activity.finish();
            }
        });

        // Requests the filter options on its own ApiTask, so it is never held in currentTask and a
        // list reload cannot cancel it.
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new FilterTask()});
        // Each filter panel is a separate inflation of custom_layout holding one GridView bound to
        // one names list; the lists are still empty here and are filled when FilterTask replies.
        View constellationView1 = getInflater().inflate(R.layout.custom_layout, null);
        GridView gridView1 = (GridView) ViewUtils.findView(constellationView1, R.id.constellation);
        categoryAdapter = new ConstellationAdapter(this.activity, categoryNames);
        gridView1.setAdapter(categoryAdapter);

        View constellationView2 = getInflater().inflate(R.layout.custom_layout, null);
        GridView gridView2 = (GridView) ViewUtils.findView(constellationView2, R.id.constellation);
        brandFilterAdapter = new ConstellationAdapter(this.activity, brandNames);
        gridView2.setAdapter(brandFilterAdapter);

        View constellationView3 = getInflater().inflate(R.layout.custom_layout, null);
        GridView gridView3 = (GridView) ViewUtils.findView(constellationView3, R.id.constellation);
        countryAdapter = new ConstellationAdapter(activity, countryNames);
        gridView3.setAdapter(countryAdapter);

        View constellationView4 = getInflater().inflate(R.layout.custom_layout, null);
        GridView gridView4 = (GridView) ViewUtils.findView(constellationView4, R.id.constellation);
        warehouseAdapter = new ConstellationAdapter(this.activity, warehouseNames);
        gridView4.setAdapter(warehouseAdapter);

        // Added in tab order, so panel i belongs to tabTitles[i]; setDropDownMenu pairs them by
        // position.
        filterViews.add(constellationView1);
        filterViews.add(constellationView2);
        filterViews.add(constellationView3);
        filterViews.add(constellationView4);
        // The list and its empty view drop out of the layout and sit under the menu's tabs.
        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
        View content = findViewById(R.id.favorite_content);
        ((ViewGroup) content.getParent()).removeView(content);
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), filterViews, content);

        // Category pick: position 0 is the 全部 entry, which restores the tab label and clears
        // catId; any other position puts the picked name on the tab and takes id position - 1,
        // e.g. position 2 with ids [7, 9] gives catId 9. The menu then closes and the list reloads
        // from page 1.
        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                categoryAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[0] : categoryNames.get(position));
                dropDownMenu.closeMenu();
                if (position == 0){
                    catId = "";
                }else {
                    catId = categoryIds.get(position - 1);
                }
                loadPage(0);
            }
        });

        // Brand pick, with the same offset rule as the category grid, writing brandId.
        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                brandFilterAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[1] : brandNames.get(position));
                dropDownMenu.closeMenu();
                if (position == 0){
                    brandId = "";
                }else {
                    brandId = brandIds.get(position - 1);
                }
                loadPage(0);
            }
        });

        // Country pick, with the same offset rule, writing countryId.
        gridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                countryAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[2] : countryNames.get(position));
                dropDownMenu.closeMenu();
                if (position == 0){
                    countryId = "";
                }else {
                    countryId = countryIds.get(position - 1);
                }
                loadPage(0);
            }
        });

        gridView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                warehouseAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[3] : warehouseNames.get(position));
                dropDownMenu.closeMenu();
                if (position == 0){
                    warehouseId = "";
                }else {
                    // Same offset as the category grid: warehouseNames leads with "全部", so grid
                    // position p maps to warehouseIds.get(p - 1).
                    warehouseId = warehouseIds.get(position - 1);
                }
                loadPage(0);
            }
        });

        // Constructing BrandAdapter also builds the shared imageOptions used for every row's logo.
        brandListAdapter = new BrandAdapter();
        listView.getRefreshableView().setAdapter(brandListAdapter);
        // Tapping a row opens the brand detail screen through AgentActivity with the brand id and
        // name as extras; getItemAtPosition yields a BrandItem through BrandAdapter.getItem.
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                BrandItem brand = (BrandItem) adapterView.getItemAtPosition(index);
                String brand_id = brand.getId();
                String brand_name = brand.getName();
                activity.startActivity(AgentActivity.newIntent(activity, 353)
                        .putExtra("com.drararia.westore.DETAIL_BRAND", brand_id)
                        .putExtra("com.drararia.westore.EXTRA_TITLE", brand_name));
            }
        });
        // Pulling to refresh reloads from page 1; onLoadMore does nothing, and every loadPage call
        // in this class passes 0.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage(0);
            }

            @Override
            public void onLoadMore() {
            }
        });

        // Acts as a tap on the default tab to select it and run the first load; it has to come
        // after brandListAdapter is set, because loadPage(0) clears the list and calls
        // notifyDataSetChanged on that adapter.
        sortClickListener.onClick(defaultSortView);

        // The title opens another AgentActivity screen and finishes this activity.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AgentActivity.newIntent(activity, 260));
                activity.finish();
            }
        });
    }

    /**
     * Starts loading page index + 1 with the request that useDefaultSort picks.
     */
    private void loadPage(final int index) {

        // Only one list request runs at a time: a further page request made while currentTask is
        // running is dropped, not queued, and a reload from page 1 cancels the running request
        // instead. The isLoading flag is not consulted here.
        if (currentTask != null && currentTask.running == true){
            if (index != 0){
                return;
            }
            currentTask.onCancelled();
        }
        pageNo = index + 1;
        // For page 1 the old rows and the loaded flag are reset, the list is redrawn empty and the
        // refresh spinner starts, so the new results append to an empty list.
        if (pageNo == 1){
            brandListLoaded = false;
            brandItems.clear();
            brandListAdapter.notifyDataSetChanged();
            listView.startRefreshing();
        }
        // A fresh ApiTask for each load; keeping it in currentTask lets the next load or sort
        // click check its running flag.
        currentTask = new ApiTask();
        if (useDefaultSort == true){
            ApiClient.execute(currentTask, new ApiCallback[]{new SalesListTask()});
        }else {
            ApiClient.execute(currentTask, new ApiCallback[]{new FavoriteBrandTask()});
        }
    }

    /**
     * The back button finishes the host activity; every click, back included, is still passed on
     * to the base class.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_goods_list_back){
            getHostActivity().finish();
        }
        super.onClick(v);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fills the category name and id lists from the cat array of the filter reply. A null or empty
     * array adds nothing, not even 全部, leaving the grid empty. The lists are only appended to;
     * FilterTask, run once from initView, is the only caller.
     */
    private void parseCategories(JSONArray array){
        if (array == null || array.length() <= 0){
            return;
        }
        categoryNames.add("全部");
        for (int i = 0; i < array.length(); i++){
            JSONObject object = array.optJSONObject(i);
            CategoryItem categoryItem = new CategoryItem();
            categoryItem.setId(object.optString("cat_id"));
            categoryItem.setName(object.optString("cat_name"));
            categories.add(categoryItem);

            categoryNames.add(object.optString("cat_name"));
            categoryIds.add(object.optString("cat_id"));
        }
    }

    /**
     * Same layout as parseCategories, reading brand_id and brand_name into the filter lists; these
     * feed the brand filter grid, not the rows in brandItems.
     */
    private void parseBrands(JSONArray array){

        if (array == null || array.length() <= 0 ){
            return;
        }

        brandNames.add("全部");

        for (int i = 0; i < array.length(); i++){

            JSONObject object = array.optJSONObject(i);

            BrandItem brandItem = new BrandItem();
            brandItem.setId(object.optString("brand_id"));
            brandItem.setName(object.optString("brand_name"));
            brands.add(brandItem);

            brandNames.add(object.optString("brand_name"));
            brandIds.add(object.optString("brand_id"));
        }

    }

    /**
     * Same layout as parseCategories, reading czcountry_id and czcountry_name.
     */
    private void parseCountries(JSONArray array){

        if (array == null || array.length() <= 0 ){
            return;
        }

        countryNames.add("全部");

        for (int i = 0; i < array.length(); i++){

            JSONObject object = array.optJSONObject(i);

            CountryItem countryItem = new CountryItem();
            countryItem.setId(object.optString("czcountry_id"));
            countryItem.setName(object.optString("czcountry_name"));
            countries.add(countryItem);

            countryNames.add(object.optString("czcountry_name"));
            countryIds.add(object.optString("czcountry_id"));
        }
    }

    /**
     * Same layout as parseCategories, reading storehouse_id and storehouse_name.
     */
    private void parseWarehouses(JSONArray array){
        if (array == null || array.length() <= 0){
            return;
        }
        warehouseNames.add("全部");
        for (int i = 0; i < array.length(); i++){
            JSONObject object = array.optJSONObject(i);
            StorehouseItem storehouseItem = new StorehouseItem();
            storehouseItem.setId(object.optString("storehouse_id"));
            storehouseItem.setName(object.optString("storehouse_name"));
            warehouses.add(storehouseItem);

            warehouseNames.add(object.optString("storehouse_name"));
            warehouseIds.add(object.optString("storehouse_id"));
        }
        // Reached only when the warehouse array had entries, after the lists are filled; a null or
        // empty array returns before this call.
        dropDownMenu.setTabClickable(false, 6);
    }


    /**
     * The four filter panels handed to dropDownMenu; declared here, but field initializers run
     * before initView adds to it.
     */
    private List<View> filterViews = new ArrayList<>();

    /**
     * Turns the data array of a favorite_brand reply into rows. An absent or empty array hides the
     * list and shows the empty view with its go-shopping button; otherwise the list is shown and
     * every entry is appended to brandItems.
     */
    private void parseBrandList(JSONObject content){
        JSONArray data = content.optJSONArray("data");
        if (data == null || data.length() <= 0) {

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.optJSONObject(i);
                BrandItem brandItem = new BrandItem();
                brandItem.setName(object.optString("brand_name"));
                brandItem.setId(object.optString("brand_id"));
                brandItem.setLogo(object.optString("brand_logo"));
                brandItems.add(brandItem);
            }
            brandListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a brand to favorites; position is the row to mark once the server accepts.
     */
    private class AddFavoriteTask implements ApiCallback
    {
        private String gid;
        private int position = -1;

        public AddFavoriteTask(String gid, int position)
        {
            this.gid = gid;
            this.position = position;
        }

        /**
         * Shows the loading dialog as the request is built; onResponse hides it first, before
         * parsing, so it goes away on any reply.
         */
        @Override
        public ApiRequest buildRequest()
        {
            showLoadingDialog();
            return new ApiRequest("mobileapi.member.add_fav").addParam("gid", gid);
        }

        @Override
        public void onResponse(String content)
        {
            hideLoadingDialog();
            try
            {
                JSONObject object = new JSONObject(content);
                if(!checkResponse(activity, object, true))
                {
                    return;
                }
                // The row is marked only when the adapter still has that position, since a reload
                // may have cleared or shortened the list while the request was out.
                if(brandListAdapter != null && brandListAdapter.getCount() > position)
                {
                    brandListAdapter.setChecked(position, true);
                }
                // The reply's data field is shown as the toast text.
                ApiClient.showToast(activity, object.optString("data"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * checked is the row's current state: true removes the favorite and false adds it, e.g.
     * toggleFavorite(id, true, 3) sends del_fav and later clears row 3.
     */
    public void toggleFavorite(String brandId, boolean checked, int position)
    {
        if(checked)
        {
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new DeleteFavoriteTask(brandId, position)});
        }
        else
        {
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddFavoriteTask(brandId, position)});
        }
    }

    /**
     * Removes a brand from favorites, mirroring AddFavoriteTask; the toast is shown before the row
     * check, so it appears even when the row is gone.
     */
    private class DeleteFavoriteTask implements ApiCallback
    {
        private String gid;
        private int position = -1;

        public DeleteFavoriteTask(String gid, int position)
        {
            this.gid = gid;
            this.position = position;
        }

        @Override
        public void onResponse(String content)
        {
            hideLoadingDialog();
            try
            {
                JSONObject object = new JSONObject(content);
                if(!checkResponse(activity, object, true))
                {
                    return;
                }
                ApiClient.showToast(activity, object.optString("data"));
                // Skips the row update for position -1, a missing adapter or a row past the end of
                // the current list.
                if(brandListAdapter == null || position == -1 || brandListAdapter.getCount() <= position)
                {
                    return;
                }
                brandListAdapter.setChecked(position, false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest()
        {
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
            request.addParam("gid", gid);
            return request;
        }
    };

    /**
     * Adapter over brandItems showing each brand's logo and name.
     */
    private class BrandAdapter extends BaseAdapter {

        public BrandAdapter(){
            super();
            // Writes the fragment's imageOptions field: the avatar drawable shows while loading,
            // for an empty URI and on failure; images are cached in memory and on disk and decoded
            // as RGB_565, two bytes per pixel instead of four.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.account_avatar)
                    .showImageForEmptyUri(R.drawable.account_avatar)
                    .showImageOnFail(R.drawable.account_avatar)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Sets one row's favorite flag and redraws; an index at or past the end returns without
         * change.
         */
        public void setChecked(int index, boolean checked){
            if(brandItems == null || brandItems.size() <= index)
            {
                return;
            }
            BrandItem item = brandItems.get(index);
            if(item != null)
            {
                item.setFavorite(checked);
                brandItems.set(index, item);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return brandItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getBrandItem(position);
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside brandItems, and getItem goes
         * through it.
         */
        public BrandItem getBrandItem(int position) {
            return brandItems.get(position);
        }

        /**
         * The position doubles as the id, so ids do not follow a row across reloads.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its tagged BrandViewHolder when one is given, so findViewById
         * runs only when a row is first inflated.
         */
        @SuppressLint({"SetTextI18n", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BrandViewHolder holder = null;

            if(convertView == null){
                convertView = inflater.inflate(R.layout.my_brand_list, null);
                holder = new BrandViewHolder();
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
                holder.imageView = (ImageView) convertView.findViewById(R.id.all_list_img);
                holder.nameView = (TextView) convertView.findViewById(R.id.all_tv_EG);
                convertView.setTag(holder);
            }else {
                holder = (BrandViewHolder) convertView.getTag();
            }

            final BrandItem brand = brandItems.get(position);
            ImageLoader.getInstance().displayImage(brand.getLogo(), holder.imageView, imageOptions);
            holder.nameView.setText(brand.getName());
            // A new listener is set on every bind so a recycled row opens the brand now at this
            // position, not the one it showed before.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String brand_id = brand.getId();
                    String brand_name = brand.getName();
                    activity.startActivity(AgentActivity.newIntent(activity, 353)
                            .putExtra("com.drararia.westore.DETAIL_BRAND", brand_id)
                            .putExtra("com.drararia.westore.EXTRA_TITLE", brand_name));
                }
            });
            return convertView;
        }
    }

    /**
     * Caches one row's views; stored as the row's tag.
     */
    class BrandViewHolder {
        RelativeLayout rootLayout = null;
        ImageView imageView = null;
        TextView nameView = null;
    }

    /** Sends each picked filter id; an empty one is left out. */
    private void addFilterIds(ApiRequest request) {
        if (TextUtils.isEmpty(catId) == false){
            request.addParam("cat_id", catId);
        }
        if (TextUtils.isEmpty(brandId) == false){
            request.addParam("brand_id", brandId);
        }
        if (TextUtils.isEmpty(countryId) == false){
            request.addParam("country_id", countryId);
        }
        if (TextUtils.isEmpty(warehouseId) == false){
            request.addParam("storehouse_id", warehouseId);
        }
    }

    /**
     * Loads sale goods and shows each good's brand fields as a row.
     */
    class SalesListTask implements ApiCallback {

        @Override
        public void onResponse(String content) {
            // Cleared before parsing, so a failed or rejected response still ends the loading
            // state. The same holds for listView.onRefreshComplete() below, which runs before checkResponse.
            isLoading = false;
            try {
                hideLoadingDialog();
                listView.onRefreshComplete();
                JSONObject object = new JSONObject(content);
                if (!checkResponse(activity, object, true)){
                    return;
                }
                // Rows sit at data → "0" → goods; a missing level or an empty goods array returns
                // with the list left as it is, and no empty view is shown.
                JSONObject data = object.optJSONObject("data");
                if (data == null)
                    return;
                data = data.optJSONObject("0");
                if (data == null)
                    return;
                JSONArray array = data.optJSONArray("goods");

                if (array == null || array.length() <= 0){
                    return;
                }

                // Each good becomes a BrandItem with brand_name, brand_id and brand_logo and is
                // appended, so a later page would extend the earlier rows.
                for (int i = 0; i < array.length(); i++){

                    JSONObject object1 = array.optJSONObject(i);

                    BrandItem brandItem = new BrandItem();
                    brandItem.setName(object1.optString("brand_name"));
                    brandItem.setId(object1.optString("brand_id"));
                    brandItem.setLogo(object1.optString("brand_logo"));
                    brandItems.add(brandItem);
                }

                brandListAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Marks loading when the request is built; onResponse clears it.
            isLoading = true;
            ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
            // The request carries page_no, a fixed rule_id and son_object, orderby only when
            // orderBy is set, and the filter ids.
            request.addParam("page_no", String.valueOf(pageNo));
            request.addParam("rule_id", "1");
            request.addParam("son_object", "json");
            if (TextUtils.isEmpty(orderBy) == false){
                request.addParam("orderby", orderBy);
            }
            addFilterIds(request);

            return request;
        }
    }

    /**
     * Loads the member's favorite brands under the current filters; the reply goes to
     * parseBrandList.
     */
    class FavoriteBrandTask implements ApiCallback {

        @Override
        public void onResponse(String content) {
            isLoading = false;
            try {
                hideLoadingDialog();
                listView.onRefreshComplete();
                JSONObject object = new JSONObject(content);
                if (!checkResponse(activity, object, true))
                    return;
                object.optJSONObject("data");
                parseBrandList(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends only the filter ids, with no page_no or orderby, so sort tab choices do not change
         * this request's parameters.
         */
        @Override
        public ApiRequest buildRequest() {
            isLoading = true;
            ApiRequest request = new ApiRequest("mobileapi.member.favorite_brand");
            addFilterIds(request);
            return request;
        }
    }

    /**
     * Fetches the filter options once and fills the four grid lists.
     */
    class FilterTask implements ApiCallback {

        @Override
        public void onResponse(String content) {
            try {
                hideLoadingDialog();
                listView.onRefreshComplete();
                JSONObject object = new JSONObject(content);
                if (!checkResponse(activity, object, true)){
                    return;
                }
                JSONObject data = object.optJSONObject("data");
                if (data == null) {
                    return;
                }
                // Each array may be absent; the parse methods return on null, so a missing group
                // just leaves its grid empty.
                JSONArray array1 = data.optJSONArray("cat");
                JSONArray array2 = data.optJSONArray("brand");
                JSONArray array3 = data.optJSONArray("country");
                JSONArray array4 = data.optJSONArray("storehouse");
                if (data == null) {
                    return;
                } else {
                    parseCategories(array1);
                    parseBrands(array2);
                    parseCountries(array3);
                    parseWarehouses(array4);
                    // Notified after all four lists are filled so each grid shows its new names.
                    categoryAdapter.notifyDataSetChanged();
                    brandFilterAdapter.notifyDataSetChanged();
                    countryAdapter.notifyDataSetChanged();
                    warehouseAdapter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the same page, filter, rule, sort and son_object parameters as SalesListTask.
         */
        @Override
        public ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
            request.addParam("page_no", String.valueOf(pageNo));
            addFilterIds(request);
            request.addParam("rule_id", "1");
            if (TextUtils.isEmpty(orderBy) == false){
                request.addParam("orderby", orderBy);
            }
            request.addParam("son_object", "json");

            return request;
        }
    }

    /**
     * Returns true only when rsp is succ. On res need_login it marks the stored user as logged out
     * and clears their data, with no toast. Otherwise, with autotoast, it shows the msg of data
     * parsed as JSON, or data itself when that parse fails, and returns false.
     */
    public boolean checkResponse(Context context, JSONObject object, boolean autotoast) {

        if (object == null) {
            return false;
        }

        if ("succ".equals(object.optString("rsp"))) {
            return true;
        }

        if (TextUtils.equals(object.optString("res"), "need_login")) {
            AgentApplication.getUserInfoFrom(context).setLoggedIn(false);
            AgentApplication.getUserInfoFrom(context).setData(null);
            return false;
        }

        // A JSON null or absent data becomes an empty string, which skips the toast.
        String data = object.isNull("data") ? "" : object.optString("data");
        if (!TextUtils.isEmpty(data) && autotoast) {
            try {
                // E.g. data {"msg":"x"} shows x; plain-text data fails to parse, and the catch
                // shows the text itself.
                ApiClient.showToast(context, StringUtils.formatMessage(new JSONObject(data).optString("msg")));
            } catch (Exception e) {
                ApiClient.showToast(context, StringUtils.formatMessage(data));
            }
        }

        return false;
    }
}
