package com.jalnevik.coincola.presenter.zendesk;

import com.jalnevik.coincola.bean.zendesk.HotIssueBean;

import java.util.List;

/**
 * The views ChatLifecyclePresenter loads the help center's hot issues for.
 */
public interface ChatContract {

    /**
     * What every view of ChatLifecyclePresenter shows: a failed load.
     */
    interface BaseView {
        void onError(Throwable throwable);
    }

    /**
     * The chat screen: the frequent questions shown at the top of the chat log.
     */
    interface ChatView extends BaseView {
        void setLoading(boolean loading);

        void onHotIssuesLoaded(List<HotIssueBean.HotArticles> articles);
    }
}
