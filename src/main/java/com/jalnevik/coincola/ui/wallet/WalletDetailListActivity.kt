/*
 * Shows a filterable, paged list of wallet transactions for one of three asset types (OTC,
 * EXCHANGE or MARGIN). The user can narrow the list by symbol, transaction type and date range.
 * Intent extras set the starting state, and setupAssetTypeMenus fills the cached filter menus and
 * symbol lists for the current asset type. Every filter change goes through refreshList, which
 * resets the offset and cancels any running load. loadTransactionList then calls the API for the
 * current asset type, and showTransactions either replaces the adapter data or appends to it,
 * driving the pull-to-refresh and load-more states.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ActionMenu
import com.jalnevik.coincola.bean.wallet.TransactionsBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.widget.datepicker.date.DatePickerDialog
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.wallet.adapter.TransactionListAdapter
import com.jalnevik.coincola.ui.wallet.dialog.WalletDetailFilterDialog
import com.jalnevik.coincola.view.dialog.ActionMenuDialog
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.jalnevik.coincola.databinding.ActivityWalletDetailListBinding
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import session.UserSession
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic

class WalletDetailListActivity : BaseBindingActivityKT<ActivityWalletDetailListBinding>() {



    /**
     * Symbol pair such as BTC_USDT, or SYMBOL_ALL for every symbol. It must match an entry in the
     * symbol list of the current asset type, or be SYMBOL_ALL.
     */
    private lateinit var symbol: String
    /**
     * Expected to be one of "OTC", "EXCHANGE" or "MARGIN". setupAssetTypeMenus throws for any
     * other value, and showFilterDialog treats any value other than EXCHANGE or OTC as margin.
     */
    private lateinit var assetType: String
    private lateinit var transactionType: String
    /**
     * Both calendars are sent to the API in epoch milliseconds. The start is kept at 00:00:00 and
     * the end at 23:59:59, so the range covers whole days.
     */
    private var startCalendar: Calendar = Calendar.getInstance()
    private var endCalendar: Calendar = Calendar.getInstance()

    /**
     * Despite the name, this holds the number of items already loaded, not a page index. It is
     * sent to the API as the offset and grows by each batch's size.
     */
    private var page = 0

    /**
     * Only the most recent load is tracked. refreshList cancels it before starting a new one.
     */
    private var loadJob: Job? = null

    /**
     * Filter menus per asset type. Each is built once by setupAssetTypeMenus and reused after an
     * asset switch.
     */
    private var otcMenus: ArrayList<ActionMenu<String>>? = null
    private var exchangeMenus: ArrayList<ActionMenu<String>>? = null
    private var marginMenus: ArrayList<ActionMenu<String>>? = null

    /**
     * Symbols from the remote config per asset type. Each is copied once on first use and used
     * both by the symbol picker and to check whether the current symbol is still valid after an
     * asset switch.
     */
    private var otcSymbols: ArrayList<String>? = null
    private var exchangeSymbols: ArrayList<String>? = null
    private var marginSymbols: ArrayList<String>? = null

    private var filterDialog: WalletDetailFilterDialog? = null
    private var symbolPickerDialog: ActionMenuDialog? = null
    private var transactionAdapter: TransactionListAdapter? = null

    /**
     * Reloads only when the chosen type differs from the current one, so picking the active entry
     * again does nothing.
     */
    private val filterItemClickListener =
        WalletDetailFilterDialog.OnItemClickListener { _, actionMenu ->
            if (!TextUtils.equals(transactionType, actionMenu.value)) {
                transactionType = actionMenu.value
                binding.transactionTypeText.text = actionMenu.name
                refreshList(true)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setupViews, because setupViews reads the lateinit symbol and
        // transactionType set here.
        readIntentExtras()
        setupViews()
    }

    private fun readIntentExtras() {
        // A missing extra, including one stored as null by createIntent, falls back to SYMBOL_ALL;
        // a missing asset type falls back to OTC.
        symbol = intent.getStringExtra(EXTRA_SYMBOL)?: SYMBOL_ALL
        assetType = intent.getStringExtra(EXTRA_ASSET_TYPE)?: "OTC"

        // The default range runs from one month ago at 00:00:00 to today at 23:59:59.
        startCalendar.add(Calendar.MONTH, -1)
        startCalendar[Calendar.HOUR_OF_DAY] = 0
        startCalendar[Calendar.MINUTE] = 0
        startCalendar[Calendar.SECOND] = 0
        endCalendar[Calendar.HOUR_OF_DAY] = 23
        endCalendar[Calendar.MINUTE] = 59
        endCalendar[Calendar.SECOND] = 59

        // Extra dates use the pattern yyyy.MM.dd. A parsed start date lands at midnight of that day
        // and a parsed end date at 23:59:59. An unparsable string keeps the default set above.
        val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.CHINA)
        intent.getStringExtra("start_date")?.takeIf { it.isNotNullOrEmpty() }?.also {
            try {
                val date = sdf.parse(it) as Date
                startCalendar.time = date
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        intent.getStringExtra("end_date")?.takeIf { it.isNotNullOrEmpty() }?.also {
            try {
                val date = sdf.parse(it) as Date
                endCalendar.time = date
                // parse yields midnight of the given day, so the end time is pushed to the last
                // second of that day to include it.
                endCalendar[Calendar.HOUR_OF_DAY] = 23
                endCalendar[Calendar.MINUTE] = 59
                endCalendar[Calendar.SECOND] = 59
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        val type = intent.getStringExtra("transaction_type")
        // An absent or empty type means ALL.
        transactionType = if (type.isNullOrEmpty()) "ALL" else type
        // Throws IllegalArgumentException when assetType is not one of the three known values, so
        // an unknown extra stops creation here.
        setupAssetTypeMenus()
    }

    private fun setupViews() {
        // Pairs are shown with a slash, e.g. BTC_USDT becomes BTC/USDT.
        val assetName = if (symbol == SYMBOL_ALL) {
            getString(R.string.wallet_all_account)
        } else {
            symbol.replace("_", "/")
        }
        binding.symbolText.text = assetName
        // This local shadows the field; only the label is shown here.
        val transactionType = getTransactionTypeLabel(transactionType)
        binding.transactionTypeText.text = transactionType

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.setHasFixedSize(true)

        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Load-more keeps the current offset so the next batch is appended.
                // Pull-to-refresh resets to offset 0 but keeps the old rows until the new ones
                // arrive.
                loadTransactionList()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshList(false)
            }
        })

        binding.statefulLayout.setClickListener {
            // Tapping the stateful layout, for example on its error view, reloads from scratch
            // with the loading state.
            refreshList(true)
        }

        binding.backButton.setOnClickListener {
            finish()
        }

        //时间选择
        binding.dateRangeLayout.root.setOnClickListener {
            showDatePicker()
        }
        //切换账户类型
        binding.titleText.setOnClickListener {
            toggleAssetSwitch()
        }

        //切换仓库
        binding.symbolText.setOnClickListener {
            toggleSymbolPicker()
        }

        //筛选
        binding.transactionTypeText.setOnClickListener {
            showFilterDialog()
        }


        updateDateRangeText()
        // The first load shows the loading state, since there is no list yet.
        refreshList(true)
    }

    private fun showFilterDialog() {
        // Acts as a toggle: a visible dialog is dismissed and nothing else happens.
        if (filterDialog != null) {
            if (filterDialog!!.isVisible) {
                filterDialog!!.dismiss()
                return
            }
        }

        // A new dialog is built on each open from the cached menus for the current asset type.
        if (assetType == "EXCHANGE") {
            filterDialog = WalletDetailFilterDialog.newInstance(exchangeMenus)
        } else if (assetType == "OTC") {
            filterDialog = WalletDetailFilterDialog.newInstance(otcMenus)
        } else {
            filterDialog = WalletDetailFilterDialog.newInstance(marginMenus)
        }
        filterDialog!!.setOnItemClickListener(filterItemClickListener)
        filterDialog!!.setOnDismissListener { }
        filterDialog!!.show(supportFragmentManager, "WalletSearchDialog")
    }

    private fun loadTransactionList() {

        loadJob = lifecycleScope.launch {
            // All three branches share one shape. They pass the same range, PAGE_SIZE and offset,
            // and differ only in the endpoint and in which field of the response holds the list.
            if (assetType == "EXCHANGE") {
                val result = RetrofitClient.instance.request {
                    getExchangeAssetDetailList(
                        symbol, startCalendar.timeInMillis, endCalendar.timeInMillis,
                        PAGE_SIZE, page, transactionType
                    )
                }

                result?.onSuccess {
                    // showTransactions runs first because it creates the adapter on the first
                    // response, which makes the non-null assertion below hold.
                    showTransactions(it.assets)
                    // The empty view depends on the whole list, not on this batch. A load-more
                    // that returns nothing still leaves the existing rows visible.
                    if (transactionAdapter!!.itemCount == 0) {
                        binding.statefulLayout.showEmpty()
                    } else {
                        binding.statefulLayout.showContent()
                    }
                }

                result?.onFailure {
                    // Both indicators are finished because the failed request may have come from
                    // either a refresh or a load-more.
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                    // The error view replaces the list only when nothing is shown, so a failed
                    // load-more keeps the rows already loaded.
                    if (transactionAdapter == null || transactionAdapter!!.itemCount == 0) {
                        binding.statefulLayout.setError(it)?.showError()
                    }
                }

            } else if (assetType == "OTC") {
                val result = RetrofitClient.instance.request {
                    getOtcAssetDetailList(
                        symbol, startCalendar.timeInMillis, endCalendar.timeInMillis,
                        PAGE_SIZE, page, transactionType
                    )
                }

                result?.onSuccess {
                    showTransactions(it.transactions)
                    if (transactionAdapter!!.itemCount == 0) {
                        binding.statefulLayout.showEmpty()
                    } else {
                        binding.statefulLayout.showContent()
                    }
                }
                result?.onFailure {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                    if (transactionAdapter == null || transactionAdapter!!.itemCount == 0) {
                        binding.statefulLayout.setError(it)?.showError()
                    }
                }

            } else {

                // The margin endpoint takes null to mean every symbol, while the other two
                // endpoints receive the literal SYMBOL_ALL string.
                val s: String? = if (symbol == SYMBOL_ALL) {
                    null
                } else {
                    symbol
                }

                val result = RetrofitClient.instance.request {
                    getMarginAssetDetailList(
                        s, startCalendar.timeInMillis, endCalendar.timeInMillis,
                        PAGE_SIZE, page, transactionType
                    )
                }
                result?.onSuccess {
                    showTransactions(it.assets)
                    if (transactionAdapter!!.itemCount == 0) {
                        binding.statefulLayout.showEmpty()
                    } else {
                        binding.statefulLayout.showContent()
                    }
                }
                result?.onFailure {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                    if (transactionAdapter == null || transactionAdapter!!.itemCount == 0) {
                        binding.statefulLayout.setError(it)?.showError()
                    }
                }
            }
        }
    }

    private fun refreshList(showLoading: Boolean) {
        if (showLoading) {
            binding.statefulLayout.showLoading()
            // Clearing the rows first makes the loading view the only thing visible.
            // Pull-to-refresh skips this step and keeps the old rows.
            if (transactionAdapter != null) {
                transactionAdapter!!.setData(ArrayList())
            }
        }
        page = 0
        // Cancelling keeps a slower earlier request, made with old filters, from writing its
        // results after the new one.
        loadJob?.cancel()
        loadTransactionList()
    }

    private fun showTransactions(transactionsBeans: List<TransactionsBean>?) {
        if (transactionAdapter == null) {
            transactionAdapter = TransactionListAdapter(this@WalletDetailListActivity)
            binding.recyclerView.adapter = transactionAdapter
        }
        // An empty or null batch ends paging. At offset 0 it also clears the list, and the adapter
        // receives the same empty or null value.
        if (transactionsBeans.isNullOrEmpty()) {
            if (page == 0) {
                transactionAdapter!!.setData(transactionsBeans)
                binding.refreshLayout.finishRefresh()
            } else {
                binding.refreshLayout.finishLoadMore()
            }
            binding.refreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            if (page == 0) {
                transactionAdapter!!.setData(transactionsBeans)
                binding.refreshLayout.finishRefresh()
            } else {
                transactionAdapter!!.addData(transactionsBeans)
                binding.refreshLayout.finishLoadMore()
            }
            // A short batch means the server has no more items. For example, a first batch of 20
            // sets the offset to 20; a second batch of 7 sets it to 27 and, being under 20,
            // disables load-more.
            if (transactionsBeans.size < PAGE_SIZE) {
                binding.refreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                // Re-enables load-more after a previous filter had reached the end.
                binding.refreshLayout.setNoMoreData(false)
            }
            page += transactionsBeans.size
        }
    }

    private fun updateDateRangeText() {
        // Uses the same yyyy.MM.dd pattern that readIntentExtras parses.
        val start = TimeUtil.format(startCalendar.timeInMillis, "yyyy.MM.dd")
        val end = TimeUtil.format(endCalendar.timeInMillis, "yyyy.MM.dd")
        val dateRange = "$start - $end"
        binding.dateRangeLayout.dateRangeText.text = dateRange
    }

    private fun getTransactionTypeLabel(type: String?): String {
        // Maps a type code to its display label. ASSET_TRANSFER and
        // TRANSFER_BETWEEN_OTC_AND_EXCHANGE share one label, and an unknown code gives an empty
        // string.
        return when (type) {
            "PLATFORM_IN" -> getString(R.string.wallet_detail_filtrate_platform_in)
            "PLATFORM_OUT" -> getString(R.string.wallet_detail_filtrate_platform_out)
            "COMBO" -> getString(R.string.wallet_detail_filtrate_combo)
            "CALCULATE_INTEREST" -> getString(R.string.margin_interest_bearing)
            "ASSET_TRANSFER", "TRANSFER_BETWEEN_OTC_AND_EXCHANGE" -> getString(R.string.wallet_detail_filtrate_transform_asset)
            "ACTIVITY_REWARD" -> getString(R.string.wallet_detail_filtrate_activity_reward)
            "TRADE_IN" -> getString(R.string.wallet_detail_filtrate_trade_in)
            "TRADE_OUT" -> getString(R.string.wallet_detail_filtrate_trade_out)
            "FEE" -> getString(R.string.wallet_detail_filtrate_fee)
            "NETWORK_IN" -> getString(R.string.wallet_detail_filtrate_network_in)
            "NETWORK_OUT" -> getString(R.string.wallet_detail_filtrate_network_out)
            "USER_RED_PACKET" -> getString(R.string.wallet_detail_filtrate_red_packet)
            "TRADING_COMMISSION" -> getString(R.string.wallet_detail_filtrate_commission)
            "CAMPAIGN" -> getString(R.string.wallet_detail_filtrate_activity)
            "BORROW" -> getString(R.string.wallet_loan)
            "REPAY" -> getString(R.string.wallet_repay)
            "DEDUCT_INTEREST" -> getString(R.string.margin_interest_discount)
            "ALL" -> getString(R.string.wallet_detail_all)
            else -> ""
        }
    }


    /**
     * Sets the title on every call, but builds the menu and copies the symbol list only when they
     * are still null. Later switches back to an asset type reuse what was built the first time.
     */
    private fun setupAssetTypeMenus() {
        if (assetType == "OTC") {
            binding.titleText.text = getString(R.string.wallet_detail_title, getString(R.string.page_otc))


            if (otcMenus == null) {

                otcMenus = ArrayList()
                // This order is the order shown in the filter dialog, and labels are resolved
                // once, when the menu is built.
                val menuTypeStrs = arrayOf(
                    "ALL", "NETWORK_IN",
                    "NETWORK_OUT", "TRADE_IN", "TRADE_OUT",
                    "TRANSFER_BETWEEN_OTC_AND_EXCHANGE",
                    "PLATFORM_IN", "PLATFORM_OUT",
                    "FEE", "TRADING_COMMISSION",
                    "CAMPAIGN", "COMBO",
                    "USER_RED_PACKET"
                )

                for (menuStr in menuTypeStrs) {
                    otcMenus!!.add(ActionMenu(getTransactionTypeLabel(menuStr), menuStr))
                }
            }

            if (otcSymbols == null) {
                otcSymbols = ArrayList(AppConfig.instance.remoteConfig.getOtcSymbols())
            }
        } else if (assetType == "EXCHANGE") {
            binding.titleText.text = getString(R.string.wallet_detail_title, getString(R.string.page_exchange))
            if (exchangeMenus == null) {
                exchangeMenus = ArrayList()
                val menuStrs = arrayOf(
                    "ALL", "NETWORK_IN",
                    "NETWORK_OUT", "ASSET_TRANSFER",
                    "PLATFORM_IN", "PLATFORM_OUT",
                    "TRADING_COMMISSION", "ACTIVITY_REWARD"
                )

                for (menuStr in menuStrs) {
                    exchangeMenus!!.add(ActionMenu(getTransactionTypeLabel(menuStr), menuStr))
                }
            }
            if (exchangeSymbols == null) {
                exchangeSymbols = ArrayList(AppConfig.instance.remoteConfig.getExchangeSymbols())
            }
        } else if (assetType == "MARGIN") {
            binding.titleText.text = getString(R.string.wallet_detail_title, getString(R.string.page_margin))
            if (marginMenus == null) {
                marginMenus = ArrayList()

                val menuStrs = arrayOf(
                    "ALL", "ASSET_TRANSFER",
                    "BORROW", "REPAY",
                    "CALCULATE_INTEREST", "DEDUCT_INTEREST"
                )

                for (menuStr in menuStrs) {
                    marginMenus!!.add(ActionMenu(getTransactionTypeLabel(menuStr), menuStr))
                }

            }
            if (marginSymbols == null) {
                marginSymbols = ArrayList(AppConfig.instance.remoteConfig.getMarginSymbols())
            }
        } else {
            // Reached when the asset_type extra holds an unexpected value.
            throw IllegalArgumentException("Error type:$assetType")
        }
    }

    /**
     * Rebuilt on every open. It relies on setupAssetTypeMenus having already filled the symbol
     * list for the current asset type, or the non-null assertion fails.
     */
    private fun buildSymbolPicker() {
        val menus = ArrayList<ActionMenu<String>>()


        // The first entry always selects every symbol.
        menus.add(ActionMenu(getString(R.string.wallet_all_account), SYMBOL_ALL))
        if (assetType == "EXCHANGE") {
            for (symbol in exchangeSymbols!!) {
                menus.add(ActionMenu(symbol, symbol))
            }
        } else if (assetType == "OTC") {
            for (symbol in otcSymbols!!) {
                menus.add(ActionMenu(symbol, symbol))
            }
        } else if (assetType == "MARGIN") {
            for (symbol in marginSymbols!!) {
                // Margin pairs get the slash label, but the underscore value is kept as the symbol
                // sent to the API.
                menus.add(ActionMenu(symbol.replace("_", "/"), symbol))
            }
        }

        symbolPickerDialog = ActionMenuDialog(this)
        symbolPickerDialog!!.setItems(menus)
        symbolPickerDialog!!.setOnItemClickListener { _, _, position, _ ->

            val actionMenu = menus[position]
            // Reloads only when a different symbol is picked.
            if (!TextUtils.equals(actionMenu.value, symbol)) {
                symbol = actionMenu.value!!
                binding.symbolText.text = actionMenu.name
                refreshList(true)
            }
        }
        symbolPickerDialog!!.show()
    }

    private fun setupAssetSwitch() {

        // Listeners and labels are reattached each time the switch panel opens. A tap on the panel
        // background just hides it.
        binding.laWalletDetailSwitch.root.visibility = View.VISIBLE
        binding.laWalletDetailSwitch.root.setOnClickListener {
            binding.laWalletDetailSwitch.root.visibility = View.GONE
        }


        binding.laWalletDetailSwitch.exchangeOption.text = getString(R.string.wallet_detail_title, getString(R.string.page_exchange))
        binding.laWalletDetailSwitch.exchangeOption.setOnClickListener {
            binding.laWalletDetailSwitch.root.visibility = View.GONE
            if (assetType != "EXCHANGE") {
                assetType = "EXCHANGE"
                // This must come before the contains check, because on a first switch the exchange
                // symbol list is still null until this call fills it.
                setupAssetTypeMenus()


                // The chosen symbol is kept when the new asset type also lists it; otherwise it
                // falls back to every symbol.
                if (!exchangeSymbols!!.contains(symbol)) {
                    symbol = SYMBOL_ALL
                    binding.symbolText.setText(R.string.wallet_all_account)
                }

                // The type resets to ALL because each asset type offers a different set of filter
                // types.
                transactionType = "ALL"
                binding.transactionTypeText.text = getTransactionTypeLabel(transactionType)

                refreshList(true)
            }
        }

        binding.laWalletDetailSwitch.otcOption.text = getString(R.string.wallet_detail_title, getString(R.string.page_otc))
        binding.laWalletDetailSwitch.otcOption.setOnClickListener {
            binding.laWalletDetailSwitch.root.visibility = View.GONE
            if (assetType != "OTC") {
                assetType = "OTC"
                setupAssetTypeMenus()


                if (!otcSymbols!!.contains(symbol)) {
                    symbol = SYMBOL_ALL
                    binding.symbolText.setText(R.string.wallet_all_account)
                }
                transactionType = "ALL"
                binding.transactionTypeText.text = getTransactionTypeLabel(transactionType)
                refreshList(true)
            }
        }


        val isUserMarginCrossPermitted = UserSession.getInstance().isMarginPermitted()
        // The margin option is offered only when the user session allows margin.
        if (isUserMarginCrossPermitted) {
            binding.laWalletDetailSwitch.marginOption.visibility = View.VISIBLE
            binding.laWalletDetailSwitch.marginOption.text = getString(R.string.wallet_detail_title, getString(R.string.page_margin))
            binding.laWalletDetailSwitch.marginOption.setOnClickListener {
                binding.laWalletDetailSwitch.root.visibility = View.GONE
                if (assetType != "MARGIN") {
                    assetType = "MARGIN"

                    setupAssetTypeMenus()


                    // Unlike the other two options, switching to margin always resets the symbol.
                    symbol = SYMBOL_ALL
                    binding.symbolText.setText(R.string.wallet_all_account)


                    transactionType = "ALL"
                    binding.transactionTypeText.text = getTransactionTypeLabel(transactionType)

                    refreshList(true)
                }
            }
        } else {
            binding.laWalletDetailSwitch.marginOption.visibility = View.GONE
        }
    }

    private fun toggleAssetSwitch() {
        // Acts as a toggle: opens and wires the panel when hidden, and hides it otherwise.
        if (binding.laWalletDetailSwitch.root.visibility == View.GONE) {
            setupAssetSwitch()
        } else {
            binding.laWalletDetailSwitch.root.visibility = View.GONE
        }
    }

    private fun toggleSymbolPicker() {
        // Tapping while the picker is showing closes it instead of opening a second one.
        if (symbolPickerDialog != null) {
            if (symbolPickerDialog!!.isShowing) {
                symbolPickerDialog!!.dismiss()
                return
            }
        }
        buildSymbolPicker()
    }

    private fun showDatePicker() {
        val dialog = DatePickerDialog.newInstance(
            { view, year, month, day, endYear, endMonth, endDay ->
                startCalendar[year, month] = day
                endCalendar[endYear, endMonth] = endDay
                updateDateRangeText()
                refreshList(true)
            },
            startCalendar[Calendar.YEAR],
            startCalendar[Calendar.MONTH],
            startCalendar[Calendar.DAY_OF_MONTH], endCalendar[Calendar.YEAR],
            endCalendar[Calendar.MONTH],
            endCalendar[Calendar.DAY_OF_MONTH]
        )
        // Days after today cannot be picked; the dialog opens on the current range.
        dialog.setMaxDate(Calendar.getInstance())
        dialog.setAutoHighlight(true)
        dialog.show(supportFragmentManager, "DatePickerDialog")
    }

    companion object {
        private const val EXTRA_SYMBOL = "symbol"
        private const val SYMBOL_ALL = "ALL"
        /**
         * Batch size per request. A reply shorter than this ends paging.
         */
        private const val PAGE_SIZE = 20

        private const val EXTRA_ASSET_TYPE = "asset_type"

        @JvmStatic
        fun createIntent(context: Context, symbol: String? = SYMBOL_ALL, assetType: String): Intent {
            val intent = Intent(context, WalletDetailListActivity::class.java)
            intent.putExtra(EXTRA_SYMBOL, symbol)
            intent.putExtra(EXTRA_ASSET_TYPE, assetType)
            return intent
        }

        @JvmStatic
        fun createIntentWithType(context: Context,
                                 symbol: String? = SYMBOL_ALL,
                                 assetType: String, transactionType: String): Intent {
            val intent = Intent(context, WalletDetailListActivity::class.java)
            intent.putExtra(EXTRA_SYMBOL, symbol)
            intent.putExtra(EXTRA_ASSET_TYPE, assetType)
            // Preselects the transaction filter. The value should be a code known to
            // getTransactionTypeLabel, or the type label stays blank.
            intent.putExtra("transaction_type", transactionType)
            return intent
        }
    }
}
