/*
 * Shows a paged list of live news items and can pin one item, passed in through the launching
 * intent, at the top. onCreate reads that item, wires the list and its refresh gestures, then
 * starts the first load. Every load goes through requestLiveNewsList, which fetches on the IO
 * dispatcher and applies results on the main thread. A request with lastId 0 goes to setNewData,
 * any other id goes to addData, and lastNewsId carries the last shown item's id forward as the
 * cursor for the next page. The passed-in item is merged into the first successful result only.
 */
package com.jalnevik.coincola.ui.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.news.LiveNewsBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.databinding.ActivityNewsListBinding
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsListActivity : BaseBindingActivity<ActivityNewsListBinding>() {
    companion object {
        private const val LIVE_NEWS_BEAN_EXTRA = "LiveNewsBean"
        /**
         * The item is stored under the same key that onCreate reads back with getParcelableExtra.
         */
        fun createIntent(context: Context, liveNewsBean: LiveNewsBean): Intent {
            val intent = Intent(context, NewsListActivity::class.java)
            intent.putExtra(LIVE_NEWS_BEAN_EXTRA, liveNewsBean)
            return intent
        }
    }

    private lateinit var newsListAdapter: NewsListAdapter
    private var liveNewsBean: LiveNewsBean? = null
    /**
     * Cursor for load-more; it stays 0 until a successful load leaves at least one item in the
     * adapter.
     */
    private var lastNewsId: Int = 0
    private lateinit var weeks: Array<String>
    private val pageSize = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        liveNewsBean = intent.getParcelableExtra(LIVE_NEWS_BEAN_EXTRA)
        initViews()
        loadNews(true)
    }

    private fun initViews() {
        weeks = resources.getStringArray(R.array.week)
        newsListAdapter = NewsListAdapter(this)
        binding.recyclerView.addItemDecoration(NewsListItemDecoration(this))
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = newsListAdapter
        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            // 加载更多
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Load-more continues from the last shown item's id, while refresh and the
                // state-layout click restart from 0.
                requestLiveNewsList(lastNewsId)
            }

            // 下拉刷新
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadNews(false)
            }
        })
        binding.stateLayout.setClickListener(View.OnClickListener {
            loadNews(true)
        })
    }

    /**
     * The flag only decides whether the state layout shows its loading view; pull-to-refresh
     * passes false.
     */
    private fun loadNews(loading: Boolean) {
        if (loading) binding.stateLayout.showLoading()
        requestLiveNewsList(0)
    }

    private fun requestLiveNewsList(lastId: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                RetrofitClient.instance.configService().getLiveNewsList(lastId, pageSize)
            }.onSuccess { liveNewsResponse ->
                if (liveNewsResponse!!.success) {

                    //将传入的快讯与请求列表中的快讯记录进行合并去重
                    liveNewsBean?.let { newsBean ->
                        liveNewsResponse.data!!.lives = liveNewsResponse.data!!.lives.filter { it.id != newsBean.id }
                        // The passed item's id is filtered out first so it never appears twice.
                        // Its created time is then copied from the first fetched item so it joins
                        // that item's date group; if nothing was fetched, it keeps its own.
                        if (!liveNewsResponse.data!!.lives.isNullOrEmpty()) {
                            newsBean.created = liveNewsResponse.data!!.lives.first().created
                        }
                        liveNewsResponse.data!!.lives.add(0, newsBean)

                        // Clearing it means only the first successful response gets the merge.
                        liveNewsBean = null
                    }

                    val newsList = liveNewsResponse.data?.lives!!
                    newsList.forEach {
                        // Each label is month and day plus a weekday name; the weekday value is
                        // shifted down by one to index the week array, so a value of 1 picks its
                        // first entry.
                        it.groupName = TimeUtil.format(it.created, "MM月dd日") + " " +
                                weeks[TimeUtil.getDayOfWeek(it.created) - 1]
                    }
                    withContext(Dispatchers.Main) {
                        // Both indicators are stopped because the same request serves
                        // pull-to-refresh and load-more, and nothing records which one started it.
                        binding.refreshLayout.finishRefresh()
                        binding.refreshLayout.finishLoadMore()
                        if (lastId == 0) {
                            newsListAdapter.setNewData(newsList)
                        } else {
                            newsListAdapter.addData(newsList)
                        }

                        if (newsListAdapter.itemCount > 0) {
                            // The cursor is read from all adapter data, so an empty page leaves it
                            // at the previous last item.
                            lastNewsId = newsListAdapter.data.last().id
                        }

                        if (newsListAdapter.itemCount == 0) {
                            binding.stateLayout.showEmpty()
                        } else {
                            binding.stateLayout.showContent()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        binding.refreshLayout.finishRefresh()
                        binding.refreshLayout.finishLoadMore()
                        // On an unsuccessful response the error view appears only when nothing is
                        // shown; otherwise the existing items stay.
                        if (newsListAdapter.itemCount == 0) {
                            binding.stateLayout.setErrorText(liveNewsResponse.message).showError()
                        }
                    }
                }
            }.onFailure { t ->
                withContext(Dispatchers.Main) {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                    if (newsListAdapter.itemCount == 0) {
                        // Exceptions from the network call itself land here and get the same
                        // treatment.
                        binding.stateLayout.setError(t).showError()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with trackPageStart in onResume, so each visible stretch is tracked separately.
        EventTracker.trackPageEnd("brief_details")
    }

    override fun onResume() {
        super.onResume()
        EventTracker.trackPageStart()
    }
}
