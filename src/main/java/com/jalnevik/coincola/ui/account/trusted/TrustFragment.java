/*
 * Shows one of three paged user lists, chosen by the type argument: users being trusted, users
 * already trusted, or blocked users. The type read in initView picks the UserApi call in
 * getTrustUserList, which fetches LIMIT users starting at offset. offset is shared state:
 * pull-to-refresh resets it to 0 so the reply replaces the list, load-more keeps it so the reply
 * is appended, and each reply advances it by the number of users returned. The first load runs
 * when the page becomes visible with an empty adapter, and the status view switches between
 * loading, content, empty and error.
 */
package com.jalnevik.coincola.ui.account.trusted;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.api.UserApi;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.model.network.retrofit.response.user.TrustUserListResponse;
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.Single;

import com.jalnevik.coincola.ui.account.trusted.adapter.TrustUserAdapter;

import com.jalnevik.coincola.databinding.TrustFragmentBinding;

public class TrustFragment extends ViewPagerBindingFragment<TrustFragmentBinding> {
    /**
     * Argument key written by newInstance and read back in initView.
     */
    private static final String EXTRA_TYPE = "type";
    public static final int TYPE_TRUSTING = 1;
    public static final int TYPE_TRUSTED = 2;
    public static final int TYPE_BLOCKING = 3;
    /**
     * Page size; a reply with fewer users than this turns load-more off.
     */
    private final int LIMIT = 20;

    private int type;//1:正在信任的列表 2:已经信任的列表 3:屏蔽的列表
    private TrustFragmentBinding binding;
    private TrustUserAdapter trustRecyclerAdapter;
    private UserApi userApi;
    /**
     * Number of users already loaded, sent as the next request's offset; 0 marks a first-page
     * load.
     */
    private int offset = 0;

    public static TrustFragment newInstance(int type) {
        TrustFragment fragment = new TrustFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initView(View rootView, @Nullable Bundle savedInstanceState) {
        binding = getBinding();
        userApi = RetrofitClient.getInstance().getUserApi();
        type = getArguments().getInt(EXTRA_TYPE);
        initView();
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        // Loads only when the page is shown with no items; on every other change, including
        // becoming hidden, any refresh spinner is stopped.
        if (visible && trustRecyclerAdapter.getItemCount() == 0) {
            loadingData();
        } else {
            binding.refreshLayout.finishRefresh();
        }
    }

    private void initView() {

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        binding.recyclerView.setLayoutManager(manager);
        binding.recyclerView.setHasFixedSize(true);
        trustRecyclerAdapter = new TrustUserAdapter();
        binding.recyclerView.setAdapter(trustRecyclerAdapter);
        binding.refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {// 下拉刷新
                // Starts again from the first page and turns load-more back on, since a short last
                // page turns it off.
                offset = 0;
                refreshlayout.setEnableLoadMore(true);
                refreshData();
            }

            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {// 加载更多
                refreshData();
            }
        });

        binding.statusView.setClickListener(v -> {
            loadingData();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    private void getTrustUserList() {
        Single<Response<TrustUserListResponse>> single = null;
        switch (type) {
            case TYPE_TRUSTING:
                single = userApi.getTrustingUserList(LIMIT, offset);
                break;
            case TYPE_TRUSTED:
                single = userApi.getTrustedUserList(LIMIT, offset);
                break;
            case TYPE_BLOCKING:
                single = userApi.getBlockingUserList(LIMIT, offset);
                break;
            default:
                // Any type other than the three constants fails here, before any request is made.
                throw new IllegalStateException("Error type:" + type);
        }

        single.compose(RxSchedulers.applySingleAsync())
                .compose(bindToLifecycle())
                .subscribe(new ApiCallback<TrustUserListResponse,
                        Response<TrustUserListResponse>>() {
                    @Override
                    public void onResult(TrustUserListResponse response) {
                        // offset is read when the reply arrives, so 0 means this reply is the
                        // first page and replaces the list.
                        if (offset == 0) {
                            trustRecyclerAdapter.setData(response.users);
                            binding.refreshLayout.finishRefresh();
                        } else {
                            trustRecyclerAdapter.addData(response.users);
                            binding.refreshLayout.finishLoadMore();
                        }
                        // Example: the first reply has 20 users, so offset becomes 20 and
                        // load-more stays on; the next has 7, so offset becomes 27, and since 7 <
                        // 20 load-more is turned off.
                        offset += response.users.size();
                        if (response.users.size() < LIMIT) {
                            binding.refreshLayout.setEnableLoadMore(false);
                            binding.refreshLayout.finishLoadMoreWithNoMoreData();
                        }

                        if (trustRecyclerAdapter.getItemCount() == 0) {
                            binding.statusView.showEmpty();
                        } else {
                            binding.statusView.showContent();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both spinners are stopped because the request may have come from either
                        // pull-to-refresh or load-more.
                        binding.refreshLayout.finishRefresh();
                        binding.refreshLayout.finishLoadMore();
                        show(e.getMessage());
                        // The error view replaces the list only when nothing is loaded; with items
                        // already shown, only the message appears.
                        if (trustRecyclerAdapter.getItemCount() == 0) {
                            binding.statusView.setError(e).showError();
                        }
                    }
                });
    }

    // 加载数据
    private void loadingData() {
        requestData(true);
    }

    // 刷新列表
    private void refreshData() {
        requestData(false);
    }

    // 请求数据
    private void requestData(boolean isLoading) {
        // Only the first load and the retry click show the full loading state; pull-to-refresh and
        // load-more use the refresh layout's own indicators.
        if (isLoading) {
            binding.statusView.showLoading();
        }
        getTrustUserList();
    }
}
