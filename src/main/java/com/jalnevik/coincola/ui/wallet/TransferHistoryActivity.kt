/*
 * Shows a paged list of wallet transfers for one account type, with controls for dates, filters
 * and account type. One TransferHistoryRequest field holds every filter. Each control replaces it
 * with a copy, updates the labels and reloads. requestData sends loadedCount as the offset, and
 * applyTransferList replaces the adapter data when that count is zero and appends otherwise, then
 * advances it. Both the success and failure paths close the refresh-layout spinners and choose the
 * stateful-layout screen from how many items the adapter holds.
 */
package com.jalnevik.coincola.ui.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.databinding.EmptyLayoutBinding
import com.jalnevik.coincola.databinding.TransferHistoryLayoutBinding
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.TransferHistoryRequest
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivityKT3
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.wallet.adapter.TransferHistoryAdapter
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.DateUtils
import com.jalnevik.coincola.utils.toSingaporeTimeEnd
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import kotlinx.coroutines.launch

class TransferHistoryActivity : BaseBindingActivityKT3<TransferHistoryLayoutBinding>() {
    companion object {
        private const val assetTypeKey = "asset_type"
        private const val cryptoCurrencyKey = "crypto_currency"

        /**
         * assetType is required because onCreate reads it with !! and throws without it; a null
         * cryptoCurrency is stored as a missing extra, and onCreate then falls back to "ALL".
         */
        @JvmStatic
        fun buildIntent(
            context: Context, cryptoCurrency: String? = "ALL", assetType: String
        ): Intent {
            val intent = Intent(context, TransferHistoryActivity::class.java)
            intent.putExtra(cryptoCurrencyKey, cryptoCurrency)
            intent.putExtra(assetTypeKey, assetType)
            return intent
        }
    }

    /**
     * Registered in a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires; results are handled in onFilterResult.
     */
    private val filterLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onFilterResult(
            result
        )
    }
    /**
     * Symbol lists are read once; a tab switch uses them to decide whether the current currency
     * filter can carry over to the other account type.
     */
    private var otcCurrencies = AppConfig.instance.getCurrencyConfig().getOtcSymbols()
    private var exchangeCurrencies = AppConfig.instance.getCurrencyConfig().getExchangeSymbols()
    /**
     * Assigned in onCreate before any listener can fire; handlers replace it with copies instead
     * of changing it in place.
     */
    private lateinit var request: TransferHistoryRequest
    private val adapter = TransferHistoryAdapter()
    /**
     * Count of items loaded so far; it is also the offset sent to the server, and zero means the
     * next response replaces the list instead of extending it.
     */
    private var loadedCount = 0
    private lateinit var emptyLayoutBinding: EmptyLayoutBinding

    override val bindingInflater: (LayoutInflater) -> TransferHistoryLayoutBinding
        get() = TransferHistoryLayoutBinding::inflate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val assetType = intent.getStringExtra(assetTypeKey)!!
        // Fields not passed to the constructor keep TransferHistoryRequest's own defaults.
        val currency = intent.getStringExtra(cryptoCurrencyKey) ?: "ALL"
        request = TransferHistoryRequest(assetType, "ALL", currency)
        // Only "OTC" and "EXCHANGE" change the title; any other asset type keeps the layout's
        // text.
        if (assetType == "OTC") {
            binding!!.titleView.text = getString(
                R.string.wallet_transfer_history_title, getString(
                    R.string.page_otc
                )
            )
        } else if (assetType == "EXCHANGE") {
            binding!!.titleView.text = getString(
                R.string.wallet_transfer_history_title, getString(R.string.page_exchange)
            )
        }
        binding!!.backView.setOnClickListener { view: View -> onBackClick(view) }
        // Tapping the title opens or closes the account-type panel.
        binding!!.titleView.setOnClickListener { view: View -> onTogglePanelClick(view) }
        binding!!.helpView.setOnClickListener { view: View -> onHelpClick(view) }
        binding!!.startDateView.setOnClickListener { view: View -> onStartDateClick(view) }
        binding!!.endDateView.setOnClickListener { view: View -> onEndDateClick(view) }
        binding!!.recyclerView.setLayoutManager(
            LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false
            )
        )
        binding!!.recyclerView.setHasFixedSize(true)
        binding!!.recyclerView.setAdapter(adapter)
        // Pull-to-refresh goes through loadNextPage, which resets to offset 0. Load-more goes
        // through requestDefaultPage, which fetches from the current loadedCount.
        binding!!.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                requestDefaultPage()
            }

            override fun onRefresh(refreshlayout: RefreshLayout) {
                loadNextPage()
            }
        })
        binding!!.statefulLayout.setClickListener { view: View -> this.onRetryClick(view) }
        // Inflated without attaching so that statefulLayout can hold it as its empty view.
        emptyLayoutBinding = EmptyLayoutBinding.inflate(
            layoutInflater, binding!!.root, false
        )
        binding!!.statefulLayout.setEmptyView(emptyLayoutBinding.root)
        binding!!.filterView.setOnClickListener { view: View -> this.onFilterClick(view) }
        adapter.setOnViewAllClick {
            // Uses request.accountType, which may differ from the intent's asset type after a tab
            // switch.
            val intent = WalletDetailListActivity.createIntent(this, assetType = request.accountType)
            startActivity(intent)
            EventTracker2.track("view_history")
        }
        adapter.setOnItemClick { itemBean: TransferHistoryItemBean, position: Int ->
            val viewDetailsIntent = TransferHistoryDetailsActivity.newIntent(
                this@TransferHistoryActivity, itemBean, request.accountType
            )
            startActivity(viewDetailsIntent)
        }

        // Labels are filled from the starting request before the first load, which shows the
        // full-screen loading state.
        updateFilterLabels(request)
        refreshWithLoading()
    }

    private fun doNothing() {
    }

    private fun requestDefaultPage() {
        requestData()
    }

    /**
     * Shows the loading screen and reloads from offset 0. Load-more stays off until
     * applyTransferList receives a full page and turns it back on.
     */
    private fun refreshWithLoading() {
        resetAndReload(true)
        binding?.refreshLayout?.setNoMoreData(true)
    }

    private fun onFilterClick(view: View) {
        filterLauncher.launch(TransferHistoryFiltersActivity.newIntent(this, request))
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onBackClick(view: View) {
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onTogglePanelClick(view: View) {
        toggleFilterPanel()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onHelpClick(view: View) {
        val intent = WebActivity.newIntent(
            this,
            null,
            if (LocaleUtils.isTraditionalChinese(this)) "https://support.example/hc/zh-tw/articles/360009129874" else "https://support.example/hc/en-us/articles/360009129874"
        )
        ActivityNavigator.start(this, intent)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onStartDateClick(view: View) {
        // The selection is constrained to dates up to the current end date (or today). The raw
        // picker value is stored as request.from.
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setTheme(R.style.MaterialCalendarTheme)
            .setSelection(DateUtils.toPickerSelection(request.from))
            .setCalendarConstraints(buildEndDateConstraints())
            .build()
        datePicker.addOnPositiveButtonClickListener { selection: Long ->
            request = request.copy(from = selection)
            binding!!.startDateView.text = TimeUtil.format(selection, "yyyy-MM-dd")
            refreshWithLoading()
            reportFilterAnalytics()
        }
        datePicker.show(supportFragmentManager, "DatePicker")
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onEndDateClick(view: View) {
        // A null end means "until now", so the picker opens on today.
        val to = request.to ?: System.currentTimeMillis()
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setTheme(R.style.MaterialCalendarTheme)
            .setSelection(DateUtils.toPickerSelection(to))
            .setCalendarConstraints(buildStartDateConstraints())
            .build()
        datePicker.addOnPositiveButtonClickListener { selection: Long ->
            request = request.copy(to = selection.toSingaporeTimeEnd())
            binding!!.endDateView.text = TimeUtil.format(selection, "yyyy-MM-dd")
            refreshWithLoading()
            reportFilterAnalytics()
        }
        datePicker.show(supportFragmentManager, "DatePicker")
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onRetryClick(view: View) {
        refreshWithLoading()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Performs the same reset as refreshWithLoading but skips the loading overlay, because the
     * pull-to-refresh header already shows progress.
     */
    private fun loadNextPage() {
        resetAndReload(false)
        binding?.refreshLayout?.setNoMoreData(true)
    }

    /**
     * Clearing the adapter and zeroing loadedCount before requestData makes the call ask for
     * offset 0 and makes applyTransferList replace the list.
     */
    private fun resetAndReload(isRefresh: Boolean) {
        if (isRefresh) binding?.statefulLayout?.showLoading()
        adapter.clear()
        loadedCount = 0
        requestData()
    }

    /**
     * Example: loadedCount 20 and a response of 7 items appends them, finishes load-more, marks no
     * more data because 7 < 20, and sets loadedCount to 27. An empty first page still calls
     * setData so that older rows disappear.
     */
    private fun applyTransferList(list: List<TransferHistoryItemBean>) {
        if (list.isEmpty()) {
            if (loadedCount == 0) {
                adapter.setData(list)
                binding?.refreshLayout?.finishRefresh()
            } else {
                binding?.refreshLayout?.finishLoadMore()
            }
            binding?.refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            if (loadedCount == 0) {
                adapter.setData(list)
                binding?.refreshLayout?.finishRefresh()
            } else {
                adapter.addData(list)
                binding?.refreshLayout?.finishLoadMore()
            }
            // The 20 here has to match requestData's default page size; otherwise a full page
            // would be read as the last one, or a short page as not the last.
            if (list.size < 20) {
                binding?.refreshLayout?.finishLoadMoreWithNoMoreData()
            } else {
                binding?.refreshLayout?.setNoMoreData(false)
            }

            loadedCount += list.size
        }
    }

    // Loads up to pageSize transfers, starting after the ones already loaded.
    private fun requestData(pageSize: Int = 20) {
        // loadedCount is read when the call is built, so a reset done just before this is sent as
        // offset 0. The coroutine runs in lifecycleScope and is cancelled when the activity is
        // destroyed. If request returns null, neither branch runs.
        lifecycleScope.launch {
            val requester = RetrofitClient.instance
            requester.request { it ->
                it.getTransferList(
                    request.accountType,
                    request.transferType,
                    request.cryptoCurrency,
                    request.transferStatus,
                    request.from,
                    request.to,
                    pageSize,
                    loadedCount)
            }
                ?.onSuccess { response ->
                    binding?.refreshLayout?.finishRefresh()
                    binding?.refreshLayout?.finishLoadMore()
                    applyTransferList(response.transfers)
                    // The choice uses the adapter's total after the page is applied, so an empty
                    // later page keeps the existing content visible.
                    if (adapter.getItemCount() == 0) {
                        binding?.statefulLayout?.showEmpty()
                    } else {
                        binding?.statefulLayout?.showContent()
                    }
                }
                ?.onFailure {
                    binding?.refreshLayout?.finishRefresh()
                    binding?.refreshLayout?.finishLoadMore()
                    // The error screen appears only when nothing is listed; otherwise the loaded
                    // rows stay and only the spinners stop.
                    if (adapter.getItemCount() == 0) {
                        binding?.statefulLayout?.setError(it)?.showError()
                    }
                }
        }
    }

    /**
     * assetType is the request's account type when the panel opens, so the tab for the current
     * type only closes the panel. Listeners are rebound on every open, which captures the latest
     * value.
     */
    private fun setupTypeTabs(assetType: String) {
        binding?.filterPanel?.root?.visibility = View.VISIBLE
        binding?.filterPanel?.root?.setOnClickListener { view: View? -> this.onPanelBackgroundClick(view) }
        binding?.filterPanel?.exchangeTab?.text = getString(
            R.string.wallet_transfer_history_title, getString(
                R.string.page_exchange
            )
        )
        binding?.filterPanel?.exchangeTab?.setOnClickListener { view: View -> this.onExchangeTabClick(assetType, view) }
        binding?.filterPanel?.otcTab?.text = getString(
            R.string.wallet_transfer_history_title, getString(R.string.page_otc)
        )
        binding?.filterPanel?.otcTab?.setOnClickListener { view: View -> this.onOtcTabClick(assetType, view) }
        binding?.filterPanel?.divider?.visibility = View.GONE
    }

    private fun onPanelBackgroundClick(view: View?) {
        binding?.filterPanel?.root?.visibility = View.GONE
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Switching to EXCHANGE keeps the currency filter only if the exchange symbol list contains
     * it. Otherwise the filter becomes "ALL", so a currency listed only for OTC is reset.
     */
    private fun onExchangeTabClick(assetType: String, view: View) {
        binding?.filterPanel?.root?.visibility = View.GONE
        if (assetType != "EXCHANGE") {
            if (exchangeCurrencies.contains(request.cryptoCurrency)) {
                request = request.copy(accountType = "EXCHANGE")
            } else {
                request = request.copy(accountType = "EXCHANGE", cryptoCurrency = "ALL")
            }
            updateFilterLabels(request)
            binding?.titleView?.text = getString(
                R.string.wallet_transfer_history_title,
                getString(R.string.page_exchange)
            )
            // Reloads from offset 0 with the loading screen, because the old rows belong to the
            // other account type.
            resetAndReload(true)
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onOtcTabClick(assetType: String, view: View) {
        binding?.filterPanel?.root?.visibility = View.GONE
        if (assetType != "OTC") {
            // Same rule in reverse: a currency that is not in the OTC symbol list is reset to
            // "ALL".
            if (otcCurrencies.contains(request.cryptoCurrency)) {
                request = request.copy(accountType = "OTC")
            } else {
                request = request.copy(accountType = "OTC", cryptoCurrency = "ALL")
            }
            updateFilterLabels(request)
            binding?.titleView?.text = getString(
                R.string.wallet_transfer_history_title, getString(R.string.page_otc)
            )
            resetAndReload(true)
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun toggleFilterPanel() {
        // The panel counts as closed only when it is GONE. Opening it goes through setupTypeTabs,
        // which makes it visible.
        val flag = binding?.filterPanel?.root?.visibility == View.GONE
        if (flag) {
            setupTypeTabs(request.accountType)
        } else {
            binding?.filterPanel?.root?.visibility = View.GONE
        }
    }

    private fun reportFilterAnalytics() {
        // The third argument is true when the chosen dates differ from the defaults.
        EventTracker2.trackFilter(
            request.transferType,
            request.cryptoCurrency,
            !request.isDateDefault(),
            request.transferStatus)
    }

    /**
     * Takes the request as a parameter, so callers can pass either the current field or a new
     * request before it is stored.
     */
    private fun updateFilterLabels(request: TransferHistoryRequest) {
        binding?.startDateView?.text = TimeUtil.format(request.from, "yyyy-MM-dd")
        binding?.endDateView?.text =
            TimeUtil.format(request.to ?: System.currentTimeMillis(), "yyyy-MM-dd")
        // The filter button shows the plain icon and black text for default filters, and the
        // selected icon and blue text otherwise.
        if (request.isDefault()) {
            binding?.filterView?.setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.icon_ad_filters, 0, 0
            )
            binding?.filterView?.setTextColor(
                ContextCompat.getColor(
                    this, R.color.text_black
                )
            )
        } else {
            binding?.filterView?.setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.icon_ad_filters_selected, 0, 0
            )
            binding?.filterView?.setTextColor(
                ContextCompat.getColor(this, R.color.blue_primary)
            )
        }
    }

    /**
     * Used by the end-date picker: bounds the selectable range from the current start date to
     * today, both through the calendar bounds and the composite validator.
     */
    private fun buildStartDateConstraints(): CalendarConstraints {
        val start = DateUtils.toPickerSelection(request.from)
        val end = DateUtils.toPickerSelection(System.currentTimeMillis())
        val validators = listOf(
            DateValidatorPointForward.from(start),
            DateValidatorPointBackward.before(end)
        )
        return CalendarConstraints.Builder()
            .setStart(start)
            .setEnd(end)
            .setValidator(CompositeDateValidator.allOf(validators))
            .build()
    }

    /**
     * Used by the start-date picker: no lower bound, and dates are limited to the current end
     * date, or to today when none is set.
     */
    private fun buildEndDateConstraints(): CalendarConstraints {
        val end = DateUtils.toPickerSelection(request.to ?: System.currentTimeMillis())
        return CalendarConstraints.Builder()
            .setEnd(end)
            .setValidator(
                CompositeDateValidator.allOf(listOf(DateValidatorPointBackward.before(end)))
            )
            .build()
    }

    /**
     * The filter screen receives the current request and returns a replacement under
     * "order_list_request". A cancelled result or a missing extra leaves the request and the list
     * unchanged.
     */
    private fun onFilterResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getParcelableExtra<TransferHistoryRequest>("order_list_request")?.let { filterRequest ->
                request = filterRequest
                updateFilterLabels(filterRequest)
                refreshWithLoading()
                reportFilterAnalytics()
            }
        }
    }
}
