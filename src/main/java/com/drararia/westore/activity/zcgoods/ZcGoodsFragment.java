/*
 * Shows one special, whose id comes from the host activity's intent in onCreate. It loads the
 * special's title, description and goods from the API, lists the goods in a grid whose taps open a
 * detail screen, runs a pager of topic fragments and offers a sort popup. initView inflates the
 * layout and notifies the per-fragment notifier, which onCreate registered this fragment with. It
 * then starts the goods request and wires up the grid, the handler and the sort button. The
 * request callback passes the header to the handler as message 0 and appends goods to the list the
 * grid adapter reads.
 */
package com.drararia.westore.activity.zcgoods;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.ApiClient;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import app.model.StringUtils;

import session.AppSession;

import stats.Counter;
import views.ViewChangeListener;
import views.ViewChangeNotifier;
import views.ViewFinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZcGoodsFragment extends BaseFragment implements Handler.Callback, View.OnClickListener, ViewFinder, ViewChangeListener {

    /**
     * Per-fragment notifier; initView notifies it right after rootView is inflated, before the
     * other view lookups.
     */
    private final ViewChangeNotifier presenter;
    private final int selectedIndex = 0;
    private TextView numText;
    private TextView maxNumText;
    private TextView descriptionView;
    private GridView gridView;
    private TextView titleView;
    /**
     * Read from the host intent in onCreate and sent as special_id in the goods request;
     * getStringExtra gives null when the extra is absent.
     */
    private String specialId;
    private LayoutInflater layoutInflater;
    /**
     * Main-thread handler built in initHandler; message 0 fills the title and description, message
     * 1 applies a sort choice.
     */
    private Handler handler = null;
    private AppSession appSession;
    /**
     * Rebuilt with the three sort choices each time the popup is created; the index from a
     * selection message is looked up here.
     */
    private List<SortOption> sortOptions = null;
    private PopupSortAdapter sortAdapter = null;
    /**
     * Replaced by showSortPopup on every open; the popup's touch listener dismisses it and sets
     * this field back to null.
     */
    private PopupWindow popupWindow;

    private TextView sortButton;
    private ApiTask requestQueue;
    private String imageUrl = "";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    private boolean useCache;
    /**
     * Sent as page_no in the goods request; nothing in this class changes it, so the request asks
     * for page 0.
     */
    private int pageNo;
    private boolean loading = false;
    private ImageView imageView;
    private TextView footerText;
    private WebView webView;
    private BaseAdapter goodsAdapter;
    /**
     * Shared by the grid adapter and the request callback, which appends each goods object;
     * nothing here clears it, so entries accumulate across responses.
     */
    private ArrayList<JSONObject> goodsList = new ArrayList<JSONObject>();
    private View emptyView;
    private ViewPager viewPager;
    private TopicPagerAdapter pagerAdapter;
    private TextView shareText;
    private static final SparseArray<ZcGoodsFragment> instances = new SparseArray<ZcGoodsFragment>();

    public ZcGoodsFragment() {
        presenter = new ViewChangeNotifier();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the shared title bar; this layout has its own back button and title view.
        titleBar.setShowTitleBar(false);
        appSession = ((AgentApplication) activity.getApplication()).getAppSession();

        specialId = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_DATA");

        // Register for view-change callbacks through this fragment's own notifier
        ViewChangeNotifier previousNotifier = ViewChangeNotifier.replaceNotifier(presenter);
        ViewChangeNotifier.registerListener(this);
        // Swaps the earlier notifier back in, so the replacement lasts only for the
        // registerListener call.
        ViewChangeNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        // Inflated without a parent; rootView must be assigned before the notifier call and the
        // view lookups below.
        rootView = layoutInflater.inflate(R.layout.zc_fragment_item, null);
        // Passes this fragment as the ViewFinder, so the pager setup in onViewChanged can look
        // views up in the freshly inflated root.
        presenter.notifyViewChanged(this);
        findViewById(R.id.season_special_back).setOnClickListener(ZcGoodsFragment.this);
        numText = (TextView) findViewById(R.id.num);
        maxNumText = (TextView) findViewById(R.id.maxnum);
        // The page total is the length of the fixed topics array, 13, shown beside the current
        // page number that setPrimaryItem writes.
        maxNumText.setText("" + topics.length);
        descriptionView = (TextView) findViewById(R.id.description);
        titleView = (TextView) rootView.findViewById(R.id.season_special_title);
        gridView = (GridView) findViewById(R.id.zc_imag_grid);
        requestQueue = new ApiTask();
        // Starts the goods request with a single callback, whose buildRequest supplies the
        // parameters and whose onResponse fills the header and the grid.
        ApiClient.execute(requestQueue, new ApiCallback[]{new GoodsRequestCallback(useCache)});

        // The adapter reads goodsList live, so goods appended later by the callback appear once it
        // calls notifyDataSetChanged.
        goodsAdapter = new GoodsAdapter();
        gridView.setAdapter(goodsAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // getView stores each row's goods JSON under tag_object, and the detail screen
                // receives that object's goods_id.
                String goodsClassId = ((JSONObject) view.getTag(R.id.tag_object)).optString("goods_id");
                Intent goodsIntent = new Intent();
                goodsIntent.setClass(activity, NewGoodsDetailActivity.class);
                goodsIntent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsClassId);
                activity.startActivity(goodsIntent);
            }
        });

        // initHandler also looks up the sort button, so it must run before bindEvents sets the
        // button's click listener.
        initHandler();


        bindEvents();//绑定事件
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Counter.getCount() < 5 && keyCode == KeyEvent.KEYCODE_BACK) {
            event.getRepeatCount();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called once the views are available; sets up the topic pager.
     */
    @Override
    public void onViewChanged(ViewFinder view) {

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        pagerAdapter = new TopicPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current one, so up to seven topic fragments can
        // exist at once.
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * Builds the handler for the two message kinds and looks up the sort button; message 0 carries
     * the special's JSON in obj, and message 1 carries selIndex in its data.
     */
    private void initHandler() {

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                Bundle data;
                data = msg.getData();

                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        JSONObject specialObject = (JSONObject) msg.obj;
                        String description = specialObject.optString("description");
                        String title = specialObject.optString("name");
                        titleView.setText(title);
                        if (description != null) {
                            descriptionView.setText(description);
                        }
                        break;

                    case 1:

                        //获取选择项的索引
                        int index = data.getInt("selIndex");
                        // Looks the name up in the list built by showSortPopup, so the popup must
                        // have been created; any index outside its three entries would throw.
                        sortButton.setText(sortOptions.get(index).getName());
                        //关闭窗口
                        popupWindow.dismiss();
                        break;
                }

            }
        };

        sortButton = (TextView) findViewById(R.id.bt_addname);


    }

    private void bindEvents() {
        sortButton.setOnClickListener(this);
    }

    /**
     * The sort button toggles the popup: it dismisses a showing popup, or else builds a new one
     * and anchors it 5 pixels below the button. The back button finishes the host activity.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.bt_addname:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    // showSortPopup rebuilds both the window and its options on each open, so no
                    // earlier selection state is kept.
                    showSortPopup();
                    //显示窗口
                    popupWindow.showAsDropDown(v, 0, 5);//设置layout在PopupWindow中显示的位置
                }
                break;

            case R.id.season_special_back:
                getActivity().finish();
                break;


        }


    }

    /**
     * Builds a new popup that fills the screen and takes focus, holding a list of three sort
     * options, and stores it in popupWindow; showing it is left to the caller.
     */
    public void showSortPopup() {

        View popView = getLayoutInflater().inflate(R.layout.popview_item, null, false);

        // The popup fills the width and height. The last argument makes it focusable.
        int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;

        popupWindow = new PopupWindow(popView, popupWidth, ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setOutsideTouchable(true);//可使其他地方可获取焦点

        popupWindow.setBackgroundDrawable(new BitmapDrawable());//否则点击外部不消失


        // A touch delivered to the popup's root view dismisses it and clears the field, so the
        // next sort-button tap builds a fresh popup; returning false leaves the event unconsumed.
        popView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;

                }
                return false;
            }
        });

        ListView listView = (ListView) popView.findViewById(R.id.listView_select);

        //生成动态数组，加入数据

        sortOptions = new ArrayList<SortOption>();
        // Three fixed options in this order: default order, price low to high and price high to
        // low; none starts selected, so no row is marked at first.
        SortOption option1 = new SortOption();
        option1.setName("默认排序");
        SortOption option2 = new SortOption();
        option2.setName("价格由低至高");
        SortOption option3 = new SortOption();
        option3.setName("价格由高至低");
        option1.setSelected(false);
        sortOptions.add(option1);
        sortOptions.add(option2);
        sortOptions.add(option3);

        sortAdapter = new PopupSortAdapter(getActivity(), sortOptions);
        listView.setAdapter(sortAdapter);
    }


    /**
     * callback of Handler
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        if (msg.what == 1) {

            //获取选择项的索引
            int index = data.getInt("selIndex");

            sortButton.setText(sortOptions.get(index).getName());

            //关闭窗口
            popupWindow.dismiss();
        }

        return false;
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
     * Grid adapter over the shared goodsList, one cell per goods JSON object. The view holder
     * lives in the view's plain tag, while the goods object goes in the tag_object keyed tag for
     * the click handler.
     */
    private class GoodsAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getGoods(position);
        }

        @Override
        public int getCount() {
            return goodsList.size();
        }

        public JSONObject getGoods(int position) {
            return goodsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GoodsViewHolder holder;

            if (convertView == null) {
                holder = new GoodsViewHolder();
                convertView = layoutInflater.inflate(R.layout.zc_gridview_item,
                        null);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.priceText = (TextView) convertView.findViewById(R.id.goods_item_column_price);
                holder.originalPriceText = (TextView) convertView.findViewById(R.id.goods_item_original_price);
                holder.explainText = (TextView) convertView.findViewById(R.id.goods_item_column_explain);
                convertView.setTag(holder);
            } else {
                holder = (GoodsViewHolder) convertView.getTag();
            }

            JSONObject goods = getGoods(position);
            // A null entry, which optJSONObject gives for a non-object array element, leaves a
            // recycled cell showing its previous content.
            if (goods != null) {
                convertView.setTag(R.id.tag_object, goods);
                holder.title.setText(goods.optString("name"));
                holder.explainText.setText(goods.optString("brief"));
                // Prices come only from the skus object; without it, the price views keep whatever
                // a recycled cell last showed.
                JSONObject skus = goods.optJSONObject("skus");
                if (skus != null) {
                    Double price = skus.optDouble("price");
                    // optDouble yields NaN when price is missing or not numeric, and NaN is
                    // replaced by 0, so a missing price shows as ￥ followed by the formatted 0.
                    holder.priceText.setText("￥" + StringUtils.formatPrice(Double.valueOf(price.isNaN() ? 0 : price)));
                    Double marketPrice = skus.optDouble("market_price");
                    holder.originalPriceText.setText("￥" + StringUtils.formatPrice(Double.valueOf(!marketPrice.isNaN() ? marketPrice : 0)));
                    // Strikes through the original price; setFlags replaces the paint's flags
                    // rather than adding one to them.
                    holder.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                }

                appSession.displayImage(holder.image, goods.optString("image"));
            }

            return convertView;

        }
    }

    private class GoodsViewHolder {
        private ImageView image;
        private TextView title;
        private TextView priceText;
        private TextView originalPriceText;
        private TextView explainText;
    }

    /**
     * Callback for the goods request: buildRequest names the API method and its parameters, and
     * onResponse parses the reply, sends the header to the handler and appends the goods.
     */
    class GoodsRequestCallback implements ApiCallback {

        private boolean cached;

        public GoodsRequestCallback(boolean cached) {
            this.cached = cached;
        }

        @Override
        public void onResponse(String jsonString) {
            try {
                // Hides the loading dialog first, so it closes whether or not the reply parses.
                hideLoadingDialog();
                JSONObject responseObj = new JSONObject(jsonString);
                if (ApiClient.checkResponse(activity, responseObj)) {
                    JSONObject specialObject = responseObj.optJSONObject("data");
                    // A reply that passes checkResponse but has no data object changes nothing on
                    // screen.
                    if (specialObject == null) {
                        return;
                    }
                    imageUrl = specialObject.optString("image");
                    Message message = new Message();
                    message.obj = specialObject;
                    message.what = 0;
                    // The header goes through the handler as message 0 with the JSON in obj,
                    // matching case 0 of the handler in initHandler.
                    handler.sendMessage(message);

                    if (specialObject != null && specialObject.length() > 0) {
                        JSONArray goods = specialObject.optJSONArray("goods");
                        specialObject.optJSONArray("top_goods");
                        // Appends every goods entry and refreshes the grid once; a missing or
                        // empty goods array leaves the grid unchanged, and a non-object entry is
                        // added as null.
                        if (goods != null && goods.length() > 0) {
                            for (int t = 0; t < goods.length(); t++) {
                                goodsList.add(goods.optJSONObject(t));
                            }
                            goodsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // One API method name and three string parameters; with pageNo at 0 the request sends
            // page_no as "0".
            ApiRequest request = new ApiRequest("starbuy.index.getGoodsBySpecial");
            request.addParam("page_no", String.valueOf(pageNo));
            request.addParam("son_object", "json");
            request.addParam("special_id", specialId);
            return request;
        }

    }

    /**
     * One page per entry in topics, each a new MainFragment that gets its topic under the topic
     * argument. setPrimaryItem writes the 1-based page number into numText, so on the fourth page
     * numText shows 4 beside the total of 13.
     */
    public class TopicPagerAdapter extends FragmentStatePagerAdapter {
        Context context;

        public TopicPagerAdapter(FragmentManager fm, Context context) {

            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("primary", topics[position]);


            Bundle data = new Bundle();

            data.putString("topic", topics[position]);

            // Fragment.instantiate sets the bundle as the new fragment's arguments.
            Fragment fragment = (MainFragment) Fragment.instantiate(context, MainFragment.class.getName(), data);
            return fragment;

        }

        @Override
        public int getCount() {
            Log.d("PageAdapter", "topics.length:" + topics.length);
            Log.d("PageAdapter", "mGoodsArray.size():" + goodsList.size());
            return topics.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            Log.d("PageAdapter", topics[position]);
            return topics[position];
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            numText.setText("" + (position + 1));

            Log.d("PageAdapter", "position:");

            Log.d("primary", topics[position]);

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d("destroyItem", topics[position]);
        }


    }

    /**
     * Fixed list of 13 topics; its length sets the page count and the total in maxNumText, and
     * each entry becomes one page's argument.
     */
    private String[] topics = {"dog", "cat", "bird", "panda", "horse", "elephant", "bear", "butterfly", "monkey", "fish", "tiger", "chicken", "pig"};

    private int[] bannerImages = new int[]{
            R.drawable.top_banner_android,
            R.drawable.top_banner_android,
            R.drawable.top_banner_android,
            R.drawable.top_banner_android,
            R.drawable.top_banner_android,
            R.drawable.top_banner_android,};


}
