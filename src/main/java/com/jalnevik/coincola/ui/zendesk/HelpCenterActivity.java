/*
 * Shows the help center: a refreshable list of popular questions from ChatLifecyclePresenter, a
 * search box that opens a help-center web search, and buttons to tickets, live chat and log
 * upload. Loading starts in onCreate and again on pull-to-refresh or retry; the presenter answers
 * with showHotIssues or onError, and both stop the refresh spinner and choose the state view. A
 * keyboard observer, paused and resumed with the activity, moves focus back to the list when the
 * keyboard hides.
 */
package com.jalnevik.coincola.ui.zendesk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.zendesk.HotIssueBean;
import com.jalnevik.coincola.di.Injectable;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.jalnevik.coincola.presenter.zendesk.ChatEvents;
import com.jalnevik.coincola.presenter.zendesk.ChatLifecyclePresenter;
import com.jalnevik.coincola.sdk.EventTracker;
import com.jalnevik.coincola.support.LocaleUtils;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.ui.help.UploadLogActivity;
import com.jalnevik.coincola.ui.zendesk.adapter.HelpCenterAdapter;
import com.jalnevik.coincola.ui.zendesk.chat.ChatActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.jalnevik.coincola.utils.KeyboardHeightObserver;
import com.jalnevik.coincola.utils.UrlRouter;
import com.jalnevik.coincola.view.HelpCenterItemDecoration;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import com.jalnevik.coincola.databinding.ActivityHelpCenterBinding;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.List;

import javax.inject.Inject;

public class HelpCenterActivity extends BaseBindingActivity<ActivityHelpCenterBinding>
        implements ChatEvents.HotIssuesView, Injectable {

    @Inject
    ChatLifecyclePresenter presenter;
    private ActivityHelpCenterBinding binding;
    private HelpCenterAdapter adapter;
    private KeyboardHeightObserver keyboardObserver;

    /**
     * Builds the search URI from the lowercased app language tag, with the keyword as a query
     * parameter that Uri.Builder encodes. Example: a tag of "zh-HK" becomes "zh-hk" and is mapped
     * to "zh-tw", giving a path of hc/zh-tw/search.
     */
    private Uri buildSearchUri(String keyword) {
        String languageTag = LocaleUtils.getLanguageTag().toLowerCase();
        if (TextUtils.equals(languageTag, "zh-hk")) {
            languageTag = "zh-tw";
        }
        return new Uri.Builder()
                .scheme("https")
                .authority("help-center.example")
                .appendPath("hc")
                .appendPath(languageTag)
                .appendPath("search")
                .appendQueryParameter("query", keyword)
                .build();
    }

    private void loadHelpContent() {
        presenter.loadHotIssues();

    }

    /**
     * The refresh layout argument is unused; the spinner stops when showHotIssues or onError calls
     * finishRefresh.
     */
    private void onRefresh(RefreshLayout finisher) {
        refreshContent(false);
    }

    @SensorsDataInstrumented
    private void onRetryClick(View view) {
        refreshContent(true);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Only the IME search action is handled; it hides the keyboard, opens the search page and
     * returns true to consume the event, while other actions return false and keep their default
     * handling.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            SystemUtils.closeSoftKeyBoard(v);
            Uri searchUri = buildSearchUri(v.getText().toString());
            UrlRouter.open(this, searchUri.toString());
            return true;
        }
        return false;
    }

    @SensorsDataInstrumented
    private void onBackClick(View view) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onUploadLogClick(View view) {
        ActivityNavigator.start(this, new Intent(this, UploadLogActivity.class));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onTicketsClick(View view) {
        EventTracker.track("mine_order");
        ActivityNavigator.start(this, new Intent(this, TicketListActivity.class));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onChatClick(View view) {
        EventTracker.track("live_chat");
        ActivityNavigator.start(this, new Intent(this, ChatActivity.class));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * A full-screen loading state is shown only for the first load and retry; pull-to-refresh
     * passes false because the refresh layout already shows its own indicator.
     */
    private void refreshContent(boolean loading) {
        if (loading) {
            binding.stateLayout.showLoading();
        }
        loadHelpContent();
    }

    @Override
    public void showHotIssues(List<HotIssueBean> hotIssueBeans, String moreLink) {
        binding.refreshLayout.finishRefresh();
        // When a "more" link is supplied, a synthetic entry titled with the more-support string is
        // put at the top; this changes the list passed in by the presenter.
        if (!TextUtils.isEmpty(moreLink)) {
            HotIssueBean more = new HotIssueBean();
            more.url = moreLink;
            more.title = getString(R.string.help_more_support);
            hotIssueBeans.add(0, more);
        }
        adapter.setItems(hotIssueBeans);
        // Checked after the possible "more" entry, so an empty issue list with a more link still
        // shows content.
        if (adapter.getItemCount() == 0) {
            binding.stateLayout.showEmpty();
        } else {
            binding.stateLayout.showContent();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();
        presenter.attachView(this);

        adapter = new HelpCenterAdapter();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Items are separated by a decoration using the blue_15 color and a 10dp size.
        binding.recyclerView.addItemDecoration(new HelpCenterItemDecoration(getResources().getColor(R.color.blue_15), SystemUtils.dip2px(10)));
        binding.recyclerView.setAdapter(adapter);
        // Focus goes to the list so the search box does not take focus, and the keyboard, when the
        // screen opens.
        binding.recyclerView.requestFocus();
        // Starts the first load before the refresh and retry listeners are set.
        refreshContent(true);
        binding.refreshLayout.setOnRefreshListener(refreshLayout -> onRefresh(refreshLayout));
        binding.stateLayout.setClickListener(v -> onRetryClick(v));
        binding.searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
        binding.backButton.setOnClickListener(v -> onBackClick(v));
        binding.uploadLogButton.setOnClickListener(v -> onUploadLogClick(v));
        binding.ticketsButton.setOnClickListener(v -> onTicketsClick(v));
        binding.chatButton.setOnClickListener(v -> onChatClick(v));

        EventTracker.trackEvent("support_order_chat");
        keyboardObserver = new KeyboardHeightObserver(this);
        keyboardObserver.addListener(new KeyboardHeightObserver.Listener() {
            @Override
            public void onKeyboardShown(int height) {

            }

            @Override
            public void onKeyboardHidden(int height) {
                // Pulls focus back to the list when the keyboard closes, so the search box loses
                // focus.
                binding.recyclerView.requestFocus();
            }
        });
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onError(Throwable error) {
        binding.refreshLayout.finishRefresh();
        // An error replaces the screen only when nothing is shown yet; if items already exist they
        // stay visible and the error is not shown.
        if (adapter.getItemCount() == 0) {
            binding.stateLayout.setError(error).showError();
        } else {
            binding.stateLayout.showContent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        keyboardObserver.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardObserver.resume();
    }
}
