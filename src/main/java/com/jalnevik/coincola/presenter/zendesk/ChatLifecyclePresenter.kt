package com.jalnevik.coincola.presenter.zendesk

import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.HotIssueResponse
import com.jalnevik.coincola.sdk.SdkHelper
import com.jalnevik.coincola.support.LocaleUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Loads the help center's hot issues in the app's language for the view attached: the frequent
 * questions for the chat screen, the issue groups and the help center link for the help center.
 */
class ChatLifecyclePresenter @Inject constructor() {

    private var view: ChatContract.BaseView? = null
    private val disposables = CompositeDisposable()

    fun attachView(view: ChatContract.BaseView) {
        this.view = view
    }

    /**
     * Drops the loads still running; nothing reaches the view afterwards.
     */
    fun detachView() {
        disposables.clear()
        view = null
    }

    private fun hotIssues(): Single<HotIssueResponse> =
        SdkHelper.getInstance().zendeskApi.getHotIssues(LocaleUtils.getApiLanguage())
            .compose(RxSchedulers.applySingleAsync())

    /**
     * For the chat screen: the frequent questions.
     */
    fun loadData() {
        val chatView = view as? ChatContract.ChatView ?: return
        chatView.setLoading(true)
        disposables.add(hotIssues().subscribe({ response ->
            chatView.setLoading(false)
            chatView.onHotIssuesLoaded(response.faq.orEmpty())
        }, { error ->
            chatView.setLoading(false)
            chatView.onError(error)
        }))
    }

    /**
     * For the help center: the issue groups, in a list the view may add to, and the help center
     * link.
     */
    fun loadHotIssues() {
        val hotIssuesView = view as? ChatEvents.HotIssuesView ?: return
        disposables.add(hotIssues().subscribe({ response ->
            hotIssuesView.showHotIssues(ArrayList(response.home.orEmpty()), response.zendeskLink)
        }, hotIssuesView::onError))
    }
}
