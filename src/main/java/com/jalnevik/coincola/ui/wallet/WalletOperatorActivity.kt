/*
 * Opens an operations screen for one wallet asset. onCreate builds the asset from intent extras,
 * using either a passed parcelable or a symbol with defaults. It then sets up either a margin tab
 * set (transfer, loan, repay) or a deposit/withdraw tab set with an optional transfer tab, and
 * picks the starting tab from the operator extra. The view model fetches the asset once at
 * creation and polls between onResume and onPause. Its asset and error streams end pull-to-refresh
 * and update whichever header helper exists. The records button opens a history screen chosen by
 * the selected tab's fragment type.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSubAssetBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.config.RemoteConfig
import com.jalnevik.coincola.model.repository.wallet.IAsset
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter
import com.jalnevik.coincola.ui.wallet.fragment.DepositFragment
import com.jalnevik.coincola.ui.wallet.fragment.MarginBorrowFragment
import com.jalnevik.coincola.ui.wallet.fragment.MarginRepayFragment
import com.jalnevik.coincola.ui.wallet.fragment.TransformFragment
import com.jalnevik.coincola.ui.wallet.fragment.WithdrawFragment
import com.jalnevik.coincola.ui.wallet.margin.LoanHistoryActivity
import com.jalnevik.coincola.ui.wallet.vm.WalletOperatorViewModel
import com.jalnevik.coincola.ui.wallet.vm.WalletViewModelFactory
import com.jalnevik.coincola.utils.ActivityNavigator
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import com.jalnevik.coincola.databinding.ActivityWalletOperatorBinding
import javax.inject.Inject
import com.jalnevik.coincola.ui.wallet.helper.AssetHelper
import com.jalnevik.coincola.ui.wallet.helper.MarginHelper

/**
 * Implements HasAndroidInjector so that fragments hosted here can get their injector from
 * androidInjector.
 */
class WalletOperatorActivity : BaseBindingActivityKT<ActivityWalletOperatorBinding>(), HasAndroidInjector {

    @Inject
    lateinit var walletViewModelFactory: WalletViewModelFactory

    @Inject
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    /**
     * Defaults to -1 when the extra is absent, which falls into the else branches and opens the
     * first tab.
     */
    private var operator = 0
    /**
     * Only one of these two helpers is created, depending on the asset type; the other stays null,
     * so the observer's update call on it does nothing.
     */
    private var marginHelper: MarginHelper? = null
    private var assetHelper: AssetHelper? = null

    /**
     * These lateinit fields are all set in onCreate before either setup method runs; the setup
     * methods, listeners and lifecycle callbacks read them afterwards.
     */
    private lateinit var symbol: String
    private lateinit var assetType: String
    private lateinit var baseAssetItem: IAsset
    private lateinit var remoteConfig: RemoteConfig

    /**
     * The lazy delegate reads the factory only on first access, which happens in observeViewModel,
     * so the injected field must be set by then.
     */
    private val viewModel by viewModels<WalletOperatorViewModel>(factoryProducer = { walletViewModelFactory })
    /**
     * Used only for margin screens whose symbol extra is empty; non-margin screens fall back to
     * "BTC" instead.
     */
    private val defaultSymbol = "BTC_USDT"

    /**
     * Pages in tab order. onActionClick and the transfer refresh index into this list by tab or
     * page position, so its order must match the titles list.
     */
    private val fragments = arrayListOf<Fragment>()

    override fun androidInjector(): AndroidInjector<Any> {
        return dispatchingAndroidInjector
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        remoteConfig = AppConfig.instance.remoteConfig
        operator = intent.getIntExtra(KEY_OPERATOR, -1)
        // The asset type extra is required; the !! throws if it is missing.
        assetType = intent.getStringExtra(KEY_ASSET_TYPE)!!
        if (intent.hasExtra(KEY_ASSET_ITEM)) {
            // The parcelable must match the asset type: a MarginSymbolAssetBean for "MARGIN" and
            // an AssetItemBean otherwise, or the casts here and in the setup methods throw.
            baseAssetItem = intent.getParcelableExtra<Parcelable>(KEY_ASSET_ITEM)!! as IAsset
            symbol = if (assetType == "MARGIN") {
                (baseAssetItem as MarginSymbolAssetBean).symbol
            } else {
                (baseAssetItem as AssetItemBean).cryptoCurrency
            }
        } else {
            // Without an asset item, the symbol extra is required; an empty value is replaced by a
            // default below.
            symbol = intent.getStringExtra(KEY_SYMBOL)!!
            if (assetType == "MARGIN") {
                if (TextUtils.isEmpty(symbol)) {
                    symbol = defaultSymbol
                }
                val symbolAsset = MarginSymbolAssetBean().apply {
                    this.symbol = this@WalletOperatorActivity.symbol
                }
                // a margin symbol is made of base and quote currencies, e.g. BTC_USDT
                val ss = symbol.split("_")
                val base = MarginSubAssetBean().apply { this.cryptoCurrency = ss.first() }
                symbolAsset.base = base
                val quote = MarginSubAssetBean().apply { this.cryptoCurrency = ss.last() }
                symbolAsset.quote = quote
                baseAssetItem = symbolAsset
            } else {
                if (TextUtils.isEmpty(symbol)) {
                    symbol = "BTC"
                }
                // Balances start at "0" until the first fetched asset reaches the header through
                // the observer.
                baseAssetItem = AssetItemBean(cryptoCurrency = symbol, available = "0", holds = "0")
            }
        }

        // Only "MARGIN" gets the margin layout; "EXCHANGE", "OTC" and any other value take the
        // transfer layout.
        if (assetType == "MARGIN") {
            setupMarginUi()
        } else {
            setupTransferUi()
        }

        binding.btnRecords.setOnClickListener { v ->
            onActionClick(v)
        }
        binding.btnBack.setOnClickListener { v -> onCloseClick(v) }
        // Observers are registered before the first fetch is started.
        observeViewModel()
        viewModel.fetchAsset(assetType, symbol)
    }

    override fun onPause() {
        // Polling stops before the activity leaves the foreground and restarts in onResume, so it
        // runs only while the screen is resumed.
        viewModel.stopAssetPolling()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewModel.startAssetPolling(assetType, symbol)
    }

    private fun setupMarginUi() {
        binding.tvTitle.text = this.getString(R.string.wallet_margin_account)
        binding.marginHeader.container.visibility = View.VISIBLE
        binding.assetHeader.container.visibility = View.GONE
        val titles = arrayListOf<String>()
        titles.add(this.getString(R.string.wallet_transform))
        titles.add(this.getString(R.string.wallet_loan))
        titles.add(this.getString(R.string.wallet_repay))

        // Cleared first so the list holds only this screen's pages.
        fragments.clear()
        fragments.add(TransformFragment.newInstance(baseAssetItem, "MARGIN"))
        fragments.add(MarginBorrowFragment.newInstance(baseAssetItem))
        fragments.add(MarginRepayFragment.newInstance(baseAssetItem))
        titles.forEach { t ->
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(t))
        }
        val adapter = FragmentTitlePagerAdapter(supportFragmentManager, fragments, titles)
        binding.viewPager.adapter = adapter
        // A limit equal to the page count keeps every page alive, so the refresh loop and the tab
        // lookups can reach their fragments.
        binding.viewPager.offscreenPageLimit = titles.size
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        // operator 4 opens the loan tab, 5 the repay tab
        when (operator) {
            4 -> binding.viewPager.currentItem = 1
            5 -> binding.viewPager.currentItem = 2
            else -> binding.viewPager.currentItem = 0
        }

        marginHelper = MarginHelper().also {
            it.bind(binding.marginHeader)
            it.update(baseAssetItem as MarginSymbolAssetBean)
        }
        // A margin refresh reloads the asset and calls onRefresh on every RefreshListener fragment
        // in the manager, not only on the visible page.
        binding.refreshLayout.setOnRefreshListener { refreshFinisher ->
            viewModel.refreshAsset("MARGIN", symbol)
            supportFragmentManager.fragments.forEach {
                if (it is RefreshListener) {
                    it.onRefresh()
                }
            }
        }
    }

    private fun setupTransferUi() {
        // There is no else branch, so any other asset type keeps the layout's default title.
        when {
            assetType == "EXCHANGE" -> {
                binding.tvTitle.text = this.getString(R.string.wallet_exchange_account)
            }
            assetType == "OTC" -> {
                binding.tvTitle.text = this.getString(R.string.wallet_otc_account)
            }
        }
        binding.assetHeader.container.visibility = View.VISIBLE
        binding.marginHeader.container.visibility = View.GONE
        val titles = arrayListOf<String>()
        titles.add(this.getString(R.string.wallet_deposit))
        titles.add(this.getString(R.string.wallet_withdraw))

        fragments.clear()
        fragments.add(DepositFragment.newInstance(symbol, assetType))
        fragments.add(WithdrawFragment.newInstance(baseAssetItem as AssetItemBean, assetType))
        // The transfer tab is added only when the symbol is in the remote config list for this
        // asset type. For example, an exchange symbol that is not listed gets two tabs, deposit
        // and withdraw.
        if (assetType == "EXCHANGE") {
            if (remoteConfig.getExchangeSymbols().contains(symbol)) {
                titles.add(this.getString(R.string.wallet_transform))
                fragments.add(TransformFragment.newInstance(baseAssetItem, assetType))
            }
        } else {
            if (remoteConfig.getOtcSymbols().contains(symbol)) {
                titles.add(this.getString(R.string.wallet_transform))
                fragments.add(TransformFragment.newInstance(baseAssetItem, assetType))
            }
        }
        titles.forEach { t ->
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(t))
        }
        val adapter = FragmentTitlePagerAdapter(supportFragmentManager, fragments, titles)
        binding.viewPager.adapter = adapter
        binding.viewPager.offscreenPageLimit = titles.size
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        // operator 2 opens the withdraw tab, 3 the transfer tab
        when (operator) {
            2 -> binding.viewPager.currentItem = 1
            3 -> binding.viewPager.currentItem = 2
            else -> binding.viewPager.currentItem = 0
        }

        assetHelper = AssetHelper().also {
            it.bind(binding.assetHeader)
            it.update(baseAssetItem as AssetItemBean)
        }
        // Unlike the margin refresh, this refreshes only the visible page. It takes the class of
        // the fragment at the current index and finds the first manager fragment of that class.
        binding.refreshLayout.setOnRefreshListener { refreshFinisher ->
            val assetType = assetType
            val symbol = symbol
            viewModel.refreshAsset(assetType, symbol)
            val pageClass = fragments[binding.viewPager.getCurrentItem()].javaClass
            val fragment = supportFragmentManager.fragments.firstOrNull { it.javaClass == pageClass }
            if (fragment is RefreshListener) {
                fragment.onRefresh()
            }
        }
    }

    @SensorsDataInstrumented
    private fun onActionClick(v: View) {
        // The selected tab position indexes the fragments list, so the history screen follows the
        // page type rather than the operator extra.
        val fragment = fragments[binding.tabLayout.selectedTabPosition]
        when (fragment) {
            is TransformFragment -> {
                val type = assetType
                // OTC transfers list records under a different source type than all other asset
                // types.
                val sourceType = if ("OTC" == type) {
                    "TRANSFER_BETWEEN_OTC_AND_EXCHANGE"
                } else {
                    "ASSET_TRANSFER"
                }
                ActivityNavigator.start(this, WalletDetailListActivity.createIntentWithType(this, symbol, type, sourceType))
            }
            is DepositFragment, is WithdrawFragment -> {
                // Deposit and withdraw share one history screen, filtered by asset type, and this
                // path also records a tracking event.
                val intent = TransferHistoryActivity.buildIntent(this, assetType = assetType)
                startActivity(intent)
                EventTracker2.track("transfer_records")
            }
            is MarginBorrowFragment -> {
                // Borrow and repay open the same loan history screen with different status
                // filters.
                ActivityNavigator.start(this, LoanHistoryActivity.createIntent(this, "LENDING"))
            }
            is MarginRepayFragment -> {
                ActivityNavigator.start(this, LoanHistoryActivity.createIntent(this, "REPAID"))
            }
        }
        // The click is reported to the tracking helper after the history screen has been started.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    @SensorsDataInstrumented
    private fun onCloseClick(v: View) {
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * Both a result and an error end the pull-to-refresh. A result is routed by its runtime type
     * to the matching header helper; an object of any other type is ignored.
     */
    private fun observeViewModel() {
        viewModel.getAssetData().observe(this, Observer {
            binding.refreshLayout.finishRefresh()
            when (it) {
                is MarginSymbolAssetBean -> {
                    marginHelper?.update(it)
                }
                is AssetItemBean -> {
                    assetHelper?.update(it)
                }
            }
        })
        viewModel.getErrorData().observe(this, Observer {
            binding.refreshLayout.finishRefresh()
            // Errors are only shown as a toast, and the header keeps its last values.
            showToast(it.message)
        })
    }

    companion object {

        private const val KEY_ASSET_ITEM = "asset_item"
        private const val KEY_OPERATOR = "operator"
        private const val KEY_SYMBOL = "symbol"
        private const val KEY_ASSET_TYPE = "asset_type"

        /**
         * Builds the intent for the asset-item path. The item must match assetType, as explained
         * in onCreate, and operator selects the starting tab.
         */
        fun newIntentWithAsset(context: Context, assetItem: IAsset, assetType: String, operator: Int): Intent {
            val intent = Intent(context, WalletOperatorActivity::class.java)
            intent.putExtra(KEY_ASSET_ITEM, assetItem)
            intent.putExtra(KEY_OPERATOR, operator)
            intent.putExtra(KEY_ASSET_TYPE, assetType)
            return intent
        }

        /**
         * Builds the intent for the symbol path. onCreate builds a placeholder asset from the
         * symbol and applies defaults when it is empty.
         */
        fun newIntentWithSymbol(context: Context, symbol: String, assetType: String, operator: Int): Intent {
            val intent = Intent(context, WalletOperatorActivity::class.java)
            intent.putExtra(KEY_SYMBOL, symbol)
            intent.putExtra(KEY_OPERATOR, operator)
            intent.putExtra(KEY_ASSET_TYPE, assetType)
            return intent
        }
    }
}
