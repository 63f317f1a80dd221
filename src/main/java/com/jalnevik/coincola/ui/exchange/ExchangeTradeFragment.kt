/*
 * Runs a trading screen: a five-level order book per side, price and quantity entry with step
 * buttons that repeat on long press, buttons that fill a percentage of the balance, a limit/market
 * switch, coupon selection and order placement. A subclass supplies the view model, business type,
 * symbol parameter, header and asset display. The view model's symbol LiveData and its ticker,
 * depth, order type, asset and side flows drive the views. Each symbol change clears the cached
 * prices and coupons, and the next ticker seeds the price again. Ticker, depth and user-data
 * subscriptions follow visibility, login and sign-out. onCreate registers the login receiver and
 * sets a default symbol before initView builds the book rows and calls subscribeViewModel.
 */
package com.jalnevik.coincola.ui.exchange

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.collection.SparseArrayCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ActionData
import com.jalnevik.coincola.bean.common.ParcelableValue
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.exchange.CurrencyPriceBean
import com.jalnevik.coincola.bean.exchange.DepthBean
import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.config.RemoteConfig
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.repository.wallet.IAsset
import com.jalnevik.coincola.support.ViewAnimUtils
import com.jalnevik.coincola.support.base.Resource
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.coupons.CouponBinder
import com.jalnevik.coincola.ui.coupons.CouponSelectDialog
import com.jalnevik.coincola.ui.exchange.kline.AppViewModelStoreOwnerProvider
import com.jalnevik.coincola.ui.exchange.kline.KLineActivity
import com.jalnevik.coincola.ui.exchange.view.IncreaseBalanceDialog
import com.jalnevik.coincola.ui.exchange.view.OrderTypeExplainDialog
import com.jalnevik.coincola.ui.exchange.view.SelectSymbolDialog
import com.jalnevik.coincola.ui.exchange.view.SymbolSelectListener
import com.jalnevik.coincola.ui.exchange.vm.ExchangeTradeViewModel
import com.jalnevik.coincola.ui.home.adapter.CategoryPagerAdapter
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.CouponDialogHelper
import com.jalnevik.coincola.utils.InputValidator
import com.jalnevik.coincola.utils.LongPressListener
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.utils.formatNumber
import com.jalnevik.coincola.view.ProgressLayout
import com.jalnevik.coincola.view.ViewUtils
import com.jalnevik.coincola.view.dialog.OnDialogResultListener
import com.jalnevik.coincola.view.dialog.ActionListSheetDialog
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.jalnevik.coincola.databinding.ExchangeTradeBinding
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import session.UserSession
import com.jalnevik.coincola.model.datastore.KLineIntervalStore

/**
 * Generic over the subclass's asset type. The fragment is its own asset callback, symbol-select
 * listener and view model provider, and it receives the result of every ActionListSheetDialog it
 * opens, told apart by tag in onDialogResult.
 */
@OptIn(FlowPreview::class)
abstract class ExchangeTradeFragment<Asset : IAsset> : ViewPagerBindingFragmentKT<ExchangeTradeBinding>(),
    AssetCallback<Asset>,
    SymbolSelectListener,
    ViewModelProvider<Asset>,
    OnDialogResultListener<ActionData<*>> {

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores the current symbol and initView reads
         * it back. It is used only as a key.
         */
        private const val KEY_SYMBOL = "exchange_trade_scale"
        /**
         * Dialog tags that onDialogResult uses to tell the order-type sheet from the
         * depth-precision sheet.
         */
        private const val ORDER_TYPE_DIALOG_TAG = "order_type_tag"
        private const val DEPTH_SWITCH_DIALOG_TAG = "depth_switch_tag"

        /**
         * Message codes for HandlerLongPress. While its button stays pressed, each code re-posts
         * itself every 100 ms and repeats the matching step.
         */
        private const val MSG_PRESS_PRICE_SUB = 1
        private const val MSG_PRESS_PRICE_ADD = 2
        private const val MSG_PRESS_QTY_SUB = 3
        private const val MSG_PRESS_QTY_ADD = 4
    }

    /**
     * lazy delays the abstract createViewModel call until first use, so it never runs while the
     * base class is still being constructed, before the subclass's own properties are set.
     */
    private val viewModel by lazy { createViewModel() }

    /**
     * Force-unwraps, so it throws if the symbol LiveData holds no value. onCreate sets the first
     * configured symbol before any view code reads this.
     */
    val symbol: String
        get() = viewModel.symbolData().value!!
    /**
     * Takes the part after the underscore. For "BTC_USDT" the split gives ["BTC", "USDT"] and
     * returns "USDT". dropLastWhile removes trailing empty parts, so a symbol with no underscore,
     * or one that ends in one, has no second element.
     */
    val quoteCryptoCurrency: String
        get() {
            val split = symbol.split("_".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            return split[1]
        }
    /**
     * Never assigned in this class. checkBalance compares order needs against it, and
     * onPercentChanged returns early while it is null.
     */
    var availableCurrency: BigDecimal? = null
    /**
     * Reference price for the current symbol. updateSymbol nulls it, and the next matching ticker
     * seeds it again. isBeyondLimit measures entries against it, and the percent buttons need it
     * to be non-null.
     */
    var currencyPrice: BigDecimal? = null
    /**
     * Fiat rate bean from the latest ticker. onPriceTextChanged converts the typed price with it,
     * and a change in its currency makes updateTicker reseed the price field.
     */
    private var fiatPrice: CurrencyPriceBean? = null
    private val couponOperationViewModel: CouponBinder by viewModels()
    /**
     * Coupon lists cached by parametersHash, so reopening the selector with the same inputs needs
     * no request. Sign-out, a symbol change while logged in, and a placed order all clear it.
     */
    private lateinit var couponsMap: SparseArrayCompat<List<SceneCouponBean>>

    /**
     * Hash of the inputs of the latest coupon request. Scene-coupon results whose hash differs are
     * only cached and do not open the dialog.
     */
    private var parametersHash = 0
    private var selectCouponDialog: CouponSelectDialog? = null
    private var selectedCoupon: SceneCouponBean? = null

    /**
     * Input filters for the two edit fields. Their scale changes with the symbol and order type,
     * and in market-buy mode the quantity filter takes the amount scale because that field then
     * holds a quote amount.
     */
    private val priceEditFilter = NumberValueFilter()
    private val qtyEditFilter = NumberValueFilter()

    private val remoteConfig: RemoteConfig = AppConfig.instance.remoteConfig

    /**
     * Held so onSymbolSelected can dismiss the symbol selector opened by onClickSymbol.
     */
    protected var selectSymbolDialog: DialogFragment? = null

    /**
     * Registered in subscribeViewModel and unregistered in onDestroyView, so it only fires while
     * views exist. It forwards to onLogin and onSignOut, which touch the binding.
     */
    private val signOutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getAction()) {
                "broadcast_sign_out" -> onSignOut()
                "broadcast_login" -> onLogin()
            }
        }
    }
    /**
     * Kept as a field so orderSucceed can pass each new order straight to the current-entrust
     * page.
     */
    private var currentEntrustFragment = CurrentEntrustFragment()
    /**
     * Scoped to the owner given by AppViewModelStoreOwnerProvider rather than to this fragment.
     */
    private val favoritesViewModel: FavoritesViewModel by viewModels(ownerProducer = AppViewModelStoreOwnerProvider)
    /**
     * Index i shows entry i of the depth asks (sell) or bids (buy) lists. Index 0 is also read by
     * onTradeTypeCheckedChanged to prefill the price.
     */
    private lateinit var sellPosHolder: Array<PositionHolder?>
    private lateinit var buyPosHolder: Array<PositionHolder?>

    private var fragments: List<Fragment>? = null
    private var entrustAdapter: CategoryPagerAdapter? = null
    private var tabLayoutMediator: TabLayoutMediator? = null

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also works while the view is
     * gone. It only touches the view model: subscriptions, orders and assets.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getAction()) {
                "broadcast_login" -> {
                    // After login, subscribes to the current symbol's user data and reloads
                    // assets.
                    val symbol = viewModel.symbolData().getValue()
                    if (symbol != null) {
                        viewModel.subscribeUserData(symbol)
                    }
                    viewModel.refreshAssets()
                }

                "broadcast_sign_out" -> {
                    // On sign-out, ends the user-data subscription, drops the loaded orders and
                    // clears assets. Orders are cleared only when a symbol is known, but assets
                    // are cleared in every case.
                    val _symbol = viewModel.symbolData().getValue()
                    if (_symbol != null) {
                        viewModel.unsubscribeUserData(_symbol)
                        viewModel.clearOrders()
                    }
                    viewModel.clearAssets()
                }
            }
        }
    }

    /**
     * Subclass hooks. The view model is created once through the lazy property, updateAsset is
     * called whenever assets or side change, and initHeaderView runs first in initView.
     */
    protected abstract fun createViewModel(): ExchangeTradeViewModel<Asset>
    protected abstract fun onClickEntrustHistory()
    protected abstract fun onClickWalletOperator()
    protected abstract fun updateAsset(assets: Map<String, Asset>)
    protected abstract fun initHeaderView()

    /**
     * The base class inflates ExchangeTradeBinding through this reference.
     */
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> ExchangeTradeBinding
        get() = ExchangeTradeBinding::inflate

    override fun getExchangeTradeViewModel(): ExchangeTradeViewModel<Asset> = viewModel


    @SuppressLint("ClickableViewAccessibility")
    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // Created before anything below can put to it or clear it. onSignOut clears it, but
        // signOutReceiver is only registered later, in subscribeViewModel.
        couponsMap = SparseArrayCompat()
        initHeaderView()
        // Restores the symbol saved by onSaveInstanceState. A missing or empty value keeps the
        // default set in onCreate.
        if (savedInstanceState != null) {
            val symbol = savedInstanceState.getString(KEY_SYMBOL)
            if (symbol.isNotNullOrEmpty()) {
                viewModel.setSymbol(symbol!!)
            }
        }

        val buyPositions = arrayOf(
            binding!!.layoutBuy1,
            binding!!.layoutBuy2,
            binding!!.layoutBuy3,
            binding!!.layoutBuy4,
            binding!!.layoutBuy5
        )
        val sellPositions = arrayOf(
            binding!!.layoutSell1,
            binding!!.layoutSell2,
            binding!!.layoutSell3,
            binding!!.layoutSell4,
            binding!!.layoutSell5
        )
        // Sized by depthSize, but the loops below fill exactly five slots. updateDepth and its
        // range loops force-unwrap every element, so every slot must be filled here.
        sellPosHolder = arrayOfNulls(viewModel.depthSize())
        buyPosHolder = arrayOfNulls(viewModel.depthSize())
        val greenColor = ContextCompat.getColor(requireContext(), R.color.chart_green)
        val redColor = ContextCompat.getColor(requireContext(), R.color.chart_red)
        for (i in 0..4) {
            sellPosHolder[i] = PositionHolder()
            sellPosHolder[i]!!.progressLayout = sellPositions[i].progressLayout
            sellPosHolder[i]!!.priceView = sellPositions[i].tvPrice
            sellPosHolder[i]!!.volumeView = sellPositions[i].tvVolume
            // Sell rows are drawn in red and buy rows in green, through both the depth bar and the
            // price text.
            sellPosHolder[i]!!.progressLayout!!.setPaintColor(redColor, 25)
            sellPosHolder[i]!!.priceView!!.setTextColor(redColor)
            // Tapping a row copies its price into the price field. The "--" placeholder of an
            // empty row fails isNumeric, so empty rows do nothing. postSetSelection moves the
            // cursor to the end.
            sellPositions[i].root.setOnClickListener {
                val txt = sellPosHolder[i]!!.priceView!!.text.toString()
                if (InputValidator.isNumeric(txt)) {
                    binding!!.etPrice.setText(txt)
                    ViewUtils.postSetSelection(binding!!.etPrice, binding!!.etPrice.length())
                }
            }
        }

        for (i in 0..4) {
            buyPosHolder[i] = PositionHolder()
            buyPosHolder[i]!!.progressLayout = buyPositions[i].progressLayout
            buyPosHolder[i]!!.priceView = buyPositions[i].tvPrice
            buyPosHolder[i]!!.volumeView = buyPositions[i].tvVolume
            buyPosHolder[i]!!.progressLayout!!.setPaintColor(greenColor, 25)
            buyPosHolder[i]!!.priceView!!.setTextColor(greenColor)
            buyPositions[i].root.setOnClickListener {
                val txt = buyPosHolder[i]!!.priceView!!.text.toString()
                if (InputValidator.isNumeric(txt)) {
                    binding!!.etPrice.setText(txt)
                    ViewUtils.postSetSelection(binding!!.etPrice, binding!!.etPrice.length())
                }
            }
        }

        // Each field gets a single filter, replacing any filters set in XML.
        binding!!.etPrice.filters = arrayOf<InputFilter>(priceEditFilter)
        binding!!.etQty.filters = arrayOf<InputFilter>(
           qtyEditFilter
        )
        // Created on the main looper before the touch listeners below use it, so every repeated
        // step runs on the UI thread.
        handlerLongPress = HandlerLongPress(this, Looper.getMainLooper())

        // Pressing sends the first step at once, and HandlerLongPress keeps re-posting it.
        // Releasing removes the pending message, which ends the repetition. The same pattern
        // repeats for the other three step buttons.
        binding!!.btnPriceSub.setOnTouchListener(object : LongPressListener() {
            override fun onPressChanged(isPressed: Boolean) {
                if (isPressed) handlerLongPress?.sendEmptyMessage(MSG_PRESS_PRICE_SUB)
                else handlerLongPress?.removeMessages(MSG_PRESS_PRICE_SUB)
            }
        })

        binding!!.btnPricePlush.setOnTouchListener(object : LongPressListener() {
            override fun onPressChanged(isPressed: Boolean) {
                if (isPressed) handlerLongPress?.sendEmptyMessage(MSG_PRESS_PRICE_ADD)
                else handlerLongPress?.removeMessages(MSG_PRESS_PRICE_ADD)
            }
        })

        binding!!.btnQtySub.setOnTouchListener(object : LongPressListener() {
            override fun onPressChanged(isPressed: Boolean) {
                if (isPressed) handlerLongPress?.sendEmptyMessage(MSG_PRESS_QTY_SUB)
                else handlerLongPress?.removeMessages(MSG_PRESS_QTY_SUB)
            }
        })

        binding!!.btnQtyAdd.setOnTouchListener(object : LongPressListener() {
            override fun onPressChanged(isPressed: Boolean) {
                if (isPressed) handlerLongPress?.sendEmptyMessage(MSG_PRESS_QTY_ADD)
                else handlerLongPress?.removeMessages(MSG_PRESS_QTY_ADD)
            }
        })

        // Explains whichever order type is current. The value is force-unwrapped, so an order type
        // must already be set.
        binding!!.ivOrderTypeTip.setOnClickListener {
            OrderTypeExplainDialog.show(childFragmentManager, viewModel.orderTypeData().value!!)
        }
        // Both watchers start here and run for as long as the fragment's lifecycleScope lives.
        afterPriceChanged()
        afterQtyChanged()

        // Reloads the ticker and depth for the current size and precision, and reloads assets only
        // when logged in. finishRefresh is called at once, not when the data arrives. With no
        // symbol, it just stops the spinner.
        binding!!.refreshLayout.setOnRefreshListener { refreshLayout: RefreshLayout ->
            if (viewModel.symbolData().value.isNotNullOrEmpty()) {
                viewModel.refreshTicker(viewModel.symbolData().value!!)
                viewModel.refreshDepth(
                    viewModel.symbolData().value!!,
                    viewModel.depthSize(),
                    viewModel.depthPrecisionData().value!!
                )
                if (UserSession.getInstance().isLoggedIn()) {
                    viewModel.refreshAssets()
                }
                refreshLayout.finishRefresh()
            } else {
                refreshLayout.finishRefresh()
            }
        }

        // Opens the K-line screen for the current symbol and business type.
        binding!!.ivKline.setOnClickListener {
            val intent = KLineActivity.newIntent(requireContext(), symbol, businessType)
            ActivityNavigator.start(requireContext(), intent)
        }

        binding!!.ivWalletOperator.setOnClickListener { onClickWalletOperator() }
        binding!!.tvEntrustHistory.setOnClickListener { onClickEntrustHistory() }
        binding!!.layoutSymbol.setOnClickListener { onClickSymbol() }
        // Both radio buttons share one handler, which ignores the unchecked event.
        binding!!.rbtnBuy.setOnCheckedChangeListener { radioButton, isChecked ->
            this.onTradeTypeCheckedChanged(
                radioButton,
                isChecked
            )
        }
        binding!!.rbtnSell.setOnCheckedChangeListener { radioButton, isChecked ->
            this.onTradeTypeCheckedChanged(
                radioButton,
                isChecked
            )
        }
        binding!!.layoutPriceType.setOnClickListener { onSelectPriceTypeClicked() }
        binding!!.layoutCoupon.setOnClickListener { onSelectCouponClicked() }
        binding!!.btnPriceSub.setOnClickListener { v -> this.onClickPriceChange(v) }
        binding!!.btnPricePlush.setOnClickListener { v -> this.onClickPriceChange(v) }
        binding!!.btnQtySub.setOnClickListener { v -> this.onClickQtyChange(v) }
        binding!!.btnQtyAdd.setOnClickListener { v -> this.onClickQtyChange(v) }

        // The four percent buttons share onPercentChanged. onDialogResult and orderSucceed clear
        // their group so a stale choice does not stay selected.
        binding!!.rbPercent25.setOnCheckedChangeListener { radioButton, isChecked ->
            this.onPercentChanged(
                radioButton,
                isChecked
            )
        }
        binding!!.rbPercent50.setOnCheckedChangeListener { radioButton, isChecked ->
            this.onPercentChanged(
                radioButton,
                isChecked
            )
        }
        binding!!.rbPercent75.setOnCheckedChangeListener { radioButton, isChecked ->
            this.onPercentChanged(
                radioButton,
                isChecked
            )
        }
        binding!!.rbPercent100.setOnCheckedChangeListener { radioButton, isChecked ->
            this.onPercentChanged(
                radioButton,
                isChecked
            )
        }
        binding!!.layoutDepthPrecision.setOnClickListener { onClickSelectDepthPrecision() }

        binding!!.btnTrade.setOnClickListener { onTradeClicked() }
        // setFavorite is launched in lifecycleScope, so it runs as a coroutine tied to the
        // fragment's lifecycle.
        binding!!.btnFavorite.setOnFavoriteChangeListener { isFavorite: Boolean ->
            lifecycleScope.launch {
                favoritesViewModel.setFavorite(symbol, isFavorite)
            }
        }
        // The order tabs are built before subscribeViewModel starts pushing data into the views.
        initExchangeOrderView()
        subscribeViewModel()
    }

    /**
     * Returns false here. Subclasses can override it.
     */
    protected open fun isShowLeverage(): Boolean {
        return false
    }

    /**
     * A 180 ms debounce collapses fast typing into one emission. Typing "1.25" quickly triggers
     * onPriceTextChanged once. catch keeps an exception from reaching lifecycleScope.
     */
    private fun afterPriceChanged() {
        binding?.etPrice?.let { editText ->
            editText.doAfterTextChangeFlow()
                .debounce(180L)
                .onEach { onPriceTextChanged(it) }
                .catch { }
                .launchIn(lifecycleScope)
        }
    }

    /**
     * Same debounce as the price field, but quantity edits only recompute the deal amount.
     */
    private fun afterQtyChanged() {
        binding?.etQty?.let { editText ->
            editText.doAfterTextChangeFlow()
                .debounce(180L)
                .onEach { updateDealAmount() }
                .catch { }
                .launchIn(lifecycleScope)
        }
    }

    /**
     * Compares what the order needs with availableCurrency. A limit buy needs price × qty: 2.5 × 4
     * = 10, which passes against a balance of 10 because equality is allowed. A market buy needs
     * the amount, and any sell needs the quantity. onTradeClicked has already checked that the
     * strings used are positive numbers.
     */
    private fun checkBalance(
        entrustPriceStr: String?,
        entrustQtyStr: String?,
        entrustAmountStr: String?
    ): Boolean {
        val isLimit = "LIMIT" == viewModel.orderTypeData().value
        if (isLimit) {
            if (viewModel.isBuy()) {
                val entrustPrice = BigDecimal(entrustPriceStr!!)
                val entrustQty = BigDecimal(entrustQtyStr!!)
                val dealCurrency = entrustPrice.multiply(entrustQty)
                if (dealCurrency.compareTo(availableCurrency) <= 0) return true
            } else {
                val entrustQty = BigDecimal(entrustQtyStr!!)
                val dealCurrency = entrustQty
                if (dealCurrency.compareTo(availableCurrency) <= 0) return true
            }
        } else {
            if (viewModel.isBuy()) {
                val dealCurrency = BigDecimal(entrustAmountStr!!)
                if (dealCurrency.compareTo(availableCurrency) <= 0) return true
            } else {
                val entrustQty = BigDecimal(entrustQtyStr!!)
                val dealCoin = entrustQty
                if (dealCoin.compareTo(availableCurrency) <= 0) return true
            }
        }
        return false
    }

    /**
     * Removes the old tabs and detaches the previous mediator so that calling this again does not
     * duplicate tabs. The two pages and the adapter are created once and reused. Swiping is turned
     * off, and on each page change the pager re-measures the selected child.
     */
    private fun initExchangeOrderView() {
        binding?.tabLayout?.removeAllTabs()
        tabLayoutMediator?.detach()
        if (fragments == null) {
            fragments = listOf<Fragment>(currentEntrustFragment, ExchangeFundsFragment())
        }
        val tabNames = listOf(
            getString(R.string.exchange_current_entrust),
            getString(R.string.exchange_funds)
        )
        for (name in tabNames) {
            binding?.tabLayout?.addTab(binding!!.tabLayout.newTab().setText(name))
        }
        if (entrustAdapter == null) {
            entrustAdapter = CategoryPagerAdapter(this)
        }

        entrustAdapter!!.setFragments(fragments!!)
        binding?.vpEntrust?.setAdapter(entrustAdapter!!)
        if (binding != null) {
            tabLayoutMediator = TabLayoutMediator(
                binding!!.tabLayout,
                binding!!.vpEntrust.getViewPager2()
            ) { tab, position -> tab.setText(tabNames[position]) }
        }
        tabLayoutMediator?.attach()
        binding?.vpEntrust?.getViewPager2()?.isUserInputEnabled = false
        binding?.vpEntrust?.addOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding?.vpEntrust?.measureChildAtPosition(position)
            }
        })
    }

    /**
     * Opens the symbol selector on the current symbol's quote currency, the part after the last
     * underscore.
     */
    protected open fun onClickSymbol() {
        val quoteCurrency = symbol.split("_").last()
        selectSymbolDialog = SelectSymbolDialog.show(
            this.childFragmentManager,
            initQuote = quoteCurrency
        )
    }

    /**
     * setSymbol makes the symbol observer run updateSymbol. The choice is also saved per
     * businessType, so onVisibleChanged can fall back to it.
     */
    override fun onSymbolSelected(symbol: String) {
        selectSymbolDialog?.dismiss()
        viewModel.setSymbol(symbol)
        KLineIntervalStore.saveSymbol(businessType, symbol)
    }

    /**
     * Warns when a limit price leaves a band around currencyPrice. With a reference of 100, a buy
     * at 111 exceeds 110 and a sell at 89 falls below 90, and each shows its tip and returns true.
     * A null or non-positive reference, or empty or non-numeric input, returns false without a
     * message.
     */
    private fun isBeyondLimit(nowPrice: BigDecimal?, price: String?): Boolean {
        if (nowPrice == null || nowPrice.toFloat() <= 0) return false
        if (TextUtils.isEmpty(price)) return false
        val entrustPrice = price?.toBigDecimalOrNull() ?: return false
        if (viewModel.isBuy()) {
            if (entrustPrice.compareTo(nowPrice.multiply(BigDecimal("1.1"))) > 0) {
                show(getString(R.string.buy_limit_tip_string))
                return true
            }
        } else {
            if (entrustPrice.compareTo(nowPrice.multiply(BigDecimal("0.9"))) < 0) {
                show(getString(R.string.sell_limit_tip_string))
                return true
            }
        }
        return false
    }

    /**
     * Runs whenever the page is shown or hidden. Showing applies any pending side and symbol,
     * selects the matching radio button and subscribes. Hiding unsubscribes with the current depth
     * size and precision.
     */
    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        if (isVisible) {
            val intent = activity?.intent
            // 设置买卖方向
            if (intent != null) {
                // The side extra is removed after use, so later visibility changes do not override
                // what the user picked.
                val side = intent.getStringExtra("side")
                if (side != null) {
                    viewModel.setSide(side)
                    intent.removeExtra("side")
                }
            }
            // Read after setSide so the radio button below matches a side that came from the
            // intent.
            val isBuy = viewModel.isBuy()

            // 未主动选中交易对，取上一次的交易对
            var defaultSymbol: String? = symbolParam
            // Falls back to the last symbol saved for this businessType. If neither value exists,
            // the current symbol stays.
            if (TextUtils.isEmpty(defaultSymbol)) {
                defaultSymbol = KLineIntervalStore.getSavedSymbol(businessType)
            }
            if (defaultSymbol != null) {
                viewModel.setSymbol(defaultSymbol)
            }
            if (UserSession.getInstance().isLoggedIn()) {
                requestInitCouponData()
            }

            // check triggers onTradeTypeCheckedChanged only when the selection actually changes.
            binding?.rgTradeType?.check(if (isBuy) R.id.rbtn_buy else R.id.rbtn_sell)

            val symbol = viewModel.symbolData().value
            if (symbol != null) {
                viewModel.subscribeTicker(symbol)
                viewModel.subscribeDepth(symbol, viewModel.depthSize(), viewModel.depthPrecisionData().value!!)
                viewModel.subscribeUserData(symbol)
            }
            binding?.refreshLayout?.finishRefresh()
        } else {
            val symbol = viewModel.symbolData().value
            if (symbol != null) {
                viewModel.unsubscribeTicker(symbol)
                viewModel.unsubscribeDepth(symbol, viewModel.depthSize(), viewModel.depthPrecisionData().value!!)
                viewModel.unsubscribeUserData(symbol)
            }
        }
    }

    /**
     * Saves the symbol for initView to restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SYMBOL, this.symbol)
    }

    /**
     * Steps the quantity field by one unit of its last decimal place. Empty text counts as 0, and
     * non-numeric text makes it return without change.
     */
    private fun onClickQtyChange(view: View) {
        val oldQtyStr = binding!!.etQty.text.toString()
        var oldQty: BigDecimal
        if (oldQtyStr.length == 0) {
            oldQty = BigDecimal(0)
        } else {
            oldQty = oldQtyStr.toBigDecimalOrNull() ?: return
        }

        // In market-buy mode the field holds a quote amount, so the amount scale applies.
        // Otherwise it is a base quantity and uses the quantity scale.
        val decimal: Int
        if (viewModel.isBuy() && TextUtils.equals(
                "MARKET",
                viewModel.orderTypeData().value
            )
        ) {
            decimal = remoteConfig.getAmountScale(viewModel.symbolData().value!!, viewModel.orderTypeData().value)
        } else {
            decimal =
                remoteConfig.getQtyScale(viewModel.symbolData().value!!, viewModel.orderTypeData().value)
        }

        // One step of the last decimal place
        val unit = BigDecimal.valueOf(Math.pow(0.1, decimal.toDouble()))
        // With a scale of 2, adding to "1.2" gives 1.21. setScale then rounds the result back to
        // exactly scale places.
        if (view.id == R.id.btn_qty_sub) {
            oldQty = oldQty.subtract(unit)
        } else if (view.id == R.id.btn_qty_add) {
            oldQty = oldQty.add(unit)
        }

        // A result of zero or less is dropped, so stepping down from one unit leaves the field
        // unchanged.
        if (oldQty.toFloat() <= 0) return
        binding!!.etQty.setText(oldQty.setScale(decimal, RoundingMode.HALF_EVEN).toPlainString())
        ViewUtils.postSetSelection(binding!!.etQty, binding!!.etQty.length())
        updateDealAmount()
    }

    /**
     * Steps the price by the symbol's configured price step, then shows the result at the price
     * scale. From 100.5 with a step of 0.1 and a scale of 2, adding gives "100.60". Empty text
     * counts as 0, non-numeric text is ignored, and non-positive results are dropped.
     */
    private fun onClickPriceChange(view: View) {
        var oldPrice: BigDecimal
        if (binding!!.etPrice.length() == 0) {
            oldPrice = BigDecimal(0)
        } else {
            oldPrice = binding!!.etPrice.text.toString().toBigDecimalOrNull() ?: return
        }
        val unit = BigDecimal.valueOf(remoteConfig.getPriceStep(viewModel.symbolData().value!!))

        if (view.id == R.id.btn_price_sub) {
            oldPrice = oldPrice.subtract(unit)
        } else if (view.id == R.id.btn_price_plush) {
            oldPrice = oldPrice.add(unit)
        }
        if (oldPrice.toFloat() <= 0) return
        binding!!.etPrice.setText(
            oldPrice.setScale(
                remoteConfig.getPriceScale(viewModel.symbolData().value!!),
                RoundingMode.HALF_EVEN
            ).toPlainString()
        )
        ViewUtils.postSetSelection(binding!!.etPrice, binding!!.etPrice.length())
        updateDealAmount()
    }

    /**
     * Only limit orders get a deal amount. For market orders the text is left as it is and no band
     * check runs.
     */
    private fun updateDealAmount() {
        if (TextUtils.isEmpty(viewModel.symbolData().value)) {
            return
        }
        if (binding?.etQty == null) {
            return
        }
        var qty: BigDecimal? = null
        if (binding!!.etQty.text.length != 0) {
            qty = binding!!.etQty.text.toString().toBigDecimalOrNull()
        }
        var price: BigDecimal? = null
        if ("LIMIT" == viewModel.orderTypeData().value) {
            if (binding!!.etPrice.text.length != 0) {
                price = binding!!.etPrice.text.toString().toBigDecimalOrNull()
            }
            if (qty != null && price != null) {
                // Example: qty 0.5 × price 20001 = 10000.5, floored at an amount scale of 2, shows
                // as "10000.50 USDT" for BTC_USDT. A missing or unparsable quantity or price shows
                // "--".
                val dealCurrency = qty.multiply(price)
                binding!!.tvDealAmount.text = String.format(
                    "%s %s", dealCurrency.setScale(
                        remoteConfig.getAmountScale(
                            viewModel.symbolData().value!!,
                            viewModel.orderTypeData().value
                        ), RoundingMode.FLOOR
                    ).toPlainString(), viewModel.symbolData().value!!.split("_".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()[1]
                )
            } else {
                binding!!.tvDealAmount.text = "--"
            }


            // Runs on every recalculation, so the band tip can appear again after each edit. Its
            // return value is not used here.
            isBeyondLimit(currencyPrice, binding!!.etPrice.text.toString())
        }
    }

    /**
     * Lists the configured depth precisions as integer items. The choice comes back through
     * onDialogResult with the depth tag. The arrow turns on open and turns back on dismiss.
     */
    private fun onClickSelectDepthPrecision() {
        ViewAnimUtils.rotate(binding!!.ivDepthArrow, 0f, 180F)
        val precisionList =
            remoteConfig.getDepthPrecisions(
                viewModel.symbolData().value!!
            )
        val dataList = precisionList.map { p ->
            val text = getString(R.string.depth_precision, p)
            ActionData(text, ParcelableValue.IntValue(p))
        }
        ActionListSheetDialog.showDialog(childFragmentManager, ArrayList(dataList), DEPTH_SWITCH_DIALOG_TAG)
            .setOnDismissListener { ViewAnimUtils.rotate(binding!!.ivDepthArrow, 180f, 0F) }
    }

    /**
     * Which inputs are read depends on the order type, as in onTradeClicked: a limit order uses
     * price and quantity, a market buy treats the quantity field as an amount, and a market sell
     * uses the quantity.
     */
    private fun onSelectCouponClicked() {
        val priceType = viewModel.sideData().value
        val isLimit = TextUtils.equals(viewModel.orderTypeData().value, "LIMIT")
        var price: String? = null
        var qty: String? = null
        var amount: String? = null
        if (isLimit) {
            qty = binding!!.etQty.text.toString()
            price = binding!!.etPrice.text.toString()
        } else if (viewModel.isBuy()) {
            amount = binding!!.etQty.text.toString()
        } else {
            qty = binding!!.etQty.text.toString()
        }
        // The hash covers symbol, side, order type and the three inputs joined as strings, with
        // absent values appearing as "null". It is stored before the request so the result
        // observer can match it.
        parametersHash =
            (viewModel.symbolData().value + priceType + viewModel.orderTypeData().value + amount + qty + price).hashCode()
        // A cached list opens at once. Otherwise a loading dialog stays up until the
        // sceneCouponResult observer dismisses it. The last argument is false here and true in
        // requestInitCouponData.
        val coupons = couponsMap.get(parametersHash)
        if (coupons != null) {
            showSelectCouponDialog(coupons)
        } else {
            showLoadingDialog()
            couponOperationViewModel.requestSceneCoupons(
                viewModel.symbolData().value!!,
                priceType,
                viewModel.orderTypeData().value,
                amount,
                qty,
                price, parametersHash,
                false
            )
        }
    }

    /**
     * Builds the order-type sheet from the types configured for the symbol. Only MARKET and LIMIT
     * get an entry, and any other type is skipped.
     */
    private fun onSelectPriceTypeClicked() {
        ViewAnimUtils.rotate(binding!!.ivPriceTypeArrow, 0f, 180F)
        val dataList: MutableList<ActionData<*>> = ArrayList()
        for (type in remoteConfig.getOrderTypes(symbol)) {
            var actionData: ActionData<*>? = null
            if (type == "MARKET") {
                val text = getString(R.string.exchange_price_select_market)
                actionData = ActionData(text, ParcelableValue.StringValue("MARKET"))
            } else if (type == "LIMIT") {
                val text = getString(R.string.exchange_price_select_limit)
                actionData = ActionData(text, ParcelableValue.StringValue("LIMIT"))
            }
            if (actionData != null) {
                dataList.add(actionData)
            }
        }
        ActionListSheetDialog.showDialog(childFragmentManager, ArrayList(dataList), ORDER_TYPE_DIALOG_TAG)
            .setOnDismissListener { ViewAnimUtils.rotate(binding!!.ivPriceTypeArrow, 180f, 0F) }
    }

    /**
     * Restores the trade button label and asks for coupon data for the current inputs.
     */
    protected open fun onLogin() {
        updateTradeButton(true)
        requestInitCouponData()
    }

    /**
     * Clears the user's inputs and coupon state, hides the coupon row, and turns the trade button
     * into a login button.
     */
    protected open fun onSignOut() {
        binding?.etQty?.setText("")
        binding?.tvAvailable?.setText("")
        couponsMap.clear()
        selectedCoupon = null
        binding?.layoutCoupon?.visibility = View.GONE
        binding?.btnTrade?.setText(R.string.login)
    }

    /**
     * When logged out, it only opens login with a route back to the exchange path.
     */
    private fun onTradeClicked() {
        if (!UserSession.getInstance().isLoggedIn()) {
            val intent =
                LoginRegisterContainer.createIntent(
                    requireContext(),
                    "LOGIN",
                    UrlRouter.Builder().path("/exchange").build().toString(),
                    null
                )
            ActivityNavigator.start(requireContext(), intent)
            return
        }
        // Each order type requires its own fields: a limit order needs a price and a quantity, a
        // market buy needs an amount taken from the quantity field, and a market sell needs a
        // quantity. Any empty, unparsable or non-positive field makes it return silently.
        var entrustPriceStr: String? = null
        var entrustQtyStr: String? = null
        var entrustAmountStr: String?
        if ("LIMIT" == viewModel.orderTypeData().value) {
            entrustPriceStr = binding?.etPrice?.text?.toString()
            if (TextUtils.isEmpty(entrustPriceStr)) return
            if (isNumberInvalid(entrustPriceStr)) return
            entrustQtyStr = binding?.etQty?.text?.toString()
            if (TextUtils.isEmpty(entrustQtyStr)) return
            if (isNumberInvalid(entrustQtyStr)) return
            entrustAmountStr = null
        } else if (viewModel.isBuy()) {
            entrustAmountStr = binding?.etQty?.text?.toString()
            if (TextUtils.isEmpty(entrustAmountStr)) return
            if (isNumberInvalid(entrustAmountStr)) return
        } else {
            entrustQtyStr = binding?.etQty?.text?.toString()
            if (TextUtils.isEmpty(entrustQtyStr)) return
            if (isNumberInvalid(entrustQtyStr)) return
            entrustAmountStr = null
        }

        if (!checkBalance(entrustPriceStr, entrustQtyStr, entrustAmountStr)) {
            showIncreaseBalanceDialog()
            return
        }
        // Sends the chosen coupon's id, or null when none is selected.
        val couponId = if (selectedCoupon == null) null else selectedCoupon!!.id

        // The first flowOn moves the order request upstream onto IO. The onEach below runs on
        // Main, where lifecycleScope also collects.
        viewModel.createOrder(
            viewModel.symbolData().value!!,
            viewModel.sideData().value,
            viewModel.orderTypeData().value,
            entrustAmountStr,
            entrustQtyStr,
            entrustPriceStr,
            couponId
        ).flowOn(Dispatchers.IO)
            .onEach {
                if (it is Resource.Loading) {
                    showLoadingDialog()
                } else {
                    dismissLoadingDialog()
                    if (it is Resource.Error) {
                        val e = it.error
                        // Response code 20001 opens the same balance dialog as a failed
                        // checkBalance. Any other error shows its message.
                        if (e is ApiResponseException &&
                            e.getResponseCode() == 20001
                        ) {
                            showIncreaseBalanceDialog()
                        } else {
                            show(e.message)
                        }
                    } else if (it is Resource.Success) {
                        // On success, the order goes to the entrust page, inputs and coupons
                        // reset, and UserDataStore is marked.
                        orderSucceed(it.data)
                        UserDataStore.markOrderPlaced()
                    }
                }
            }
            .flowOn(Dispatchers.Main)
            .launchIn(lifecycleScope)
    }

    /**
     * Returns true for null or unparsable text and for values of zero or less. "0" and "-1" are
     * invalid, while "1e3" parses as 1000 and is valid.
     */
    private fun isNumberInvalid(origin: String?): Boolean {
        try {
            val entrustPrice = BigDecimal(origin)
            return entrustPrice.compareTo(BigDecimal.ZERO) <= 0
        } catch (e: Exception) {
            return true
        }
    }

    /**
     * Reacts only to the button that became checked, and only once both currencyPrice and
     * availableCurrency are known, even where only the balance is used.
     */
    private fun onPercentChanged(radioButton: CompoundButton, isChecked: Boolean) {
        if (!isChecked) return
        if (currencyPrice == null || availableCurrency == null) return
        var percent = 0f
        if (radioButton.id == R.id.rb_percent_100) {
            percent = 1f
        } else if (radioButton.id == R.id.rb_percent_25) {
            percent = 0.25f
        } else if (radioButton.id == R.id.rb_percent_50) {
            percent = 0.50f
        } else if (radioButton.id == R.id.rb_percent_75) {
            percent = 0.75f
        }
        if (percent > 0) {
            var amount: BigDecimal
            // For a limit buy, the balance is first turned into a quantity. Balance 1000 / price
            // 300 floors to 3.3333 at quantity scale 4. At 50% that gives 1.66665, which the final
            // floor makes 1.6666. A zero or unparsable price aborts.
            if (viewModel.isBuy() && "LIMIT" == viewModel.orderTypeData().value) {
                if (binding!!.etPrice.length() == 0) return
                val entrustPriceStr = binding!!.etPrice.text.toString()
                val entrustPrice = entrustPriceStr.toBigDecimalOrNull() ?: return
                if (entrustPrice.toFloat() == 0f) return
                amount = availableCurrency!!.divide(
                    entrustPrice,
                    remoteConfig.getQtyScale(
                        viewModel.symbolData().value!!,
                        viewModel.orderTypeData().value
                    ), RoundingMode.FLOOR
                )
                    .multiply(BigDecimal(percent.toDouble()))
            } else {
                // For a market buy this is a share of the quote balance, and for a sell a share of
                // the base balance. The percentages are exact as doubles, so BigDecimal(percent)
                // adds no error.
                amount = availableCurrency!!.multiply(BigDecimal(percent.toDouble()))
            }

            // 标记数量由百分比按钮填入
            binding!!.etQty.setTag(Any())
            // Floors at the amount scale in market-buy mode and at the quantity scale otherwise,
            // matching the filter set by the price-view methods.
            if (viewModel.isBuy() && "MARKET" == viewModel.orderTypeData().value) {
                binding!!.etQty.setText(
                    amount.setScale(
                        remoteConfig.getAmountScale(
                            viewModel.symbolData().value!!,
                            viewModel.orderTypeData().value
                        ), RoundingMode.FLOOR
                    ).toPlainString()
                )
            } else {
                binding!!.etQty.setText(
                    amount.setScale(
                        remoteConfig.getQtyScale(
                            viewModel.symbolData().value!!,
                            viewModel.orderTypeData().value
                        ), RoundingMode.FLOOR
                    ).toPlainString()
                )
            }
            ViewUtils.postSetSelection(binding!!.etQty, binding!!.etQty.length())
            updateDealAmount()
        }
    }

    /**
     * Switches side. Buying prefills the price from the first ask row and selling from the first
     * bid row. When that row is empty, the latest price text is used.
     */
    private fun onTradeTypeCheckedChanged(radioButton: CompoundButton, isChecked: Boolean) {
        if (!isChecked) return

        var priceText: CharSequence? = null
        if (radioButton.id == R.id.rbtn_buy) {
            viewModel.setSide("BUY")
            val holder = sellPosHolder[0]
            priceText = holder!!.priceView!!.text

        } else if (radioButton.id == R.id.rbtn_sell) {
            viewModel.setSide("SELL")
            val holder = buyPosHolder[0]
            priceText = holder!!.priceView!!.text
        }
        if (TextUtils.isEmpty(priceText)) {
            priceText = binding!!.tvLatestPrice.text
        }
        binding!!.etPrice.setText(priceText)
        ViewUtils.postSetSelection(binding!!.etPrice, binding!!.etPrice.length())
        // Quantity and available text are cleared because they belong to the other side. The
        // order-type view, trade button and asset display are then rebuilt for the new side.
        binding!!.etQty.setText("")
        binding!!.tvAvailable.setText("")

        if (TextUtils.equals(
                viewModel.orderTypeData().value,
                "LIMIT"
            )
        ) updateLimitPriceView()
        else updateMarketPriceView()
        updateTradeButton(UserSession.getInstance().isLoggedIn())
        updateAsset(viewModel.assetsData().value!!)
    }

    /**
     * Drops tickers for any symbol other than the current one, so a late update from a previous
     * subscription is ignored.
     */
    private fun updateTicker(ticker: TickerBean) {
        val symbol = viewModel.symbolData().value
        if (!TextUtils.equals(
                symbol,
                ticker.symbol
            )
        ) return
        val fiatPriceStr: String
        // Price × fiat rate, floored to 2 decimals: 2.5 × 7.1 gives "≈17.75" followed by the
        // currency code. Without a rate it shows "--".
        if (ticker.currencyPrice != null && (ticker.currencyPrice!!.price != null)) {
            val cryptoPrice = BigDecimal(ticker.price)
            val fiatPrice = cryptoPrice.multiply(
                BigDecimal(
                    ticker.currencyPrice!!.price
                )
            )
            val toPlainString =
                fiatPrice.setScale(2, RoundingMode.FLOOR).toPlainString()
            fiatPriceStr = "≈" + toPlainString + ticker.currencyPrice!!.currency
        } else {
            fiatPriceStr = "--"
        }
        binding?.tvLatestFiatPrice?.text = fiatPriceStr

        // currencyPrice is null right after a symbol change (see updateSymbol), so the first ticker
        // for a new symbol seeds currencyPrice and the price field. Later tickers reseed them only
        // if the fiat currency changes.
        if (this.currencyPrice == null ||
            this.fiatPrice?.currency != ticker.currencyPrice?.currency
        ) {
            this.currencyPrice = BigDecimal(ticker.price)
            binding?.etPrice?.setText(ticker.price)
            binding?.etPrice?.let { ViewUtils.postSetSelection(it, it.length()) }
            binding?.tvPriceFiat?.text = fiatPriceStr
        }
        this.fiatPrice = ticker.currencyPrice
        val percentColorId: Int
        // The sign of the change picks green, red or neutral for both the latest price and the
        // percentage.
        if (ticker.priceChangePercent > 0) {
            percentColorId = R.color.exchange_green_primary
        } else if (ticker.priceChangePercent < 0) {
            percentColorId = R.color.exchange_red_primary
        } else {
            percentColorId = R.color.dark_primary
        }

        binding?.tvLatestPrice?.setTextColor(
            ContextCompat.getColor(requireContext(), percentColorId)
        )
        binding?.tvPriceChangePercent?.setTextColor(
            ContextCompat.getColor(requireContext(), percentColorId)
        )
        binding?.tvLatestPrice?.text = ticker.price
        // priceChangePercent is a fraction: 0.0123 shows as "+1.23%" and -0.05 as "-5.00%".
        // Locale.US keeps a dot as the decimal separator.
        var percent = String.format(
            Locale.US,
            "%.2f",
            ticker.priceChangePercent * 100
        ) + "%"
        if (ticker.priceChangePercent > 0) {
            percent = "+$percent"
        }
        binding?.tvPriceChangePercent?.text = percent
    }

    /**
     * Observers and collectors are bound to viewLifecycleOwner. With state CREATED,
     * repeatOnLifecycle collects from view creation until the view is destroyed.
     */
    protected open fun subscribeViewModel() {
        viewModel.symbolData().observe(
            viewLifecycleOwner
        ) { symbol: String? -> this.updateSymbol(symbol) }

        favoritesViewModel.favoriteTickers.observe(
            viewLifecycleOwner
        ) { favorites: List<SimpleTicker> ->
            val isFavorite = favorites.indexOfFirst { f -> f.symbol == symbol } >= 0
            binding?.btnFavorite?.setFavorite(isFavorite)
        }

        val state = Lifecycle.State.CREATED
        viewLifecycleOwner.lifecycleScope.launch { collectFirst(this@ExchangeTradeFragment, state) }
        viewLifecycleOwner.lifecycleScope.launch { collectSecond(this@ExchangeTradeFragment, state) }
        viewLifecycleOwner.lifecycleScope.launch { collectThird(this@ExchangeTradeFragment, state) }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(state) {
                viewModel.assetsFlow.collect { updateAsset(it) }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(state) {
                // Any side change only rebuilds the trade button's label and color.
                viewModel.sideFlow.collect { updateTradeButton(UserSession.getInstance().isLoggedIn()) }
            }
        }

        // Requests coupon data once the view model reports a login.
        viewModel.loginStateData().observe(viewLifecycleOwner) { isLogin ->
            if (isLogin) requestInitCouponData()
        }
        // Paired with the unregister in onDestroyView.
        BroadcastUtils.register(
            requireContext(),
            signOutReceiver,
            "broadcast_sign_out",
            "broadcast_login"
        )

        // Result of requestSceneCoupons. The loading dialog is always dismissed. A non-empty list
        // is cached under the hash that came back with it, and the dialog opens only if that hash
        // still equals the latest parametersHash. An empty list shows nothing, and an error shows
        // its message.
        couponOperationViewModel.sceneCouponResult()
            .observe(viewLifecycleOwner) { couponResponse ->
                dismissLoadingDialog()
                if (couponResponse is Resource.Success) {
                    val responseData = couponResponse.data
                    if (!responseData.coupons.isNullOrEmpty()
                    ) {
                        couponsMap.put(responseData.parametersHash, responseData.coupons)
                        if (responseData.parametersHash == parametersHash) {
                            showSelectCouponDialog(responseData.coupons)
                        }
                    }
                } else if (couponResponse is Resource.Error) {
                    show(couponResponse.error.message)
                }
            }
        // A non-empty result shows the coupon row and keeps the selected coupon only if the new
        // list still contains it by id. Otherwise the selection is cleared. An empty result hides
        // the row and drops the selection.
        couponOperationViewModel.couponCheckResult()
            .observe(viewLifecycleOwner) { couponResponse ->
                if (couponResponse is Resource.Success) {
                    val responseData = couponResponse.data
                    if (!responseData.coupons.isNullOrEmpty()
                    ) {
                        couponsMap.put(responseData.parametersHash, responseData.coupons)

                        binding?.layoutCoupon?.visibility = View.VISIBLE
                        if (selectedCoupon != null) {
                            if (CouponDialogHelper.containsCoupon(
                                    responseData.coupons,
                                    selectedCoupon!!.id
                                )
                            ) {
                                if (binding?.tvCoupon != null) {
                                    CouponDialogHelper.bindCoupon(
                                        binding!!.tvCoupon,
                                        selectedCoupon
                                    )
                                }
                            } else {
                                selectedCoupon = null
                                if (binding?.tvCoupon != null) {
                                    CouponDialogHelper.bindCoupon(binding!!.tvCoupon, null)
                                }
                            }
                        } else {
                            if (binding?.tvCoupon != null) {
                                CouponDialogHelper.bindCoupon(binding!!.tvCoupon, null)
                            }
                        }
                    } else {
                        selectedCoupon = null
                        binding?.layoutCoupon?.visibility = View.GONE
                    }
                }
            }
    }

    /**
     * Builds the same parameters and hash as onSelectCouponClicked, but skips the cache and the
     * loading dialog. It passes true as the last argument.
     */
    private fun requestInitCouponData() {
        val priceType = viewModel.sideData().value
        var amount: String? = null
        var qty: String? = null
        var price: String? = null
        if (TextUtils.equals(
                viewModel.orderTypeData().value,
                "LIMIT"
            )
        ) {
            qty = binding?.etQty?.text?.toString()
            price = binding?.etPrice?.text?.toString()
        } else if (viewModel.isBuy()) {
            amount = binding?.etQty?.text?.toString()
        } else {
            qty = binding?.etQty?.text?.toString()
        }
        parametersHash = (viewModel.symbolData().value + priceType + viewModel.orderTypeData()
            .getValue() + amount + qty + price).hashCode()

        couponOperationViewModel.requestSceneCoupons(
            viewModel.symbolData().value!!,
            priceType,
            viewModel.orderTypeData().value,
            amount,
            qty,
            price,
            parametersHash,
            true
        )
    }

    /**
     * Limit mode shows the price input and its fiat line, limits quantity to the quantity scale,
     * hints the base currency (the part before the underscore), and clears the quantity.
     */
    private fun updateLimitPriceView() {
        binding?.layoutPrice?.visibility = View.VISIBLE
        binding?.tvMarketPrice?.visibility = View.INVISIBLE

        binding?.tvPriceFiat?.visibility = View.VISIBLE
        binding?.limitPriceGroup?.visibility = View.VISIBLE

        qtyEditFilter.setScale(
            remoteConfig.getQtyScale(viewModel.symbolData().value!!, viewModel.orderTypeData().value)
        )
        binding?.tvPriceType?.setText(R.string.exchange_price_select_limit)

        val symbol = viewModel.symbolData().value
        val split = symbol!!.split("_".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        binding?.etQty?.setHint(getString(R.string.hint_qty_currency, split[0]))
        binding?.etQty?.setText("")
    }

    /**
     * Market mode hides the price input. For a buy, the quantity field takes the amount scale and
     * a hint in the quote currency. For a sell, it takes the quantity scale and the base currency.
     * The field is then cleared.
     */
    private fun updateMarketPriceView() {
        binding?.layoutPrice?.visibility = View.INVISIBLE
        binding?.tvMarketPrice?.visibility = View.VISIBLE

        binding?.tvPriceFiat?.visibility = View.INVISIBLE
        binding?.limitPriceGroup?.visibility = View.INVISIBLE

        binding?.tvPriceType?.setText(R.string.exchange_price_select_market)

        val symbol = viewModel.symbolData().value
        val split = symbol!!.split("_".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        if (viewModel.isBuy()) {
            qtyEditFilter.setScale(
                remoteConfig.getAmountScale(viewModel.symbolData().value!!, viewModel.orderTypeData().value)
            )
            binding?.etQty?.setHint(getString(R.string.hint_amount_currency, split[1]))
        } else {
            qtyEditFilter.setScale(
                remoteConfig.getQtyScale(viewModel.symbolData().value!!, viewModel.orderTypeData().value)
            )
            binding?.etQty?.setHint(getString(R.string.hint_qty_currency, split[0]))
        }
        binding?.etQty?.setText("")
    }

    /**
     * A buy tops up the quote currency (the last part of the symbol) and a sell tops up the base
     * currency (the first part). The margin flag comes from businessType.
     */
    private fun showIncreaseBalanceDialog() {
        val sym: String
        if ("BUY" == viewModel.sideData().value) {
            sym = viewModel.symbolData().value!!.split("_").last()
        } else {
            sym = viewModel.symbolData().value!!.split("_").first()
        }
        IncreaseBalanceDialog.show(
            childFragmentManager,
            sym,
            businessType == "MARGIN",
            viewModel.symbolData().value
        )
    }

    /**
     * A non-null symbol resets the cached prices so the next ticker seeds them again. It also
     * updates the filter scales and resets the header to "--". While logged in, it drops cached
     * coupons and requests new ones. The remaining steps also run for null.
     */
    protected open fun updateSymbol(paramSymbol: String?) {
        val isLogin = UserSession.getInstance().isLoggedIn()

        if (paramSymbol != null) {
            currencyPrice = null
            fiatPrice = null
            updateAsset(viewModel.assetsData().value!!)
            priceEditFilter.setScale(remoteConfig.getPriceScale(paramSymbol))
            qtyEditFilter.setScale(
                remoteConfig.getQtyScale(
                    paramSymbol,
                    viewModel.orderTypeData().value
                )
            )
            binding?.tvSymbol?.setText(paramSymbol.replace("_", "/"))
            binding?.tvPriceChangePercent?.text = "--"
            binding?.tvDealAmount?.text = "--"
            binding?.tvLatestPrice?.text = "--"
            binding?.tvLatestFiatPrice?.text = "--"

            if (isLogin) {
                couponsMap.clear()
                selectedCoupon = null
                requestInitCouponData()
                binding?.layoutCoupon?.visibility = View.GONE
            }

            KLineIntervalStore.saveSymbol(businessType, paramSymbol)
        }
        // Rebuilds the price views for the current order type before the button, since both read
        // the symbol.
        if ("LIMIT" == viewModel.orderTypeData().value) {
            updateLimitPriceView()
        } else {
            updateMarketPriceView()
        }
        updateTradeButton(isLogin)

        // Logged in, it reloads assets and orders for the new symbol. Logged out, it clears the
        // user-specific fields.
        if (isLogin) {
            viewModel.refreshAssets()
            viewModel.refreshOrders()
        } else {
            binding?.etQty?.setText("")
            binding?.tvAvailable?.setText("")
        }
        binding?.btnFavorite?.setFavorite(
            favoritesViewModel.isFavorite(viewModel.symbolData().value!!)
        )
    }

    /**
     * The label shows the base currency, for example "Buy BTC" for BTC_USDT, with green for buy
     * and red for sell. When logged out the text becomes the login label but the side color stays.
     */
    @SuppressLint("SetTextI18n")
    protected open fun updateTradeButton(isLogin: Boolean) {
        val split = symbol.split("_".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val displaySymbol = split[0]
        val isBuy = viewModel.isBuy()
        if (isBuy) {
            binding?.btnTrade?.text =
                getString(R.string.buy) + " " + displaySymbol
            binding?.btnTrade?.setBackgroundResource(
                R.drawable.selector_btn_round_solid_exchange_green
            )
        } else {
            binding?.btnTrade?.text =
                getString(R.string.sell) + " " + displaySymbol
            binding?.btnTrade?.setBackgroundResource(
                R.drawable.selector_btn_round_solid_exchange_red
            )
        }
        if (!isLogin) {
            binding?.btnTrade?.setText(R.string.login)
        }
    }

    /**
     * Supplied by the subclass. businessType keys the saved symbol and the K-line screen, and
     * symbolParam is the symbol onVisibleChanged tries first.
     */
    protected abstract val businessType: String
    protected abstract val symbolParam: String?

    private fun showSelectCouponDialog(list: List<SceneCouponBean>) {
        // Does nothing while a coupon dialog is already showing, so repeated results cannot stack
        // dialogs.
        if (selectCouponDialog != null && selectCouponDialog!!.isShowing) return
        selectCouponDialog = CouponDialogHelper.showDialog(
            requireContext(),
            list.toMutableList(),
            selectedCoupon
        ) { sceneCouponBean: SceneCouponBean? ->
            selectedCoupon = sceneCouponBean
            if (binding?.tvCoupon != null) {
                CouponDialogHelper.bindCoupon(binding!!.tvCoupon, sceneCouponBean)
            }
        }
    }

    /**
     * The value is cast by tag: order type items carry strings and precision items carry integers.
     */
    override fun onDialogResult(result: ActionData<*>, tag: String) {
        if (tag == ORDER_TYPE_DIALOG_TAG) {
            // Percent choices depend on the order type, so they are cleared first. setOrderType
            // then reaches collectThird, which swaps the price views.
            binding!!.rgPercent.clearCheck()
            viewModel.setOrderType(
                (result.value as ParcelableValue.StringValue).value
            )
        } else if (tag == DEPTH_SWITCH_DIALOG_TAG) {
            binding?.tvDepthPrecision?.setText(result.name)
            // Shows the chosen label and passes the precision on. updateDepth drops books whose
            // precision does not match it.
            viewModel.setDepthPrecision(
                (result.value as ParcelableValue.IntValue).value
            )
        }
    }

    /**
     * Paired with the register in onCreate.
     */
    override fun onDestroy() {
        BroadcastUtils.unregister(requireContext(), broadcastReceiver)
        super.onDestroy()
    }

    /**
     * Hands the new order to the current-entrust page, resets the inputs and deal amount, drops
     * the coupon selection and cache, and then requests fresh coupon data.
     */
    private fun orderSucceed(orderBean: ExchangeOrderBean) {
        currentEntrustFragment.orderSucceed(orderBean)
        binding?.tvDealAmount?.text = "--"

        binding?.rgPercent?.clearCheck()
        binding?.etPrice?.clearFocus()
        binding?.etQty?.clearFocus()
        binding?.etQty?.setText("")
        show(getString(R.string.order_create_successfully))
        selectedCoupon = null
        couponsMap.clear()
        binding?.tvCoupon?.let { CouponDialogHelper.bindCoupon(it, null) }
        requestInitCouponData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy.
        BroadcastUtils.register(
            requireContext(),
            broadcastReceiver,
            "broadcast_login",
            "broadcast_sign_out"
        )
        // first() throws if no symbols are configured. A restored symbol in initView, or a symbol
        // applied in onVisibleChanged, replaces this default.
        viewModel.setSymbol(AppConfig.instance.remoteConfig.getSymbols().first())
    }

    /**
     * Paired with the register in subscribeViewModel.
     */
    override fun onDestroyView() {
        BroadcastUtils.unregister(requireContext(), signOutReceiver)
        super.onDestroyView()
    }

    /**
     * Ignores books for another symbol or another precision, so data left from an earlier
     * subscription is not drawn.
     */
    private fun updateDepth(depth: DepthBean) {
        if (!TextUtils.equals(
                viewModel.symbolData().value,
                depth.symbol
            )
        ) return
        if (depth.price_precision != viewModel.depthPrecisionData().value
        ) return

        // Float.MIN_VALUE is the smallest positive float, so the range's upper bound stays above
        // zero even when a side has no entries.
        var buyMax = Float.MIN_VALUE
        var sellMax = Float.MIN_VALUE
        for (i in sellPosHolder.indices) {
            val holder = sellPosHolder[i]
            // Levels beyond the list show "--" with zero progress.
            if (i < depth.asks.size) {
                val item = depth.asks[i]
                holder!!.priceView!!.setText(item.price)
                holder.volumeView!!.setText(item.volume.toDouble().formatNumber(5))
                val vol = item.volume.toFloat()
                // The largest volume on each side becomes the top of that side's range. For ask
                // volumes 2, 5 and 1, every sell row gets the range 0 to 5 with its own volume as
                // progress.
                sellMax = vol.coerceAtLeast(sellMax)
                holder.progressLayout!!.setProgress(vol)
            } else {
                holder!!.priceView!!.setText("--")
                holder.volumeView!!.setText("--")
                holder.progressLayout!!.setProgress(0f)
            }
        }
        for (i in buyPosHolder.indices) {
            val holder = buyPosHolder[i]
            if (i < depth.bids.size) {
                val item = depth.bids[i]
                holder!!.priceView!!.setText(item.price)
                holder.volumeView!!.setText(item.volume.toDouble().formatNumber(5))
                val vol = item.volume.toFloat()
                buyMax = vol.coerceAtLeast(buyMax)
                holder.progressLayout!!.setProgress(vol)
            } else {
                holder!!.priceView!!.setText("--")
                holder.volumeView!!.setText("--")
                holder.progressLayout!!.setProgress(0f)
            }
        }

        for (h in sellPosHolder) {
            h!!.progressLayout!!.setRange(0.0F, sellMax)
            h.progressLayout!!.invalidate()
        }
        for (h in buyPosHolder) {
            h!!.progressLayout!!.setRange(0.0F, buyMax)
            h.progressLayout!!.invalidate()
        }

    }

    /**
     * Re-measures the page currently shown in the entrust pager.
     */
    fun updateHeight() {
        if (binding?.vpEntrust != null) {
            val currentItem = binding!!.vpEntrust.getCurrentItem()
            binding?.vpEntrust?.measureChildAtPosition(currentItem)
        }
    }

    private var handlerLongPress: HandlerLongPress? = null

    /**
     * Holds the fragment through a WeakReference, so pending messages do not keep it alive. Once
     * it has been collected, a message returns before re-posting, which ends the repetition.
     */
    private class HandlerLongPress(
        fragment: ExchangeTradeFragment<*>,
        looper: Looper
    ) : Handler(looper) {
        private val fragmentRef: WeakReference<ExchangeTradeFragment<*>> = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val fragment = fragmentRef.get() ?: return
            when (msg.what) {
                MSG_PRESS_PRICE_SUB -> fragment.binding?.btnPriceSub?.let { fragment.onClickPriceChange(it) }
                MSG_PRESS_PRICE_ADD -> fragment.binding?.btnPricePlush?.let { fragment.onClickPriceChange(it) }

                MSG_PRESS_QTY_SUB -> fragment.binding?.btnQtySub?.let { fragment.onClickQtyChange(it) }
                MSG_PRESS_QTY_ADD -> fragment.binding?.btnQtyAdd?.let { fragment.onClickQtyChange(it) }

                else -> throw IllegalStateException("Unsupported message:" + msg.what)
            }
            // Every handled message posts itself again 100 ms later, even when the binding is
            // gone. Only removeMessages on release stops it.
            this.sendEmptyMessageDelayed(msg.what, 100L)
        }
    }

    /**
     * References to one book row's depth bar, price text and volume text, filled in initView.
     */
    private class PositionHolder {
        var progressLayout: ProgressLayout? = null
        var priceView: TextView? = null
        var volumeView: TextView? = null
    }

    /**
     * The three collectors below handle ticker, depth and order-type updates. Each runs while the
     * view lifecycle is at least in the given state.
     */
    private suspend fun collectFirst(owner: Fragment,state:Lifecycle.State){
        owner.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state){
            viewModel.tickerFlow.collect{ updateTicker(it) }
        }
    }
    private suspend fun collectSecond(owner: Fragment,state:Lifecycle.State){
        owner.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state){
            viewModel.depthFlow.collect{ updateDepth(it) }
        }
    }
    /**
     * Every order-type emission swaps the limit and market views, and that also clears the
     * quantity field.
     */
    private suspend fun collectThird(owner: Fragment,state:Lifecycle.State){
        owner.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state){
            viewModel.orderTypeFlow.collect{ orderType ->
                if ("LIMIT" == orderType) updateLimitPriceView() else updateMarketPriceView()
            }
        }
    }
    /**
     * 获取金额
     * 根据金额获取法币
     * */
    private fun onPriceTextChanged(s: Editable?) {
      // Updates the fiat line only when a fiat rate bean is known. Empty input shows "≈0" with the
      // currency. "2.5" at a rate of 7.1 shows "≈17.75" with the currency. Unparsable input shows
      // "≈0". A missing rate leaves the line unchanged. The deal amount is recomputed in every
      // case.
      s?.run {
          val input = s.toString()
          fiatPrice?.run {
              val fiat=if(input.isEmpty()){
                  "≈0"+currency
              }else{
                  try {
                      val result=input.toBigDecimal().multiply((price ?: return@run).toBigDecimal()).setScale(2,RoundingMode.FLOOR).toPlainString()
                      "≈$result$currency"
                  } catch (e: NumberFormatException) {
                      "≈0$currency"
                  }
              }

              binding?.tvPriceFiat?.text = fiat
          }
          updateDealAmount()
      }
    }
}
