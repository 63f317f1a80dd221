/*
 * Shows a screen for choosing a country and returns the chosen country to the caller as a result.
 * Callers build the launch intent with createIntent and read the choice from EXTRA_COUNTRY.
 * onCreate reads the extras, wires up the list, index bar, search box and retry view, then calls
 * requestCountryList. That loader shows any cached list for the scene and language right away,
 * then fetches the list from the network, groups and sorts it by letter, shows it and writes it
 * back to the cache. allCountries holds the sorted list and is shared by the index bar, the scroll
 * listener and the search filter, while the adapter shows Worldwide and the popular countries
 * above it.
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
import com.jalnevik.coincola.ui.ad.publish.adapter.CountrySearchAdapter
import com.jalnevik.coincola.view.OnIndexChangedListener
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.ActivityCountryChooseBinding
import com.jalnevik.coincola.support.view.ListDividerDecoration as ItemDividerDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CountryChooseActivity : BaseBindingActivity<ActivityCountryChooseBinding>() {

    companion object {
        const val EXTRA_COUNTRY = "country"
        private const val EXTRA_SELECTED_COUNTRY = "selected_country"
        private const val EXTRA_SCENE_TYPE = "scene_type"
        private const val EXTRA_HAS_WORLDWIDE = "has_worldwide"
        private const val EXTRA_TITLE = "title"

        /**
         * The selected country and title are written only when given. The flag defaults to false
         * here, but onCreate reads a missing flag as true, so only an intent built without this
         * method offers Worldwide by default.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            sceneType: String,
            selectedCountry: CountryContainer? = null,
            hasWorldwide: Boolean = false,
            title: String? = null
        ): Intent {
            val intent = Intent(context, CountryChooseActivity::class.java)
            intent.putExtra(EXTRA_SCENE_TYPE, sceneType)
            intent.putExtra(EXTRA_HAS_WORLDWIDE, hasWorldwide)
            selectedCountry?.let {
                intent.putExtra(EXTRA_SELECTED_COUNTRY, selectedCountry)
            }
            title?.let {
                intent.putExtra(EXTRA_TITLE, title)
            }
            return intent
        }
    }
    private var selectedCountry: CountryContainer? = null
    private lateinit var sceneType: String
    private val countryListAdapter = CountryListAdapter()
    private val searchAdapter = CountrySearchAdapter()
    // -1 while the index bar drives scrolling; otherwise the last RecyclerView scroll state
    private var scrollState = -1
    /**
     * Every country, sorted by group letter and changed only on the main thread; the index bar and
     * scroll listener convert its positions to and from adapter rows.
     */
    private val allCountries = mutableListOf<CountryContainer>()
    /**
     * Only the popular countries, as copies whose group name is the popular label, shown above
     * allCountries.
     */
    private val displayedCountries = mutableListOf<CountryContainer>()
    private var hasWorldwide = true
    /**
     * Built only when Worldwide is offered: a row with an empty code and the localized Worldwide
     * label.
     */
    private var worldwideCountry: CountryContainer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra counts as true, so the field's initial value matters only before this
        // line.
        hasWorldwide = intent.getBooleanExtra(EXTRA_HAS_WORLDWIDE, true)

        if (hasWorldwide) {
            this.worldwideCountry = CountryContainer("", getString(R.string.country_worldwide))

        }
        // With no country passed, Worldwide (when offered) becomes the selection; otherwise
        // nothing is selected.
        this.selectedCountry = intent.getParcelableExtra(EXTRA_SELECTED_COUNTRY)
            ?: worldwideCountry

        // A missing scene type ends the screen, since the scene keys the request, the cache and
        // the not-found option.
        intent.getStringExtra(EXTRA_SCENE_TYPE)?.let { sceneType = it } ?: kotlin.run { finish() }

        intent.getStringExtra(EXTRA_TITLE)?.let {
            binding.toolbar.setTextCenter(it)
        }

        binding.rvCountryList.apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@CountryChooseActivity)
            adapter = countryListAdapter
        }

        binding.rvCountryList.addItemDecoration(ItemDividerDecoration(this))

        selectedCountry?.let {
            countryListAdapter.setSelectedCountry(it)
        }

        // Tapping any row, including Worldwide or a popular copy, returns that country at once.
        countryListAdapter.setOnItemClickListener {
            returnResult(it)
        }

        // The scroll listener is removed while a letter is held, so the jumps made here don't feed
        // back into the index bar; onSelectionEnd adds it again.
        binding.indexBar.setOnIndexChangedListener(object : OnIndexChangedListener {
            override fun onLetterSelected(word: String) {
                binding.rvCountryList.removeOnScrollListener(scrollListener)
                // Matches the whole group name, and because the list is sorted, the first match is
                // the top of that letter's block.
                val currentIndex = allCountries.indexOfFirst { country ->
                    country.groupName == word
                }
                if (currentIndex >= 0) {
                    // The adapter lists Worldwide (when offered) and the popular countries first,
                    // so a position in allCountries is shifted by the rows above it. For example,
                    // with 5 popular entries, the first "B" country at index 12 is adapter position 17.
                    scrollToPosition(currentIndex + countryListAdapter.itemCount - allCountries.size)
                    // The large letter overlay stays until onSelectionEnd hides it; a letter with
                    // no country leaves the list and overlay unchanged.
                    binding.tvAlphabet.text = word
                    binding.tvAlphabet.visibility = View.VISIBLE
                }
            }

            override fun onSelectionEnd() {
                binding.tvAlphabet.visibility = View.GONE
                binding.rvCountryList.addOnScrollListener(scrollListener)
            }
        })

        binding.rvCountryList.addOnScrollListener(scrollListener)

        searchAdapter.setOnItemClickListener {
            returnResult(it)
        }

        binding.searchCountryList.adapter = searchAdapter
        binding.searchCountryList.isNestedScrollingEnabled = false
        binding.searchCountryList.layoutManager = LinearLayoutManager(this)

        // Empty text hides and empties the search results. Any other text shows the result list
        // and filters by it.
        binding.etSearch.textChangeWithAfter(lifecycleScope) { editable ->
            if (editable == null) return@textChangeWithAfter
            val content = editable.toString()
            if (content.isEmpty()) {
                binding.searchCountryList.visibility = View.GONE
                binding.ivClear.visibility = View.GONE
                searchAdapter.submitList(mutableListOf())
                return@textChangeWithAfter
            }
            binding.ivClear.visibility = View.VISIBLE
            binding.searchCountryList.visibility = View.VISIBLE
            searchCountry(content)
        }

        binding.ivClear.setOnClickListener(::onClearClicked)
        binding.stateView.setClickListener(::onRetryClicked)
        binding.notFindLa.setOnClickListener {
            onNotFoundClicked(sceneType, it)
        }
        // The not-found option appears only for the two KYC scenes; onNotFoundClicked tells them
        // apart for tracking.
        if (sceneType == "KYC_ISSUING_COUNTRY" || sceneType == "KYC_NATIONALITY") {
            binding.notFindLa.visibility = View.VISIBLE
        } else {
            binding.notFindLa.visibility = View.GONE
        }
        requestCountryList()
    }

    /**
     * Filters a copy of allCountries on an IO thread, so a refresh on the main thread can't change
     * the list mid-filter. A country matches when the text appears anywhere in its code or name,
     * ignoring case; for example "de" matches code "DE" and name "Sweden". Results go to the
     * search adapter on the main thread.
     */
    private fun searchCountry(content: String) {
        val source = allCountries.toList()
        lifecycleScope.launch(Dispatchers.IO) {
            val searchResult = source.filter {
                it.code.contains(content, ignoreCase = true) ||
                        it.name.contains(content, ignoreCase = true)
            }
            withContext(Dispatchers.Main) {
                searchAdapter.submitList(searchResult)
            }
        }
    }

    /**
     * Always goes to the network, even after showing a cached list. The cached list fills the
     * screen while the request runs and stays on screen if the request fails.
     */
    private fun requestCountryList() {
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                binding.stateView.showLoading()
            }
            val language = LocaleUtils.getLanguage(ColaApplication.getContext())
            // Keyed by scene and language, so each pair keeps its own list.
            val cacheKey = "${sceneType}_$language"
            val cache = CountryCacheStore.getCountries(cacheKey)
            if (!cache.isNullOrEmpty()) {
                // Popular rows are copies with the popular label as their group name, so they form
                // their own group while the originals keep their letters.
                val popularCountries = cache.filter {
                    it.is_popular
                }.map {
                    it.copy(groupName = getString(R.string.popular_country_group_name))
                }
                withContext(Dispatchers.Main) {
                    displayedCountries.clear()
                    displayedCountries.addAll(popularCountries)
                    allCountries.clear()
                    // The cached list is used as stored, without grouping or sorting again,
                    // because what is saved below is the list after grouping and sorting.
                    allCountries.addAll(cache)
                    binding.stateView.showContent()
                    val worldwide = worldwideCountry
                    if (worldwide != null) {
                        countryListAdapter.updateWithSelected(
                            worldwide,
                            displayedCountries,
                            allCountries
                        )
                    } else {
                        countryListAdapter.updateList(displayedCountries, allCountries)
                    }
                }
            }
            // Only the request call is inside runCatching: any exception it throws goes to
            // onFailure, while errors in the success handling are not caught here.
            runCatching {
                RetrofitClient.instance.kycApi.getCountryCode(sceneType)
            }
                .onSuccess { response ->
                    if (!response.success) {
                        withContext(Dispatchers.Main) {
                            // An error replaces the screen only when no rows are shown, so a
                            // cached list stays visible after a failed refresh.
                            if (countryListAdapter.itemCount == 0) {
                                binding.stateView.setErrorText(response.message).showError()
                            }
                        }
                        return@onSuccess
                    }
                    val countries = response.data?.country_codes
                    // A missing or empty list switches the state view to empty, even if a cached
                    // list was already on screen.
                    if (countries.isNullOrEmpty()) {
                        withContext(Dispatchers.Main) {
                            binding.stateView.showEmpty()
                        }
                    } else {
                        val popularCountries = countries.filter {
                            it.is_popular
                        }.map {
                            it.copy(groupName = getString(R.string.popular_country_group_name))
                        }
                        for (it in countries) {
                            // Each group is the first letter of the pinyin of the name's first
                            // character, so a name starting with 中 falls in the Z group.
                            it.groupName = Pinyin.toPinyin(it.name.first()).first().toString()
                        }
                        val newList = countries.toMutableList()
                        if (newList.size > 1) {
                            // sortBy is stable, so countries within one letter keep the server's
                            // order.
                            newList.sortBy {
                                it.groupName
                            }
                        }
                        withContext(Dispatchers.Main) {
                            displayedCountries.clear()
                            displayedCountries.addAll(popularCountries)
                            allCountries.clear()
                            allCountries.addAll(newList)
                            binding.stateView.showContent()
                            val worldwide = worldwideCountry
                            if (worldwide != null) {
                                countryListAdapter.updateWithSelected(
                                    worldwide, displayedCountries, allCountries
                                )
                            } else {
                                countryListAdapter.updateList(displayedCountries, allCountries)
                            }
                        }
                        // Saved after the screen updates, still on the IO thread, and only for a
                        // non-empty list, so an empty answer leaves the old cache in place.
                        CountryCacheStore.saveCountries(cacheKey, newList)
                    }
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        if (countryListAdapter.itemCount == 0) {
                            binding.stateView.setErrorText(it.message).showError()
                        }
                    }
                }
        }
    }

    /**
     * Reuses a dialog already registered under the tag, or creates a new one, then shows it under
     * that same tag.
     */
    private fun showNotFoundTipsDialog() {
        val fragment =
            supportFragmentManager.findFragmentByTag("NotFindCountryCodeTipsDialog") as? DialogFragment
                ?: NotFindCountryCodeTipsDialog()
        fragment.show(supportFragmentManager, "NotFindCountryCodeTipsDialog")
    }

    /**
     * scrollToPosition alone only brings the row into view; scrollToPositionWithOffset with 0 then
     * puts it at the top of the list.
     */
    private fun scrollToPosition(index: Int) {
        binding.rvCountryList.scrollToPosition(index)
        val layoutManager = binding.rvCountryList.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(index, 0)
    }

    /**
     * The caller reads the country from EXTRA_COUNTRY in the result, and finishing here means any
     * pick closes the screen.
     */
    private fun returnResult(country: CountryContainer) {
        val intent = Intent()
        intent.putExtra(EXTRA_COUNTRY, country)
        setResult(RESULT_OK, intent)
        finish()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Any real state, including SCROLL_STATE_IDLE (0), turns on onScrolled until the next
            // idle.
            scrollState = newState
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Scrolls made while the state is -1, such as the index bar's jumps or layout passes,
            // don't move the index bar selection.
            if (scrollState == -1) return
            // The rows above allCountries (Worldwide, the popular ones) are taken off, as the tap
            // path adds them. A negative result, such a row or NO_POSITION (-1), falls back to 0.
            val index = when (val layoutManager = recyclerView.layoutManager) {
                is LinearLayoutManager -> (layoutManager.findFirstVisibleItemPosition() - (countryListAdapter.itemCount - allCountries.size))
                    .takeIf { it >= 0 }
                else -> 0
            } ?: 0
            // For example, with Worldwide and 5 popular rows the shift is 6, so a first visible
            // row at adapter position 10 reads allCountries[4] and selects the first letter of its
            // group.
            val groupName = allCountries[index].groupName
            if (groupName != null) {
                groupName.firstOrNull()?.let {
                    binding.indexBar.selectLetter(it.toString())
                }
            }
            // Once a scroll settles, the state returns to -1, so later programmatic scrolls are
            // ignored again.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollState = -1
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onClearClicked(v: View) {
        // Also hides and empties the results directly, the same steps the text watcher takes for
        // empty text.
        binding.etSearch.setText("")
        binding.searchCountryList.visibility = View.GONE
        binding.ivClear.visibility = View.GONE
        searchAdapter.submitList(mutableListOf())
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRetryClicked(v: View) {
        // Runs the whole load again: cache first, then network.
        requestCountryList()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onNotFoundClicked(s: String, v: View) {
        showNotFoundTipsDialog()
        // Any scene other than KYC_ISSUING_COUNTRY is tracked as the nationality event, since
        // KYC_NATIONALITY is the only other scene that shows this option.
        if ("KYC_ISSUING_COUNTRY" == s) {
            EventTracker.track("country_not_found")
        } else {
            EventTracker.track("nationlity_not_found")
        }
    }
}
