/*
 * Shows group-buy entries from the mobileapi.groupbuy.get_member_list call in a swipe-to-refresh
 * RecyclerView, loading more pages as the user scrolls to the bottom. Every load goes through
 * loadPage, which starts an ApiTask with a GroupListCallback. The callback's buildRequest supplies
 * page_no and page_size, and its onResponse appends the returned JSON objects to groupList, the
 * same list the adapter holds. pageNo, noMoreData and request are shared between loadPage and the
 * callback, and together they decide whether another page is fetched. Views are looked up in
 * onViewCreated before the first load, because the response handler writes to them.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.widget.ColorDividerDecoration;

import adapter.GroupPurchaseAdapter;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupPurchaseFragment2
        extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,GroupPurchaseAdapter.OnItemClickListener {

    /**
     * Load modes passed to loadPage and carried by GroupListCallback: a refresh restarts from the
     * first page and clears the list, while load-more appends the next page.
     */
    private static final int STATE_REFRESH = 1;
    private static final int STATE_LOAD_MORE = 2;
    /**
     * Request code for the login screen; onActivityResult refreshes the list only when that screen
     * returns RESULT_OK.
     */
    private static final int REQUEST_LOGIN = 100;
    private RecyclerView recyclerView = null;
    private GroupPurchaseAdapter adapter = null;
    /**
     * The same list instance is given to the adapter, so the callback changes it in place and then
     * hands it back through setItems.
     */
    private List<JSONObject> groupList = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Count of pages loaded since the last refresh; loadPage asks for pageNo + 1, and the callback
     * increments it only when a page holds at least one item.
     */
    private int pageNo = 1;
    private int pageSize = 10;
    /**
     * Set once a page returns fewer than pageSize items; load-more calls are then ignored until a
     * refresh clears it.
     */
    private boolean noMoreData = false;
    /**
     * Last task started; loadPage checks its running flag so that repeated scroll events do not
     * stack requests.
     */
    private ApiTask request = null;
    private LinearLayoutManager layoutManager = null;
    private LinearLayout needLoginView = null;
    private LinearLayout emptyView;
    /**
     * Time of the last accepted click, used to drop any click that comes within one second of it.
     */
    private long lastClickTime = 0;

    private Button joinGroupButton;
    private OnJoinGroupListener joinGroupListener= null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_group_purchase, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //刷新控件
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,android.R.color.holo_green_light,android.R.color.holo_blue_light, android.R.color.holo_purple);
        refreshLayout.setOnRefreshListener(this);
        //列表控件
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        needLoginView = (LinearLayout) view.findViewById(R.id.ll_need_login);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        joinGroupButton = (Button) view.findViewById(R.id.take_join_group);
        joinGroupButton.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.addItemDecoration(new ColorDividerDecoration(getContext(), LinearLayoutManager.HORIZONTAL, 20,
                getResources().getColor(R.color.westore_gray_bgcolor)));
        recyclerView.setLayoutManager(layoutManager);
        groupList = new ArrayList<>();
        adapter = new GroupPurchaseAdapter(getContext(), groupList);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Asks for more only on a downward scroll while the last adapter item is visible;
                // loadPage itself drops the call if a request is running or the last page was
                // reached.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
                    loadPage(STATE_LOAD_MORE);
                }
            }
        });
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_register).setOnClickListener(this);
        // The first load happens here rather than in onCreate because GroupListCallback writes to
        // refreshLayout, needLoginView, emptyView and adapter.
        loadPage(STATE_REFRESH);
    }

    @Override
    public void onRefresh() {
        loadPage(STATE_REFRESH);
    }

    private void loadPage(int loadMode) {
        // A refresh that arrives while a request is running is dropped as well, not queued.
        if (request != null && request.running) {
            return;
        }
        // Example: a refresh sets pageNo to 0 and requests page 1; a full page of 10 makes pageNo
        // 1, so the next load-more requests page 2; if that page holds 4 items, noMoreData becomes
        // true and later load-more calls return at the check below.
        if (loadMode == STATE_REFRESH) {
            pageNo = 0;
            noMoreData = false;
        }
        if (noMoreData) {
            return;
        }
        request = new ApiTask();
        // The page number is fixed into the callback here, so buildRequest sends the page computed
        // now even if pageNo changes before the request is built.
        ApiClient.execute(request, new GroupListCallback(pageNo + 1, loadMode));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        // Debounce shared by all three buttons: a click within 1000 ms of the previously accepted
        // one is ignored.
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 1000) {
            return;
        }
        lastClickTime = time;
        switch (view.getId()) {
            case R.id.btn_login:
                // Starts the login screen for a result, then marks the stored user info as logged
                // out and clears its data.
                startActivityForResult(AgentActivity.newIntent(getContext(), 262), REQUEST_LOGIN);
                AgentApplication.getUserInfoFrom(getContext()).setLoggedIn(false);
                AgentApplication.getUserInfoFrom(getContext()).setData((JSONObject)null);
                break;
            case R.id.btn_register:
                break;
            case R.id.take_join_group:
                // Logged-in users are handed to the host's OnJoinGroupListener, and nothing
                // happens if none is set; everyone else is sent to the login screen, whose
                // successful result triggers a refresh.
                if (AgentApplication.getUserInfoFrom(getContext()).isLoggedIn()) {
                    if(joinGroupListener != null){
                        joinGroupListener.onJoinGroup();
                    }
                } else {
                    startActivityForResult(AgentActivity.newIntent(getContext(), 262), REQUEST_LOGIN);
                }
                break;
        }
    }

    /**
     * Host-supplied handler for the join-group button; it may stay null.
     */
    public void setJoinGroupListener(OnJoinGroupListener listener){
        this.joinGroupListener = listener;
    }
    public interface OnJoinGroupListener{
        void onJoinGroup();
    }


    /**
     * 显示登录的提示框
     */
    private void showLoginDialog() {
        // All three dialog buttons only dismiss the dialog; the width is two thirds of
        // AgentApplication.screenWidth using integer division, e.g. 1080 / 3 * 2 = 720.
        final Dialog dialog = new Dialog(getContext(), R.style.Theme_dialog);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_need_login_layout, null);
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = AgentApplication.screenWidth / 3 * 2;
        dialog.getWindow().setAttributes(p);
        dialog.show();
    }
    @Override
    public void onItemClick(int position) {
        // Opens the detail screen for the tapped entry, passing its goods_id and a MAIN_GROUP
        // extra of "1".
        JSONObject object = adapter.getItem(position);
        String goods_id = object.optString("goods_id");
        Log.d("MainGroupPurchaseFragme", "item:" + object);
        Log.d("MainGroupPurchaseFragme", goods_id);
        startActivity(AgentActivity.newIntent(getActivity(), 407).putExtra("com.drararia.westore.EXTRA_CLASS_ID", goods_id).putExtra("com.drararia.westore.MAIN_GROUP", "1"));
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login result reloads from page 1; every other result goes to the
        // superclass.
        if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
            loadPage(STATE_REFRESH);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Public entry point for the host to force a refresh from the first page.
     */
    public void reload() {
        loadPage(STATE_REFRESH);
    }

    /**
     * Passed to ApiClient.checkLogin; onNeedLogin reveals the login prompt, which a logged-in
     * response hides again.
     */
    class NeedLoginCallback implements ApiClient.LoginCheckCallback {
        @Override
        public void onNeedLogin() {
            needLoginView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carries the page number and mode of one request, so each response is handled according to
     * the load that started it.
     */
    class GroupListCallback implements ApiCallback {
        private int pageNumber = 0;
        private int refreshMode = STATE_REFRESH;
        public GroupListCallback(int pageNumber, int refreshMode) {
            this.pageNumber = pageNumber;
            this.refreshMode = refreshMode;
        }
        @Override
        public void onResponse(String response) {
            // Stops the pull-to-refresh spinner on every response, load-more ones included.
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            try {
                // A refresh clears the list before parsing; if the JSON then fails to parse, the
                // exception is caught below and setItems is never reached.
                if (refreshMode == STATE_REFRESH) {
                    groupList.clear();
                }
                JSONObject jsonObject = new JSONObject(response);
                //校验是否需要登录
                boolean loggedIn = ApiClient.checkLogin(getContext(), jsonObject, new NeedLoginCallback());
                // The prompt view is hidden and the data parsed only when checkLogin reports a
                // logged-in response.
                if (loggedIn) {
                    needLoginView.setVisibility(View.GONE);
                    JSONObject dataBlock = jsonObject.optJSONObject("data");
                    if (dataBlock != null) {
                        JSONArray groupArray = dataBlock.optJSONArray("groupbuy_info");
                        // The empty view appears only when groupbuy_info is absent; an empty array
                        // hides it and leaves the list empty.
                        if (groupArray != null) {
                            emptyView.setVisibility(View.GONE);
                            // A short page ends paging: with pageSize 10, a page of 7 items sets
                            // noMoreData, while a page of 10 leaves it false so one more page is
                            // tried.
                            if (groupArray.length() < pageSize) {
                                noMoreData = true;
                            }
                            // pageNo advances only for a non-empty page, so an empty reply does
                            // not move the page counter.
                            if (groupArray.length() > 0) {
                                pageNo ++;
                                for (int i = 0; i < groupArray.length(); i++) {
                                    JSONObject groupObject = groupArray.optJSONObject(i);
                                    groupList.add(groupObject);
                                }
                            }
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Runs for logged-in and not-logged-in responses alike, so after a refresh that
                // needs login the adapter receives the cleared list.
                adapter.setItems(groupList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public ApiRequest buildRequest() {
            // page_no comes from the value captured at construction, and page_size from the
            // fragment's field.
            ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_member_list");
            request.addParam("page_size", "" + pageSize);
            request.addParam("page_no", "" + pageNumber);
            return request;
        }
    }
}
