/*
 * Loads support tickets for a fixed set of statuses one page at a time and shows them in a
 * pull-to-refresh list. newInstance stores the statuses in the arguments, and initView reads them
 * back and wires up refresh, load-more and retry. Each of those ends in getTicketList for the page
 * held in nextPage. A result for page 1 replaces the list and a later page is appended, and
 * nextPage moves forward only while the server reports a next page. Tickets not updated for 90
 * days or more are cut from the list, and that also ends paging.
 */
package com.jalnevik.coincola.ui.zendesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.zendesk.TicketBean;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.response.ZendeskApiSingleObserver;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.RequestsResponse;
import com.jalnevik.coincola.sdk.SdkHelper;
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment;
import com.jalnevik.coincola.ui.zendesk.adapter.TicketListAdapter;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import com.jalnevik.coincola.databinding.TicketListFragmentBinding;

import retrofit2.HttpException;

public class TicketListFragment extends ViewPagerBindingFragment<TicketListFragmentBinding> {

    private static final String EXTRA_TICKET_STATUS = "ticket_status";

    // Tickets not updated within 90 days are not listed
    private static final long LIMIT_TIME = 90 * 24 * 60 * 60 * 1000L;

    private static final int LIMIT = 20;
    private TicketListFragmentBinding binding;
    private TicketListAdapter ticketListAdapter;

    private String[] ticketStatusArray;
    /**
     * Holds the page the next request will fetch. Pull-to-refresh and create/update results set it
     * back to 1, and it advances after a successful page that has a next page.
     */
    private int nextPage = 1;

    private void getTicketList(String[] ticketStatusArray, int page) {
        // Statuses are joined with commas, so {"new","hold","open","pending"} becomes
        // "new,hold,open,pending". The trailing comma is removed, and an empty array gives an
        // empty string.
        StringBuilder sb = new StringBuilder();
        for (String str : ticketStatusArray) {
            sb.append(str).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        SdkHelper.getInstance().zendeskApi
                .getTicketsByStatus(sb.toString(), page, LIMIT)
                .flatMap(requestsResponse -> {
                    List<TicketBean> requests = new ArrayList<>();
                    for (TicketBean visibleRequest : requestsResponse.requests) {
                        // The loop stops at the first ticket whose last update is at least
                        // 7,776,000,000 ms old. That ticket and every ticket after it in the page
                        // are dropped, and next_page is cleared so no further page is offered.
                        if (System.currentTimeMillis() - visibleRequest.updated_at.getTime() >= LIMIT_TIME) {
                            requestsResponse.next_page = null;
                            break;
                        }
                        requests.add(visibleRequest);
                    }
                    requestsResponse.requests = requests;
                    return Single.just(requestsResponse);
                })
                .compose(bindToLifecycle())
                .compose(RxSchedulers.applySingleAsync())
                .subscribe(new ZendeskApiSingleObserver<RequestsResponse<List<TicketBean>>>() {
                    @Override
                    public void onSuccess(RequestsResponse<List<TicketBean>> listRequestsResponse) {
                        // Both spinners are stopped first, whether this response came from a
                        // refresh or from a load-more.
                        binding.refreshLayout.finishRefresh();
                        binding.refreshLayout.finishLoadMore();

                        // Drops a late response for a page that is no longer expected. If page 3
                        // is still loading when pull-to-refresh sets nextPage to 1, the page-3
                        // result arrives while nextPage is 1 and is ignored.
                        if (nextPage != page) {
                            return;
                        }
                        if (page == 1) {
                            ticketListAdapter.setData(listRequestsResponse.requests);
                        } else {
                            ticketListAdapter.addData(listRequestsResponse.requests);
                        }

                        // If page 2 succeeds with a next_page link, nextPage becomes 3 and
                        // load-more stays enabled. With a null or empty link, nextPage stays 2 and
                        // the layout reports no more data.
                        if (!TextUtils.isEmpty(listRequestsResponse.next_page)) {
                            nextPage = page + 1;
                            binding.refreshLayout.setNoMoreData(false);
                        } else {
                            binding.refreshLayout.setNoMoreData(true);
                        }

                        // This is checked after setData or addData, so a first page that is
                        // filtered down to zero tickets shows the empty text.
                        if (ticketListAdapter.getItemCount() == 0) {
                            binding.stateLayout.setEmptyText(getString(R.string.help_ticket_list_empty)).showEmpty();
                        } else {
                            binding.stateLayout.showContent();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        binding.refreshLayout.finishRefresh();
                        binding.refreshLayout.finishLoadMore();

                        if (e instanceof HttpException) {
                            HttpException httpException = (HttpException) e;
                            // Client errors 401 to 499 are shown as an empty list rather than an
                            // error; a 400 and every other failure fall through to the check
                            // below.
                            if (httpException.code() > 400 && httpException.code() < 500) {
                                binding.stateLayout.setEmptyText(getString(R.string.help_ticket_list_empty)).showEmpty();
                                return;
                            }
                        }

                        // The error view only replaces an empty list, so tickets already on screen
                        // stay visible after a failed load-more.
                        if (ticketListAdapter.getItemCount() == 0) {
                            binding.stateLayout.setError(e).showError();
                        }
                    }
                });
    }

    public static TicketListFragment newInstance(String... ticketStatus) {
        TicketListFragment fragment = new TicketListFragment();
        Bundle args = new Bundle();
        args.putStringArray(EXTRA_TICKET_STATUS, ticketStatus);
        fragment.setArguments(args);
        return fragment;
    }

    private void refresh(boolean showLoading) {
        // The loading view appears only for a first load; when tickets are already on screen, the
        // request runs behind the existing list.
        if (showLoading && ticketListAdapter.getItemCount() == 0) {
            binding.stateLayout.showLoading();
        }
        getTicketList(ticketStatusArray, nextPage);
    }

    @Override
    public void initView(View view, @Nullable Bundle savedInstanceState) {
        binding = getBinding();
        ticketStatusArray = getArguments().getStringArray(EXTRA_TICKET_STATUS);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        binding.recyclerView.setLayoutManager(layoutManager);
        ticketListAdapter = new TicketListAdapter(this);
        binding.recyclerView.setAdapter(ticketListAdapter);

        binding.refreshLayout.setOnRefreshListener(refreshLayout -> {
            nextPage = 1;
            refresh(false);
        });
        // Load-more fetches nextPage as the last successful response left it, without resetting
        // it.
        binding.refreshLayout.setOnLoadMoreListener(refreshLayout -> refresh(false));

        binding.stateLayout.setClickListener(this::onRetryViewClick);
    }

    @SensorsDataInstrumented
    private void onRetryViewClick(View view) {
        refresh(true);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TicketListActivity.REQUEST_TICKET_UPDATE ||
                    requestCode == TicketListActivity.REQUEST_CREATE_TICKET) {
                nextPage = 1;
                refresh(false);
            }
        }
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        super.onVisibleChanged(isVisibleToUser);
        // If the fragment becomes visible with an empty list, a load starts and shows the loading
        // view. In every other case, including becoming hidden, any running refresh animation is
        // stopped.
        if (isVisibleToUser && ticketListAdapter.getItemCount() == 0) {
            refresh(true);
        } else {
            binding.refreshLayout.finishRefresh();
        }
    }
}
