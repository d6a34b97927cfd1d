/*
 * Loads the comments for one goods id page by page and shows them in a pull-to-refresh list.
 * initView and the refresh and load-more callbacks each start a request only when the id from the
 * launching intent is non-empty. Each request gets a CommentLoader that carries the page and mode,
 * builds the request and handles the reply. The comments list is shared with the adapter, and
 * currentPage holds the last page that loaded, so the next load-more asks for the page after it.
 * Each reply path ends the matching refresh or load-more state.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import adapter.CommentListAdapter;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import com.drararia.westore.ui.pullableview.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表页面
 * 展示商品的所有评论内容
 */
public class CommentListFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {
    // 商品ID（从Activity传入）
    private String goodsId;
    // 列表适配器
    private CommentListAdapter adapter = null;
    // 评论列表
    private ListView listView = null;
    // 评论数据列表
    private List<JSONObject> comments = null;
    // 下拉刷新布局
    private PullToRefreshLayout refreshLayout = null;
    // 当前页码
    private int currentPage = 1;
    // 每页数量
    private int pageSize = 20;
    // 刷新模式
    private static final int MODE_REFRESH = 1;
    // 加载更多模式
    private static final int MODE_LOAD_MORE = 2;

    /**
     * 初始化视图和数据加载
     */
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        // 显示标题栏并设置标题
        titleBar.setShowTitleBar(true);
        titleBar.setTitle("其他小伙伴们说");
        // 加载评论列表布局
        rootView = inflater.inflate(R.layout.fragment_comment, null);
        // 获取列表控件
        listView = (ListView) rootView.findViewById(R.id.listview);
        // 获取下拉刷新控件
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        // 绑定刷新回调
        refreshLayout.setOnRefreshListener(this);
        // 初始化评论列表和适配器
        comments = new ArrayList<JSONObject>();
        // The adapter gets the same list object that onResponse clears and fills, and setComments
        // is handed that list again after each load.
        adapter = new CommentListAdapter(activity, comments);
        listView.setAdapter(adapter);
        
        // 获取传入的商品ID并加载评论数据
        goodsId = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
        // With an empty or absent id no request is sent and the list stays empty; the refresh
        // callbacks below make the same check.
        if(!TextUtils.isEmpty(goodsId)) {
            loadComments(1, MODE_REFRESH);
        }
    }

    /**
     * 下拉刷新时重新加载第一页评论
     */
    @Override
    public void onRefresh(PullToRefreshLayout PullToRefreshLayout) {
        if(!TextUtils.isEmpty(goodsId)) {
            loadComments(1, MODE_REFRESH);
        }
    }

    /**
     * 加载更多时加载下一页评论
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        if(!TextUtils.isEmpty(goodsId)) {
            // currentPage only moves when a reply with data arrives, so a failed load-more asks
            // for the same page again; with currentPage 2 this requests page 3.
            loadComments(currentPage + 1, MODE_LOAD_MORE);
        }
    }

    /**
     * 执行评论加载API请求
     * @param page 要加载的页码
     * @param mode 刷新模式或加载更多模式
     */
    private void loadComments(int page, int mode) {
        // Each call makes a new loader, so the page and mode of one request travel with its own
        // reply.
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new CommentLoader(page, mode)});
    }

    /**
     * 评论加载API回调实现类
     */
    class CommentLoader implements ApiCallback {
        // 当前请求页码
        int page = 1;
        // 当前加载模式
        int mode = -1;

        public CommentLoader(int page, int mode) {
            this.page = page;
            this.mode = mode;
        }

        /**
         * 处理API返回结果，解析评论数据并更新界面
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                // 检查API返回结果是否有效
                if (ApiClient.checkResponse(activity, json)) {
                    // 获取评论数据数组
                    JSONArray data = json.optJSONArray("data");
                    if (data != null) {
                        // 请求第一页时清空原有数据
                        if(page == 1) {
                            // Page 1 replaces the list and higher pages append to it, so a refresh
                            // drops old rows while load-more keeps them.
                            comments.clear();
                        }
                        // 解析每一条评论数据
                        for (int i = 0; i < data.length(); i++) {
                            final JSONObject item = data.optJSONObject(i);
                            comments.add(item);
                        }
                        // 更新适配器数据并刷新列表
                        adapter.setComments(comments);
                        // 处理刷新状态
                        if(mode == MODE_REFRESH) {
                            // A refresh always asked for page 1, so the counter resets here; a
                            // load-more sent from currentPage 2 asked for page 3 and moves the
                            // counter to 3.
                            currentPage = 1;
                            // 0 is passed only on this path, where data arrived; the other paths
                            // below pass 1.
                            refreshLayout.finishRefresh(0);
                        }else{
                            currentPage = currentPage + 1;
                            refreshLayout.finishLoadMore(0);
                        }
                    }else{
                        // An accepted reply with no data array leaves both the list and
                        // currentPage unchanged.
                        if(mode == MODE_REFRESH) {
                            refreshLayout.finishRefresh(1);
                        }else{
                            refreshLayout.finishLoadMore(1);
                        }
                    }
                }else{
                    if(mode == MODE_REFRESH) {
                        refreshLayout.finishRefresh(1);
                    }else{
                        refreshLayout.finishLoadMore(1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is not valid JSON ends the indicator the same way as a rejected
                // reply.
                if(mode == MODE_REFRESH) {
                    refreshLayout.finishRefresh(1);
                }else{
                    refreshLayout.finishLoadMore(1);
                }
            }
        }

        /**
         * 构建评论加载API请求参数
         */
        @Override
        public ApiRequest buildRequest() {
            // Page and limit are sent as strings, and limit is pageSize, which is 20.
            return new ApiRequest("mobileapi.goods.getcomment")
                    .addParam("goods_id", goodsId)
                    .addParam("page", "" + page)
                    .addParam("limit", "" + pageSize);
        }
    }
}
