/*
 * Lets the user pick a fiat currency for a scene and hands it back to the caller as a result
 * extra. The list comes first from a local cache and then from the network, and it fills an
 * alphabetical adapter with a popular section, an index bar and a text search. The index bar and
 * the scroll listener stay in step by taking turns: choosing a letter detaches the listener and
 * jumps, and releasing the bar reattaches it. Both click paths set RESULT_OK with EXTRA_CURRENCY,
 * finish the activity, and record an event only when a select-from value was passed.
 */
package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.model.datastore.CurrencyDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.AdvertiseKTApi
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.ad.publish.adapter.CurrencySearchAdapter
import com.jalnevik.coincola.view.OnIndexChangedListener
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.ActivityCurrencyChooseBinding
import com.jalnevik.coincola.support.view.ListDividerDecoration as ItemDividerDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CurrencyChooseActivity : BaseBindingActivityKT<ActivityCurrencyChooseBinding>() {

    companion object {
        const val EXTRA_CURRENCY = "Currency"
        private const val EXTRA_SCENE_TYPE = "SceneType"
        private const val EXTRA_SELECT_FROM = "SelectFrom"
        private const val EXTRA_SHOW_ALL = "showAll"

        /**
         * Builds the launch intent. onCreate reads sceneType with !!, so the activity must be
         * started through an intent that carries it. selectFrom is left out when null, so
         * getStringExtra returns null and event tracking is skipped.
         */
        fun createIntent(
            context: Context,
            sceneType: String,
            selectFrom: String? = null,
            showAll: Boolean = false
        ): Intent {
            return Intent(context, CurrencyChooseActivity::class.java).apply {
                putExtra(EXTRA_SCENE_TYPE, sceneType)
                putExtra(EXTRA_SHOW_ALL, showAll)
                if (selectFrom != null) {
                    putExtra(EXTRA_SELECT_FROM, selectFrom)
                }
            }
        }
    }

    private val currencyAdapter = CurrencyAdapter()
    private val searchAdapter = CurrencySearchAdapter()
    /**
     * Full list as the adapter and search see it. When showAll is set, index 0 is the synthetic
     * ALL_CURRENCY entry.
     */
    private val currencies = mutableListOf<CurrencyBean>()
    private val popularCurrencies = mutableListOf<CurrencyBean>()
    /**
     * Tracking source for EventTracker; null turns tracking off for both click paths.
     */
    private var selectFrom: String? = null
    private var showAll = false

    /**
     * Loads the list cache-then-network. A non-empty cached list is shown at once, and the network
     * reply then replaces it. On any error a toast appears only while the adapter is still empty,
     * so a cached list stays on screen without an error message.
     */
    private fun loadCurrencyList(scene: String) {
        // The language is read once and used as part of the cache key for both the read and the
        // save.
        val language = LocaleUtils.getLanguage(ColaApplication.getContext())
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { showLoadingDialog() }
            val cachedCurrencies = CurrencyDataStore.getCurrencyList(scene, language)
            if (!cachedCurrencies.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    refreshCurrencyLists(cachedCurrencies)
                }
            }
            // The !! turns a null response into an exception that runCatching catches, so it
            // reaches onFailure like a network error.
            val result = runCatching {
                val api: AdvertiseKTApi = RetrofitClient.instance.advertiseApi
                api.getFiatCurrency(scene)!!
            }
            result.onSuccess { response ->
                if (!response.success) {
                    withContext(Dispatchers.Main) {
                        dismissLoadingDialog()
                        if (currencyAdapter.itemCount == 0) {
                            showToast(response.message)
                        }
                    }
                    return@onSuccess
                }
                if (response.data?.fiat_currencies == null) {
                    withContext(Dispatchers.Main) {
                        dismissLoadingDialog()
                        if (currencyAdapter.itemCount == 0) {
                            showToast(response.message)
                        }
                    }
                    return@onSuccess
                }
                if (response.data != null) {
                    val fiatCurrencies = response.data!!.fiat_currencies ?: return@onSuccess
                    withContext(Dispatchers.Main) {
                        dismissLoadingDialog()
                        refreshCurrencyLists(fiatCurrencies)
                    }
                    // Saved only after the list has been shown, keyed by scene and language, so
                    // the next open of the same scene can show it without waiting.
                    CurrencyDataStore.saveCurrencyList(scene, language, fiatCurrencies)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    if (currencyAdapter.itemCount == 0) {
                        showToast(error.message)
                    }
                }
            }
        }
    }

    /**
     * Highlights the index letter that matches the top of the list while a scroll is being
     * tracked.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Any reported state, including IDLE (0), makes the value differ from -1, so the next
            // onScrolled updates the letter.
            pendingScrollPosition = newState
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (pendingScrollPosition != -1) {
                var position =
                    (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
                        ?: 0
                // Adapter positions are one ahead of currencies indexes, matching the start value
                // of 1 in onLetterSelected. For example, first visible adapter position 5 reads
                // currencies[4]. Position 0 is clamped so that it reads currencies[0].
                position -= 1
                if (position < 0) {
                    position = 0
                }
                getBinding().indexBar.selectLetter(currencies[position].code[0].toString())
                // Once scrolling settles, tracking stops until the next state change.
                if (pendingScrollPosition == RecyclerView.SCROLL_STATE_IDLE) {
                    pendingScrollPosition = -1
                }
            }
        }
    }

    private fun scrollToPosition(position: Int) {
        getBinding().currencyList.scrollToPosition(position)
        val manager = getBinding().currencyList.layoutManager
        (manager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    /**
     * Rebuilds both lists from one source. The popular list is the subset with is_popular, and
     * currencies holds every item, with the ALL entry put first when showAll is set.
     */
    private fun refreshCurrencyLists(countryList: List<CurrencyBean>) {
        popularCurrencies.clear()
        popularCurrencies.addAll(countryList.filter { it.is_popular })
        currencies.clear()
        if (showAll) {
            currencies.add(
                CurrencyBean(
                    "ALL_CURRENCY",
                    getString(R.string.otc_ad_filter_currency_all_name)
                )
            )
        }
        currencies.addAll(countryList)
        currencyAdapter.setCurrencyList(currencies)
        currencyAdapter.setPopularList(popularCurrencies)
    }

    // Last reported scroll state; -1 while no scroll is being tracked
    private var pendingScrollPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectFrom = intent.getStringExtra(EXTRA_SELECT_FROM)
        showAll = intent.getBooleanExtra(EXTRA_SHOW_ALL, false)
        // A missing scene extra throws here. createIntent always supplies one.
        val sceneType = intent.getStringExtra(EXTRA_SCENE_TYPE)!!
        loadCurrencyList(sceneType)

        // isPopular tells a tap in the popular section apart from one in the full list, and only
        // the tracking label depends on it.
        currencyAdapter.setOnCurrencyClickListener { data: CurrencyBean, isPopular: Boolean ->
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(EXTRA_CURRENCY, data)
            })
            finish()
            selectFrom?.let {
                EventTracker.trackCurrencySelect(
                    it,
                    if (isPopular) "popular_currency" else "all_currency",
                    data.code
                )
            }
        }
        getBinding().currencyList.apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@CurrencyChooseActivity)
            adapter = currencyAdapter
            addItemDecoration(ItemDividerDecoration(this@CurrencyChooseActivity))
        }
        getBinding().indexBar.setOnIndexChangedListener(object :
            OnIndexChangedListener {
            override fun onLetterSelected(word: String) {
                // Detached so the jump below does not let the scroll listener move the highlight
                // to a different letter.
                getBinding().currencyList.removeOnScrollListener(scrollListener)
                // Starts at 1 because adapter position equals the currencies index plus one. For
                // example, currencies[0] is adapter position 1. Only the first code starting with
                // the letter is used. With no match there is no scroll and no letter bubble.
                var position = 1
                for (data in currencies) {
                    if (data.code[0].toString() == word) {
                        scrollToPosition(position)
                        getBinding().tvAlphabet.text = word
                        getBinding().tvAlphabet.visibility = View.VISIBLE
                        break
                    }
                    position += 1
                }
            }

            // Hides the bubble and reattaches the listener that was removed in onLetterSelected.
            override fun onSelectionEnd() {
                getBinding().tvAlphabet.visibility = View.GONE
                getBinding().currencyList.addOnScrollListener(scrollListener)
            }
        })
        getBinding().currencyList.addOnScrollListener(scrollListener)

        searchAdapter.setOnItemClickListener { data: CurrencyBean ->
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(EXTRA_CURRENCY, data)
            })
            finish()
            selectFrom?.let {
                EventTracker.trackCurrencySelect(it, "search_currency", data.code)
            }
        }
        getBinding().searchCurrencyList.adapter = searchAdapter
        getBinding().searchCurrencyList.isNestedScrollingEnabled = false
        getBinding().searchCurrencyList.layoutManager = LinearLayoutManager(this)
        // An empty query hides the search list and clears its data. Any other query shows the
        // matches over the full list.
        getBinding().etSearch.textChangeWithAfter(lifecycleScope) { editable ->
            if (editable != null) {
                val query: String = editable.toString()
                if (query.isEmpty()) {
                    getBinding().searchCurrencyList.visibility = View.GONE
                    getBinding().ivClear.visibility = View.GONE
                    searchAdapter.setData(mutableListOf())
                } else {
                    getBinding().ivClear.visibility = View.VISIBLE
                    getBinding().searchCurrencyList.visibility = View.VISIBLE
                    // Leaves out the ALL entry and matches the code or the name, ignoring case.
                    // For example, a query of us would match a code of USD. An item with a null
                    // name can match only by its code.
                    val filteredList: List<CurrencyBean> = currencies.filter { bean ->
                        bean.code != "ALL_CURRENCY" &&
                                ((bean.code.contains(
                                    query,
                                    ignoreCase = true
                                )) || (bean.name?.contains(query, ignoreCase = true) == true))
                    }
                    val mutableList = filteredList.toMutableList()
                    searchAdapter.setData(mutableList)
                }
            }
        }
        // Clears the query and the search results.
        getBinding().ivClear.setOnClickListener {
            getBinding().etSearch.setText("")
            getBinding().searchCurrencyList.visibility = View.GONE
            getBinding().ivClear.visibility = View.GONE
            searchAdapter.setData(mutableListOf())
        }
    }
}
