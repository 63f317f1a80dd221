/*
 * Shows a pickable list of countries and returns the chosen CountryContainer to the caller as an
 * activity result. onCreate wires the main list, the letter index bar, the debounced search list,
 * the retry and "not found" entries, then calls requestCountryList. That load first shows the
 * cached list for this scene and language, then fetches from the network. It groups the countries
 * by pinyin initial, sorts them, refreshes the UI and writes them back to the cache. The shared
 * lists countries and searchResults (the popular rows) feed both the adapter and the index and
 * scroll position math, which treats the popular rows as coming before the countries.
 */
package com.jalnevik.coincola.ui.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.promeg.pinyinhelper.Pinyin
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.model.datastore.CountryCacheStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.view.OnIndexChangedListener
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.databinding.CountryChooseBinding
import com.jalnevik.coincola.support.view.ListDividerDecoration as ItemDividerDecoration
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * 国家区号选择页
 */
class AreaCodeChooseActivity : BaseBindingActivity<CountryChooseBinding>() {

    companion object {

        /**
         * Public key under which the caller reads the chosen CountryContainer from the result
         * intent.
         */
        const val EXTRA_COUNTRY_AREA_CODE = "country_area_code"
        private const val EXTRA_SCENE_TYPE = "scene_type"
        private const val EXTRA_SELECTED_COUNTRY_AREA_CODE = "selected_country_area_code"

        /**
         * The scene type is required, because onCreate force-unwraps it. The selected country is
         * read back with getParcelableExtra, so it travels as a Parcelable.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            sceneType: String,
            selectedCountry: CountryContainer? = null,
        ): Intent = Intent(context, AreaCodeChooseActivity::class.java).apply {

            // 场景类型
            putExtra(EXTRA_SCENE_TYPE, sceneType)

            // 上一个页面已经选中的国家
            if (selectedCountry != null)
                putExtra(EXTRA_SELECTED_COUNTRY_AREA_CODE, selectedCountry)

        }

    }

    /**
     * Set once in onCreate. It is sent to the country API, forms part of the cache key, and the
     * value "REGISTER" enables the not-found entry.
     */
    private lateinit var sceneType: String

    // 上一个页面上次选中的国家
    private var selectedCountry: CountryContainer? = null

    private var countryAdapter: CountryAdapter = CountryAdapter()
    private var searchAdapter: SearchResultAdapter = SearchResultAdapter()

    /**
     * -1 means no scroll state change has been seen. onScrolled ignores every callback while it is
     * -1, and resets it to -1 once scrolling reaches idle.
     */
    private var scrollState = -1

    //  全量国家列表
    private val countries: MutableList<CountryContainer> = ArrayList()

    //  热门国家列表
    private val searchResults: MutableList<CountryContainer> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the intent was not built with a scene type, e.g. not via createIntent.
        sceneType = intent.getStringExtra(EXTRA_SCENE_TYPE)!!
        selectedCountry = intent.getParcelableExtra(EXTRA_SELECTED_COUNTRY_AREA_CODE)

        // //////////////////////////////////常规国家列表

        binding.countryList.isNestedScrollingEnabled = false
        binding.countryList.layoutManager = LinearLayoutManager(this)
        // The position math in this class assumes the first searchResults.size rows of this
        // adapter are the popular rows.
        binding.countryList.adapter = countryAdapter

        // 设置Item分割线
        binding.countryList.addItemDecoration(ItemDividerDecoration(this))

        // 设置上一次选中的国家
        selectedCountry?.let { countryAdapter.setSelectedCountry(it) }

        // 设置列表元素的点击事件
        countryAdapter.setOnItemClickListener { container ->
            // 把选中的国家返回给调用页面
            val resultIntent = Intent()
            resultIntent.putExtra(EXTRA_COUNTRY_AREA_CODE, container)
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        // 字母索引条的事件监听
        binding.indexBar.setOnIndexChangedListener(object : OnIndexChangedListener {
            // Scans for the first country whose group equals the tapped letter and offsets it by
            // the popular row count. With 4 popular rows and the first "B" country at index 10, it
            // scrolls to 14. If no country has that group, nothing scrolls and the hint stays
            // hidden. The scroll listener is removed first, so the jump cannot move the bar's
            // selection.
            override fun onLetterSelected(word: String) {

                // 移除滚动监听器
                binding.countryList.removeOnScrollListener(scrollListener)

                // 判断点击字母在国家列表出现的第一个位置
                // 滚动列表到对应的位置
                for (i in 0 until countries.size) {
                    val country = countries[i]
                    if (country.groupName == word) {
                        scrollToPosition(i + searchResults.size)

                        // 显示选中的字母
                        binding.tvAlphabet.text = word
                        binding.tvAlphabet.visibility = View.VISIBLE
                        break
                    }
                }
            }

            // Re-attaches the listener detached in onLetterSelected, so the list drives the bar
            // again once the finger lifts.
            override fun onSelectionEnd() {
                // 隐藏字母提示框
                binding.tvAlphabet.visibility = View.GONE

                // 注册列表的滚动监听器
                binding.countryList.addOnScrollListener(scrollListener)
            }
        })

        // 列表滚动
        binding.countryList.addOnScrollListener(scrollListener)

        // //////////////////////////////////搜索结果列表

        searchAdapter.setOnItemClickListener { container ->

            // 把选中的国家返回给调用页面
            val resultIntent = Intent()
            resultIntent.putExtra(EXTRA_COUNTRY_AREA_CODE, container)
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        binding.searchCountryList.adapter = searchAdapter
        binding.searchCountryList.isNestedScrollingEnabled = false
        binding.searchCountryList.layoutManager = LinearLayoutManager(this)

        // ////////////////////////////////搜索匹配

        binding.etSearch.doAfterTextChangeFlow()
            .debounce(500)
            .onEach { editable ->
                if (editable != null) {
                    // Runs for the last text left standing after 500 ms without changes. Empty
                    // text hides and clears the results; any other text shows them and starts a
                    // prefix search.
                    val value = editable.toString()
                    if (value.isEmpty()) {
                        binding.searchCountryList.visibility = View.GONE
                        binding.ivClear.visibility = View.GONE
                        searchAdapter.setData(mutableListOf())
                    } else {
                        // show ui
                        binding.ivClear.visibility = View.VISIBLE
                        binding.searchCountryList.visibility = View.VISIBLE

                        // search
                        searchCountry(value)
                    }
                }
            }
            .catch { }
            .launchIn(lifecycleScope)

        // 搜索栏的清除按钮的点击事件
        binding.ivClear.setOnClickListener {
            // Clearing the text also emits into the debounced flow, which repeats this
            // hide-and-clear half a second later.
            binding.etSearch.setText("")
            binding.searchCountryList.visibility = View.GONE
            binding.ivClear.visibility = View.GONE
            searchAdapter.setData(mutableListOf())
        }

        // //////////////////////////状态提示UI

        // 重试按钮点击事件
        binding.statusView.setClickListener {
            // Retry reruns the whole load, cache read included.
            requestCountryList()
        }

        // 未找到国家的点击事件
        binding.notFindLa.setOnClickListener {
            showNotFindAreaCodeTipsDialog()

            EventTracker.track("code_not_found")
        }

        // Only the register scene offers the not-found entry; every other scene hides it.
        if (sceneType == "REGISTER") {
            // 注册场景显示未找到国家的入口
            binding.notFindLa.visibility = View.VISIBLE
        } else {
            binding.notFindLa.visibility = View.GONE
        }

        // ///////////////////////////////////初始化数据

        requestCountryList()
    }

    // 列表滚动监听
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        // Recording the state arms onScrolled; until a state change arrives, scroll callbacks are
        // ignored.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            scrollState = newState
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (scrollState == -1) return

            // The first visible position less the popular rows above the countries, as the tap
            // path adds them, clamped to 0 below. For example, with 3 popular rows, first visible
            // 0 gives -3, which becomes 0, and first visible 5 gives 2.
            val firstPosition =
                if (recyclerView.layoutManager is LinearLayoutManager)
                    (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        .minus(searchResults.size)
                else
                    0
            val finalPosition = if (firstPosition < 0) 0 else firstPosition

            // 动态设置字母索引条选中位置
            val sectionWord: String? = countries[finalPosition]
                .groupName
                ?.firstOrNull()
                ?.toString()

            if (null != sectionWord) {
                // The bar receives only the first character of the group name, which for sorted
                // countries is already one character.
                binding.indexBar.selectLetter(sectionWord)
            }

            // Once the list settles, the listener disarms until the next state change.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollState = -1
            }
        }
    }

    //置顶当前项
    private fun scrollToPosition(position: Int) {
        // scrollToPosition alone only brings the row into view. The offset call then pins it to
        // the top edge, so the letter's first country is the first visible row.
        binding.countryList.scrollToPosition(position)

        // 滚动到列表顶部
        (binding.countryList.layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(position, 0)
    }

    /**
     * 查找国家列表
     */
    private fun requestCountryList() {
        // The load runs on IO. Every view and shared list change is switched to Main.
        lifecycleScope.launch(Dispatchers.IO) {

            // 请求接口时显示菊花
            withContext(Dispatchers.Main) {
                binding.statusView.showLoading()
            }

            // 1.读取缓存并刷新列表
            val language = LocaleUtils.getLanguage(ColaApplication.getContext())
            // The key joins scene and language, e.g. "REGISTER_en", so each pair keeps its own
            // cached list.
            val cachedCountryList = CountryCacheStore.getCountries("${sceneType}_$language")
            // 判断界面是否需要显示缓存
            if (!cachedCountryList.isNullOrEmpty()) {
                // The popular rows are copies relabelled with the popular group name. The entries
                // in countries keep their letter group, which the index bar and scroll handler
                // read.
                val cachedPopular = cachedCountryList.filter { it.is_popular }.map { container ->
                    container.copy(
                        groupName = getString(R.string.popular_country_group_name)
                    )
                }

                withContext(Dispatchers.Main) {
                    searchResults.clear()
                    searchResults.addAll(cachedPopular)
                    countries.clear()
                    countries.addAll(cachedCountryList)
                    // 刷新UI
                    binding.statusView.showContent()
                    countryAdapter.setData(searchResults, countries)
                }
            }

            // 2.获取国家列表
            val re = try {
                // On a thrown error the load stops. The error view appears only when the adapter
                // is empty, so cached content stays visible.
                RetrofitClient.instance.kycApi.getCountryCode(sceneType)
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    // 当界面为空时展示异常提示框
                    if (countryAdapter.itemCount == 0) {
                        binding.statusView.setErrorText(t.message).showError()
                    }
                }
                return@launch
            }

            // 3.判断请求是否成功
            if (!re.success) {
                // 当界面为空时展示异常提示框
                withContext(Dispatchers.Main) {
                    if (countryAdapter.itemCount == 0) {
                        binding.statusView.setErrorText(re.message).showError()
                    }
                }
                return@launch
            }

            // 4.解析数据
            val populated = re.data?.country_codes
            // A null or empty list shows the empty state, even if cached content was displayed
            // before.
            if (populated == null || populated.isEmpty()) {
                // 数据为空时展示空页面
                withContext(Dispatchers.Main) {
                    binding.statusView.showEmpty()
                }
                return@launch
            }

            // The popular copies are taken before the group loop below, but they get the popular
            // label regardless.
            val popular = populated.filter { it.is_popular }.map { container ->
                container.copy(
                    groupName = getString(R.string.popular_country_group_name)
                )
            }

            for (container: CountryContainer in populated) {
                // The group is the first character of the pinyin of the name's first character. It
                // is written into the response objects themselves.
                val sectionWord = Pinyin.toPinyin(container.name.first())
                container.groupName = sectionWord.first().toString()
            }

            // 按分组名排序
            val sorted = populated.sortedWith { t1, t2 ->
                compareValues(t1.groupName, t2.groupName)
            }

            // 5.构建UI数据
            withContext(Dispatchers.Main) {
                // Both shared lists are replaced together on Main, so the adapter, index bar and
                // scroll handler see one consistent data set.
                searchResults.clear()
                searchResults.addAll(popular)
                countries.clear()
                countries.addAll(sorted)
                // 刷新UI
                binding.statusView.showContent()
                countryAdapter.setData(searchResults, countries)
            }

            // 5.1 更新到缓存
            CountryCacheStore.saveCountries("${sceneType}_$language", sorted)
        }
    }

    // 搜索匹配
    private fun searchCountry(keyword: String) {
        // The snapshot is taken on Main before switching threads, so matching never reads
        // countries while a load is replacing it.
        val snapshot = countries.toList()
        lifecycleScope.launch(Dispatchers.IO) {
            // This local list shadows the popular-row field of the same name and does not touch
            // it.
            val searchResults = ArrayList<CountryContainer>()
            snapshot.forEach { container ->
                when {
                    // A country is added at most once. It matches if its code, name or area code
                    // starts with the keyword, ignoring case; e.g. "ch" matches a name "China".
                    container.code.startsWith(keyword, true) -> {
                        searchResults.add(container)
                    }
                    container.name.startsWith(keyword, true) -> {
                        searchResults.add(container)
                    }
                    // A null area code never matches.
                    container.area_code?.startsWith(keyword, true) == true -> {
                        searchResults.add(container)
                    }
                    else -> Unit
                }
            }

            withContext(Dispatchers.Main) {
                searchAdapter.setData(searchResults)
            }
        }
    }

    /**
     * 显示未找到“给国家”弹窗
     */
    private fun showNotFindAreaCodeTipsDialog() {
        // 确保弹窗“单例”展示
        val fg = supportFragmentManager.findFragmentByTag("NotFindAreaCodeTipsDialog")
        // Reuses the instance already registered under the tag when one exists, otherwise creates
        // one. Both paths show it under the same tag.
        if (fg is DialogFragment) {
            fg.show(supportFragmentManager, "NotFindAreaCodeTipsDialog")
        } else {
            NotFindAreaCodeTipsDialog()
                .show(supportFragmentManager, "NotFindAreaCodeTipsDialog")
        }
    }

}
