/*
 * Lets the user move an amount of one currency between two wallet accounts: OTC, exchange or a
 * margin symbol. The base account is fixed when the screen opens, and the opposite one can be
 * picked from a dialog. The base asset comes from the arguments or from the activity-shared
 * WalletOperatorViewModel. bindData creates the opposite side and fills the account rows, and
 * reverse() flips the transfer direction together with the From and To rows. Balances arrive
 * through LiveData observers, and TransformViewModel loads margin sub-asset availability and runs
 * the transfer. Handlers share isReverse, selectedCryptoCurrency and the cached margin
 * availability, and paths that read these with !! need an init method or a tab switch to have set
 * them first.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ActionMenu
import com.jalnevik.coincola.bean.common.AlertDialogData
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.TransformBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSubAssetAvailableBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSubAssetBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.lib.utils.ViewUtils
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.repository.wallet.IAsset
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.BaseObserver
import com.jalnevik.coincola.support.ViewAnimUtils
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.wallet.RefreshListener
import com.jalnevik.coincola.ui.wallet.vm.TransformViewModel
import com.jalnevik.coincola.ui.wallet.vm.WalletOperatorViewModel
import com.jalnevik.coincola.utils.AssetPairResolver
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.ActionMenuDialog
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.databinding.FragmentTransformBinding
import org.json.JSONException
import org.json.JSONObject

/**
 * 资产账户间互转
 * </p>
 * baseAssetType转账入参assetType，如果反向从oppositeAssetType转出
 */
class TransformFragment : ViewPagerBindingFragment<FragmentTransformBinding>(),
    RefreshListener {
    /**
     * Argument keys written by newInstance and read back in initView.
     */
    companion object {
        private const val EXTRA_ASSET_TYPE = "asset_type"
        private const val EXTRA_ASSET_ITEM = "asset_item"

        /**
         * The asset may be null; initView then binds nothing, and the base side is built later by
         * updateBaseAsset when the shared view model emits getAssetData.
         */
        fun newInstance(assetItemBean: IAsset?, assetType: String): TransformFragment {
            val args = Bundle()
            args.putParcelable(EXTRA_ASSET_ITEM, assetItemBean)
            args.putString(EXTRA_ASSET_TYPE, assetType)
            val fragment = TransformFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Account type the screen was opened for ("OTC", "EXCHANGE" or "MARGIN"). It decides which
     * init method bindData runs and which transfer types the transfer button can produce.
     */
    private var baseAssetType: String? = null
    /**
     * Null until built from the arguments or from the first getAssetData emission; later emissions
     * replace only its assetType and assetItem, keeping the same bean.
     */
    private var baseTransformAssetItem: TransformBean? = null
    /**
     * Created by the init methods with only a currency or symbol and no balance, and replaced when
     * the user picks an entry in the account switch dialog.
     */
    private var oppositeTransformAssetItem: TransformBean? = null
    /**
     * Starts false; initView ends with reverse(), so the screen first shows isReverse true with
     * the base account in the From row.
     */
    private var isReverse: Boolean = false

    /**
     * Last loaded margin sub-asset availability; null means not loaded for the current source,
     * which makes the Max button and the refresh view methods request it instead of reading it.
     * Dropped by reverse(), onRefresh and a successful transfer.
     */
    private var marginSubAssetAvailableBean: MarginSubAssetAvailableBean? = null
    /**
     * Set by the init methods, the currency tabs and refreshCryptoCurrencyCheckView; read with !!
     * by the transfer, Max and margin-load paths.
     */
    private var selectedCryptoCurrency: String? = null
    /**
     * Entries for the account switch dialog; only initExchangeAssetType and initMarginAssetType
     * build it, so it stays null for an OTC base.
     */
    private var transformBeanList: List<TransformBean>? = null

    /**
     * Activity scoped, so asset data and selection are shared with whatever else in the activity
     * uses this view model; the transform view model below is scoped to this fragment only.
     */
    private val walletOperatorViewModel by activityViewModels<WalletOperatorViewModel>()
    private val transformViewModel by viewModels<TransformViewModel>()

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Both account rows start unclickable; only the exchange and margin init methods enable
        // one, and reverse() later swaps the flags along with the row texts.
        binding.layoutAccountFrom.isEnabled = false
        binding.layoutAccountTo.isEnabled = false
        arguments?.run {
            baseAssetType = getString(EXTRA_ASSET_TYPE)
            getParcelable<IAsset>(EXTRA_ASSET_ITEM)?.let {
                // With an asset in the arguments the base is bound right away, so getAssetData
                // emissions later take the refresh path in updateBaseAsset.
                baseTransformAssetItem = TransformBean(baseAssetType, it)
                bindData(baseTransformAssetItem!!)
            }
        }
        subscribeViewModel()
        binding.layoutAccountFrom.setOnClickListener { showAccountSwitchDialog() }
        binding.layoutAccountTo.setOnClickListener { showAccountSwitchDialog() }
        binding.btnReverse.setOnClickListener { reverse() }

        // The two tabs behave as a radio pair: a click on the already-checked tab does nothing;
        // otherwise the tab checks itself, unchecks the other and switches the currency to its own
        // text.
        binding.rbCryptoLeft.setOnClickListener {
            if (!binding.rbCryptoLeft.isChecked) {
                binding.rbCryptoLeft.isChecked = true
                binding.rbCryptoRight.isChecked = false
                switchCryptoCurrency(it as TextView)
            }
        }
        binding.rbCryptoRight.setOnClickListener {
            if (!binding.rbCryptoRight.isChecked) {
                binding.rbCryptoLeft.isChecked = false
                binding.rbCryptoRight.isChecked = true
                switchCryptoCurrency(it as TextView)
            }
        }

        // Max fills the quantity with the source side's balance: the base when isReverse is true,
        // the opposite otherwise.
        binding.btnMax.setOnClickListener {
            val bean = if (isReverse) {
                baseTransformAssetItem
            } else {
                oppositeTransformAssetItem
            }
            // With no source bean yet the click does nothing.
            bean?.run {
                when (assetType) {
                    "OTC", "EXCHANGE" -> binding.etTransformQty.setTextNoFocus(
                        getAssetItem(AssetItemBean::class.java).available
                    )
                    "MARGIN" -> {
                        // A margin source's balance comes from the loaded sub-asset. When nothing
                        // is cached, the click only starts the load, showMarginAvailable updates
                        // the hint, and a second click fills the field.
                        if (marginSubAssetAvailableBean == null) {
                            val marginSymbolAssetBean =
                                getAssetItem(MarginSymbolAssetBean::class.java)
                            transformViewModel.loadMarginSubAsset(
                                selectedCryptoCurrency!!,
                                marginSymbolAssetBean.symbol
                            )
                        } else {
                            binding.etTransformQty.setTextNoFocus(
                                marginSubAssetAvailableBean!!.quantity
                            )
                        }
                    }
                    else -> {
                        // Account types other than the three handled ones stop with an exception.
                        throw IllegalArgumentException("unsupported asset type")
                    }
                }
            }
        }

        // Maps base type, opposite type and direction to a transfer type, plus the margin symbols
        // for margin ends. Example: base "EXCHANGE" with opposite margin "BTC_USDT" and isReverse
        // true gives EXCHANGE_TO_MARGIN with toSymbol "BTC_USDT"; the same pair with isReverse
        // false gives MARGIN_TO_EXCHANGE with fromSymbol "BTC_USDT".
        binding.btnTransform.setOnClickListener {
            var transferType = "EXCHANGE_TO_OTC"
            var fromSymbol: String? = null
            var toSymbol: String? = null
            // isReverse: base account -> opposite account, otherwise opposite account -> base account
            if (isReverse) {
                // For an OTC base the opposite is the EXCHANGE bean from initOtcAssetType, and the
                // dialog list is never built, so only the direction decides the type.
                when (baseAssetType) {
                    "OTC" -> {
                        transferType = "OTC_TO_EXCHANGE"
                    }
                    "EXCHANGE" -> {
                        // An exchange base pairs either with OTC or with a margin symbol taken
                        // from the opposite bean.
                        if (oppositeTransformAssetItem?.assetType == "OTC") {
                            transferType = "EXCHANGE_TO_OTC"
                        } else {
                            toSymbol = oppositeTransformAssetItem?.getAssetItem(MarginSymbolAssetBean::class.java)?.symbol
                            transferType = "EXCHANGE_TO_MARGIN"
                        }
                    }
                    else -> {
                        // Any other base type is read as a margin account; as the source, its
                        // symbol is fromSymbol, and the opposite is either exchange or a second
                        // margin symbol.
                        fromSymbol = baseTransformAssetItem?.getAssetItem(MarginSymbolAssetBean::class.java)?.symbol
                        if (oppositeTransformAssetItem?.assetType == "EXCHANGE") {
                            transferType = "MARGIN_TO_EXCHANGE"
                        } else {
                            toSymbol = oppositeTransformAssetItem?.getAssetItem(MarginSymbolAssetBean::class.java)?.symbol
                            transferType = "MARGIN_TO_MARGIN"
                        }
                    }
                }
            } else {
                when (baseAssetType) {
                    "OTC" -> {
                        transferType = "EXCHANGE_TO_OTC"
                    }
                    "EXCHANGE" -> {
                        if (oppositeTransformAssetItem?.assetType == "OTC") {
                            transferType = "OTC_TO_EXCHANGE"
                        } else {
                            // In this direction the margin opposite is the source, so its symbol
                            // goes in fromSymbol.
                            fromSymbol = oppositeTransformAssetItem?.getAssetItem(MarginSymbolAssetBean::class.java)?.symbol
                            transferType = "MARGIN_TO_EXCHANGE"
                        }
                    }
                    else -> {
                        // The margin base is the destination in this direction, so its symbol is
                        // toSymbol; a margin opposite supplies fromSymbol.
                        toSymbol = baseTransformAssetItem?.getAssetItem(MarginSymbolAssetBean::class.java)?.symbol
                        if (oppositeTransformAssetItem?.assetType == "EXCHANGE") {
                            transferType = "EXCHANGE_TO_MARGIN"
                        } else {
                            fromSymbol = oppositeTransformAssetItem?.getAssetItem(MarginSymbolAssetBean::class.java)?.symbol
                            transferType = "MARGIN_TO_MARGIN"
                        }
                    }
                }
            }
            // The quantity is sent as the raw field text. What can be typed is governed by the
            // field's NumberValueFilter, whose scale comes from CryptoUtils.getScale for the
            // selected currency.
            transformViewModel.transfer(
                selectedCryptoCurrency!!,
                binding.etTransformQty.text.toString(),
                transferType,
                fromSymbol,
                toSymbol
            )
        }

        // The transfer button is enabled only while the quantity field is non-empty.
        RxTextView.afterTextChangeEvents(binding.etTransformQty)
            .compose(ViewUtils.applyTextWatcher())
            .subscribe(object : BaseObserver<TextViewAfterTextChangeEvent>() {
                override fun onNext(t: TextViewAfterTextChangeEvent) {
                    t.editable()?.let {
                        binding.btnTransform.isEnabled = it.isNotEmpty()
                    }
                }
            })
        // Focus on the quantity field sets the underline's selected state; the subscription is
        // tied to the fragment lifecycle through bindToLifecycle.
        RxView.focusChanges(binding.etTransformQty)
            .compose(bindToLifecycle())
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(t: Any) {
                    updateUnderline(t as Boolean)
                }

                fun updateUnderline(hasFocus: Boolean) {
                    binding.viewUnderline.isSelected = hasFocus
                }
            })
        // Runs once with isReverse false, so it flips to true and moves the base account, which
        // bindData laid out in the To row, into the From row. Without an argument asset the rows
        // are still blank here, and updateBaseAsset repeats the flip after binding.
        reverse()
    }

    /**
     * The shared view model feeds both account balances; the fragment's view model reports margin
     * availability, errors, the transfer result, loading state and follow-up alert dialogs.
     */
    private fun subscribeViewModel() {
        walletOperatorViewModel.getAssetData().observe(this) {
            updateBaseAsset(it)
        }
        walletOperatorViewModel.oppositeAssetData().observe(this) {
            updateOppositeAsset(it)
        }
        transformViewModel.marginAvailableData().observe(this) {
            showMarginAvailable(it)
        }
        transformViewModel.errorData().observe(this) {
            show(it.message)
        }
        transformViewModel.transferSuccessData().observe(this) {
            // On success the input is cleared and the shared view model is asked to refresh the
            // base asset and then to select the opposite asset again. Each is keyed by its margin
            // symbol for MARGIN and by its currency otherwise.
            if (it) {
                show(getString(R.string.wallet_transfer_success))
                cleanInputTransformQuantity()
                val oppositeAsset = if (baseTransformAssetItem?.assetType == "MARGIN") {
                    baseTransformAssetItem!!.getAssetItem(MarginSymbolAssetBean::class.java).symbol
                } else {
                    baseTransformAssetItem!!.getAssetItem(AssetItemBean::class.java).cryptoCurrency
                }
                walletOperatorViewModel.refreshAsset(baseTransformAssetItem!!.assetType, oppositeAsset)
                val selectedAsset =if (oppositeTransformAssetItem?.assetType == "MARGIN") {
                    oppositeTransformAssetItem!!.getAssetItem(MarginSymbolAssetBean::class.java).symbol
                } else {
                    oppositeTransformAssetItem!!.getAssetItem(AssetItemBean::class.java).cryptoCurrency
                }
                // The cached availability belongs to the balances before the transfer, so it is
                // dropped.
                marginSubAssetAvailableBean = null
                walletOperatorViewModel.clearSelection()
                // A null key on the opposite side skips the re-selection.
                if (selectedAsset != null) {
                    walletOperatorViewModel.selectAsset(oppositeTransformAssetItem!!.assetType, selectedAsset)
                }
            }
        }
        transformViewModel.loadingData().observe(this) {
            if (it) {
                showLoadingDialog()
            } else {
                dismissLoadingDialog()
            }
        }
        transformViewModel.alertData().observe(this) {
            showSuccessDialog(it)
        }
    }

    /**
     * The first emission builds and binds the base. bindData puts the base in the To row, so a
     * pending isReverse true is reset and reverse() run again; this flips it back to true and
     * moves the base into the From row. Later emissions keep the bean and only redraw.
     */
    private fun updateBaseAsset(assetItemBean: IAsset) {
        if (baseTransformAssetItem == null) {
            baseTransformAssetItem = TransformBean(baseAssetType, assetItemBean)
            bindData(baseTransformAssetItem!!)
            if (isReverse) {
                isReverse = false
                reverse()
            }
        } else {
            baseTransformAssetItem?.apply {
                assetType = baseAssetType
            }
            baseTransformAssetItem?.apply {
                assetItem = assetItemBean
            }
            refreshBaseAssetView(baseTransformAssetItem)
        }
    }

    /**
     * Updates only replace the item of an existing opposite bean; with no opposite yet the view
     * refresh below does nothing.
     */
    private fun updateOppositeAsset(assetItem: IAsset) {
        oppositeTransformAssetItem?.apply {
            this.assetItem = assetItem
        }
        refreshOppositeAssetView(oppositeTransformAssetItem)
    }

    /**
     * Caches the loaded availability for the Max button and shows it in the hint; the quantity
     * field itself is not filled here.
     */
    private fun showMarginAvailable(marginSubAssetAvailableBean: MarginSubAssetAvailableBean) {
        this.marginSubAssetAvailableBean = marginSubAssetAvailableBean
        // The string resource is parsed as HTML in legacy mode, so markup in it is rendered.
        binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
            getString(R.string.wallet_margin_transform_available_qty,
                marginSubAssetAvailableBean.quantity,
                marginSubAssetAvailableBean.crypto_currency), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * The action button opens the alert's route and logs which destination was chosen. The close
     * button dismisses the dialog and logs the close, and showing the dialog is itself logged
     * right after it is displayed.
     */
    private fun showSuccessDialog(it: AlertDialogData) {
        DialogUtils.showMessageDialog(
            requireContext(),
            null,
            it.message,
            it.actionText,
            { _, _ ->
                UrlRouter.open(requireContext(), it.route)
                // JSONObject.put declares JSONException; a failure is only printed, and the route
                // has already been opened by then.
                try {
                    EventTracker.track("popup_asset_transfer_success_click", JSONObject().apply {
                        put("go_to", it.eventName)
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            null,
            { dialog, _ ->
                dialog.dismiss()
                EventTracker.track("popup_asset_transfer_success_close")
            })
        EventTracker.track("popup_asset_transfer_success")
    }

    /**
     * Flips the direction and mirrors the rows: From and To exchange both their texts and their
     * enabled flags, so each flag stays with the account text it was set alongside. The
     * transferable hint is then rebuilt for the new source side.
     */
    private fun reverse() {
        // The icon always rotates from 0 to 180 degrees, whichever direction results.
        ViewAnimUtils.rotate(binding.ivSwap, 0f, 180f)
        isReverse = !isReverse
        val fromEnabled = binding.layoutAccountFrom.isEnabled
        binding.layoutAccountFrom.isEnabled = binding.layoutAccountTo.isEnabled
        binding.layoutAccountTo.isEnabled = fromEnabled
        val fromText = binding.tvAccountTo.text
        val fromAvailable = binding.tvAvailableTo.text
        binding.tvAccountTo.text = binding.tvAccountFrom.text
        binding.tvAvailableTo.text = binding.tvAvailableFrom.text
        binding.tvAccountFrom.text = fromText
        binding.tvAvailableFrom.text = fromAvailable
        // Any cached margin availability was loaded for the previous source side.
        marginSubAssetAvailableBean = null
        // With isReverse true the base is the source, otherwise the opposite. A margin source
        // shows "--" until loadMarginSubAsset answers; other sources show their item's available
        // balance directly.
        if (isReverse) {
            if (baseTransformAssetItem?.assetType == "MARGIN") {
                val marginSymbolAssetBean =
                    baseTransformAssetItem!!.getAssetItem(MarginSymbolAssetBean::class.java)
                binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                    getString(
                        R.string.wallet_margin_transform_available_qty,
                        "--", selectedCryptoCurrency
                    ), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                transformViewModel.loadMarginSubAsset(
                    selectedCryptoCurrency!!, marginSymbolAssetBean.symbol
                )
            } else {
                binding.tvTransformAvailable.visibility = View.VISIBLE
                val assetItem = baseTransformAssetItem?.getAssetItem(AssetItemBean::class.java)
                binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                    getString(
                        R.string.wallet_transform_available_qty,
                        assetItem?.available, assetItem?.cryptoCurrency
                    ), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            }
        } else {
            if (oppositeTransformAssetItem?.assetType == "MARGIN") {
                val marginSymbolAssetBean =
                    oppositeTransformAssetItem!!.getAssetItem(MarginSymbolAssetBean::class.java)
                binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                    getString(
                        R.string.wallet_margin_transform_available_qty,
                        "--", selectedCryptoCurrency
                    ), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                transformViewModel.loadMarginSubAsset(
                    selectedCryptoCurrency!!, marginSymbolAssetBean.symbol
                )
            } else {
                val assetItem = oppositeTransformAssetItem?.getAssetItem(AssetItemBean::class.java)
                binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                    getString(
                        R.string.wallet_transform_available_qty,
                        assetItem?.available, assetItem?.cryptoCurrency
                    ), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            }
        }
    }

    /**
     * Makes one menu entry per prepared account, labelled by type; margin labels show the symbol
     * with "/" for "_", e.g. "BTC_USDT" as "BTC/USDT". A null list gives an empty dialog. Picking
     * an entry makes it the opposite side and redraws through switchOppositeTransformAsset.
     */
    private fun showAccountSwitchDialog() {
        val actionMenuList = mutableListOf<ActionMenu<TransformBean>>()
        transformBeanList?.forEach { transformBean ->
            when (transformBean.assetType) {
                "OTC" -> {
                    actionMenuList.add(
                        ActionMenu(
                            getString(R.string.wallet_otc_account),
                            transformBean
                        )
                    )
                }
                "EXCHANGE" -> {
                    actionMenuList.add(
                        ActionMenu(
                            getString(R.string.wallet_exchange_account),
                            transformBean
                        )
                    )
                }
                "MARGIN" -> {
                    val marginSymbolAssetBean =
                        transformBean.getAssetItem(MarginSymbolAssetBean::class.java)
                    actionMenuList.add(
                        ActionMenu(
                            getString(
                                R.string.wallet_margin_account_symbol,
                                marginSymbolAssetBean.symbol.replace("_", "/")
                            ),
                            transformBean
                        )
                    )
                }
                else -> {
                    // The list builders only add OTC, EXCHANGE and MARGIN entries; any other type
                    // stops with an exception.
                    throw IllegalArgumentException()
                }
            }
        }

        ActionMenuDialog(requireContext()).apply {
            setContentView(
                View.inflate(
                    this@TransformFragment.context,
                    R.layout.dialog_list_single_select,
                    null
                )
            )
            setItems(actionMenuList)
            setOnItemClickListener { _, _, position, _ ->
                oppositeTransformAssetItem = actionMenuList[position].value
                switchOppositeTransformAsset()
            }
        }.show()
    }

    /**
     * Reads the base as a margin symbol and the opposite as an exchange item. Two tabs are shown
     * only by initMarginAssetType and by the margin-base, exchange-opposite branch of
     * switchOppositeTransformAsset, which is that pairing.
     */
    @SuppressLint("SetTextI18n")
    private fun switchCryptoCurrency(cryptoCurrencyTabView: TextView) {
        val baseMarginSymbolAssetItem =
            baseTransformAssetItem!!.getAssetItem(MarginSymbolAssetBean::class.java)
        val oppositeExchangeAssetItem =
            oppositeTransformAssetItem!!.getAssetItem(AssetItemBean::class.java)
        // The tab text is used as the currency code, as written by refreshCryptoCurrencyCheckView.
        selectedCryptoCurrency = cryptoCurrencyTabView.text.toString()
        binding.etTransformQty.filters = arrayOf(
            NumberValueFilter()
                .setScale(CryptoUtils.getScale(selectedCryptoCurrency))
        )

        // Null when the margin symbol holds no sub-asset for this currency; the row then shows
        // "--".
        val assetMarginBean: MarginSubAssetBean? = 
                baseMarginSymbolAssetItem.getMarginSubAsset(selectedCryptoCurrency)
        val assetAvailable = assetMarginBean?.available
        // isReverse true: margin is the source in the From row, and the hint waits for the margin
        // load. Otherwise exchange is the source, and the hint uses the exchange item's balance at
        // once.
        if (isReverse) {
            binding.tvAvailableFrom.text = "${assetAvailable ?: "--"} $selectedCryptoCurrency"
            binding.tvAvailableTo.text =
                oppositeExchangeAssetItem.available + " " + selectedCryptoCurrency
            binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                getString(
                    R.string.wallet_margin_transform_available_qty,
                    "--", selectedCryptoCurrency
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            transformViewModel.loadMarginSubAsset(
                selectedCryptoCurrency!!, baseMarginSymbolAssetItem.symbol
            )
        } else {
            binding.tvAvailableTo.text = "${assetAvailable ?: "--"} $selectedCryptoCurrency"
            binding.tvAvailableFrom.text =
                oppositeExchangeAssetItem.available + " " + selectedCryptoCurrency
            binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                getString(
                    R.string.wallet_transform_available_qty,
                    oppositeExchangeAssetItem.available,
                    oppositeExchangeAssetItem.cryptoCurrency
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        }
        binding.tvCryptoCurrency.setTextNoFocus(selectedCryptoCurrency)
        // A typed amount was entered for the previous currency and scale, so it is cleared before
        // the exchange asset for the new currency is selected in the shared view model.
        cleanInputTransformQuantity()
        walletOperatorViewModel.selectAsset("EXCHANGE", selectedCryptoCurrency!!)
    }

    /**
     * Redraws after a new opposite account is chosen. Each handled base/opposite pairing yields
     * the opposite row's label, the key sent to selectAsset (a currency or a margin symbol), the
     * base balance to show and the account type to select. Any other pairing returns with only the
     * opposite bean changed.
     */
    @SuppressLint("SetTextI18n")
    private fun switchOppositeTransformAsset() {
        val cryptoCurrency: String
        val accountName: String
        val availableAssetBalance: String?
        val selectedAssetType: String
        if (baseTransformAssetItem?.assetType == "MARGIN") {
            when (oppositeTransformAssetItem?.assetType) {
                "EXCHANGE" -> {
                    val baseMarginSymbolAssetItem = baseTransformAssetItem!!
                        .getAssetItem(MarginSymbolAssetBean::class.java)
                    val oppositeExchangeAssetItem = oppositeTransformAssetItem!!
                        .getAssetItem(AssetItemBean::class.java)
                    accountName = getString(R.string.wallet_exchange_account)
                    // The left tab gets the margin base currency and becomes selected; the right
                    // tab gets the quote currency.
                    cryptoCurrency = baseMarginSymbolAssetItem.base.cryptoCurrency
                    refreshCryptoCurrencyCheckView(
                        baseMarginSymbolAssetItem.base.cryptoCurrency,
                        baseMarginSymbolAssetItem.quote.cryptoCurrency
                    )
                    availableAssetBalance = baseMarginSymbolAssetItem.base.available
                    if (isReverse) {
                        refreshTransformMarginSubAssetAvailable(
                            baseMarginSymbolAssetItem.symbol, cryptoCurrency
                        )
                    } else {
                        refreshTransformAssetAvailable(
                            oppositeExchangeAssetItem.available, cryptoCurrency
                        )
                    }
                    selectedAssetType = "EXCHANGE"
                }
                "MARGIN" -> {
                    val baseMarginSymbolAssetItem = baseTransformAssetItem!!
                        .getAssetItem(MarginSymbolAssetBean::class.java)
                    val oppositeMarginSymbolAssetItem = oppositeTransformAssetItem!!
                        .getAssetItem(MarginSymbolAssetBean::class.java)
                    accountName = getString(
                        R.string.wallet_margin_account_symbol,
                        oppositeMarginSymbolAssetItem.symbol.replace("_", "/")
                    )
                    cryptoCurrency = oppositeMarginSymbolAssetItem.symbol
                    // Between two margin symbols, the transferred currency is the one
                    // AssetPairResolver.resolve returns for the pair, and only that tab is shown.
                    val selectedAsset = AssetPairResolver.resolve(
                        baseMarginSymbolAssetItem,
                        oppositeMarginSymbolAssetItem
                    )
                    val assetMarginBean: MarginSubAssetBean? =
                        baseMarginSymbolAssetItem.getMarginSubAsset(selectedAsset)
                    availableAssetBalance = assetMarginBean?.available
                    refreshCryptoCurrencyCheckView(selectedAsset, null)
                    if (isReverse) {
                        refreshTransformMarginSubAssetAvailable(
                            baseMarginSymbolAssetItem.symbol, selectedAsset
                        )
                    } else {
                        refreshTransformMarginSubAssetAvailable(
                            oppositeMarginSymbolAssetItem.symbol, selectedAsset
                        )
                    }
                    selectedAssetType = "MARGIN"
                }
                else -> {
                    return
                }
            }
        } else if (baseTransformAssetItem?.assetType == "EXCHANGE") {
            when (oppositeTransformAssetItem?.assetType) {
                "OTC" -> {
                    // Exchange to OTC keeps the tabs and selectedCryptoCurrency as they were; the
                    // key is the exchange item's currency.
                    val baseExchangeAssetItem =
                        baseTransformAssetItem!!.getAssetItem(AssetItemBean::class.java)
                    val oppositeExchangeAssetItem =
                        oppositeTransformAssetItem!!.getAssetItem(AssetItemBean::class.java)
                    accountName = getString(R.string.wallet_otc_account)
                    cryptoCurrency = baseExchangeAssetItem.cryptoCurrency
                    availableAssetBalance = baseExchangeAssetItem.available
                    if (isReverse) {
                        refreshTransformAssetAvailable(
                            baseExchangeAssetItem.available, cryptoCurrency
                        )
                    } else {
                        refreshTransformAssetAvailable(
                            oppositeExchangeAssetItem.available, cryptoCurrency
                        )
                    }
                    selectedAssetType = "OTC"
                }
                "MARGIN" -> {
                    val baseExchangeAssetItem =
                        baseTransformAssetItem!!.getAssetItem(AssetItemBean::class.java)
                    val oppositeMarginSymbolAssetItem = oppositeTransformAssetItem!!
                        .getAssetItem(MarginSymbolAssetBean::class.java)
                    accountName = getString(
                        R.string.wallet_margin_account_symbol,
                        oppositeMarginSymbolAssetItem.symbol.replace("_", "/")
                    )
                    // A margin opposite is selected by its symbol, while the single tab shows the
                    // exchange currency.
                    cryptoCurrency = oppositeMarginSymbolAssetItem.symbol
                    availableAssetBalance = baseExchangeAssetItem.available
                    refreshCryptoCurrencyCheckView(
                        baseExchangeAssetItem.cryptoCurrency, null
                    )
                    if (isReverse) {
                        refreshTransformAssetAvailable(
                            baseExchangeAssetItem.available, baseExchangeAssetItem.cryptoCurrency
                        )
                    } else {
                        refreshTransformMarginSubAssetAvailable(
                            oppositeMarginSymbolAssetItem.symbol,
                            baseExchangeAssetItem.cryptoCurrency
                        )
                    }
                    selectedAssetType = "MARGIN"
                }
                else -> {
                    return
                }
            }
        } else {
            return
        }

        // The base balance goes in the base's row and the opposite row shows "--" until
        // updateOppositeAsset redraws it; which row is which follows the direction.
        if (isReverse) {
            binding.tvAvailableFrom.text = "${availableAssetBalance ?: "--"} $selectedCryptoCurrency"
            binding.tvAccountTo.text = accountName
            binding.tvAvailableTo.text = "-- $selectedCryptoCurrency"
        } else {
            binding.tvAvailableTo.text = "${availableAssetBalance ?: "--"} $selectedCryptoCurrency"
            binding.tvAccountFrom.text = accountName
            binding.tvAvailableFrom.text = "-- $selectedCryptoCurrency"
        }
        walletOperatorViewModel.selectAsset(selectedAssetType, cryptoCurrency)
    }

    /**
     * Dispatches on the base type; an unknown type leaves the views untouched. Every init method
     * creates the opposite bean and writes the base into the To row and the opposite into the From
     * row.
     */
    private fun bindData(transformBean: TransformBean) {
        when (transformBean.assetType) {
            "OTC" -> {
                initOtcAssetType(transformBean)
            }
            "EXCHANGE" -> {
                initExchangeAssetType(transformBean)
            }
            "MARGIN" -> {
                initMarginAssetType(transformBean)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initOtcAssetType(transformBean: TransformBean) {
        // OTC base: the opposite is exchange with the same currency, so the currency tabs are
        // hidden and the currency and input scale are set directly. The exchange asset for that
        // currency is then selected in the shared view model.
        val otcAssetItemBean =
            transformBean.getAssetItem(AssetItemBean::class.java)
        oppositeTransformAssetItem = TransformBean(
            "EXCHANGE",
            AssetItemBean(cryptoCurrency = otcAssetItemBean.cryptoCurrency)
        )
        selectedCryptoCurrency = otcAssetItemBean.cryptoCurrency
        binding.etTransformQty.filters =
            arrayOf(
                NumberValueFilter()
                    .setScale(CryptoUtils.getScale(selectedCryptoCurrency))
            )
        walletOperatorViewModel.selectAsset(
            "EXCHANGE", otcAssetItemBean.cryptoCurrency
        )
        binding.layoutCryptoCurrency.visibility = View.GONE
        binding.tvAccountTo.text = getString(R.string.wallet_otc_account)
        binding.tvAvailableTo.text = otcAssetItemBean.available + " " + otcAssetItemBean.cryptoCurrency
        binding.tvAccountFrom.text = getString(R.string.wallet_exchange_account)
        binding.tvAvailableFrom.text = "-- ${otcAssetItemBean.cryptoCurrency}"
        binding.tvTransformPrompt.text = getString(R.string.wallet_transform_prompt_otc)
    }

    @SuppressLint("SetTextI18n")
    private fun initExchangeAssetType(transformBean: TransformBean) {
        // Exchange base: the default opposite is OTC, and the dialog list offers OTC plus the
        // configured margin symbols containing this currency.
        val exchangeAssetItem =
            transformBean.getAssetItem(AssetItemBean::class.java)
        oppositeTransformAssetItem = TransformBean(
            "OTC",
            AssetItemBean(cryptoCurrency = exchangeAssetItem.cryptoCurrency)
        )
        refreshCryptoCurrencyCheckView(exchangeAssetItem.cryptoCurrency, null)
        walletOperatorViewModel.selectAsset(
            "OTC", exchangeAssetItem.cryptoCurrency
        )
        // Must follow refreshCryptoCurrencyCheckView, which sets the selectedCryptoCurrency that
        // the list builder reads with !!.
        transformBeanList = createExchangeAssetTransformList()
        binding.tvAccountTo.text = getString(R.string.wallet_exchange_account)
        binding.tvAvailableTo.text = exchangeAssetItem.available + " " + exchangeAssetItem.cryptoCurrency
        binding.tvAccountFrom.text = getString(R.string.wallet_otc_account)
        binding.tvAvailableFrom.text = "-- ${exchangeAssetItem.cryptoCurrency}"
        // The To row carries the base here and is the enabled one; reverse() later moves text and
        // flag together.
        binding.layoutAccountFrom.isEnabled = false
        binding.layoutAccountTo.isEnabled = true
        binding.tvTransformPrompt.text = getString(R.string.wallet_transform_prompt_exchange)
    }

    @SuppressLint("SetTextI18n")
    private fun initMarginAssetType(transformBean: TransformBean) {
        // Margin base: the default opposite is an exchange bean keyed by the margin symbol; the
        // tabs offer the symbol's base and quote currencies, with base preselected.
        val marginSymbolAssetItem =
            transformBean.getAssetItem(MarginSymbolAssetBean::class.java)
        oppositeTransformAssetItem = TransformBean(
            "EXCHANGE",
            AssetItemBean(cryptoCurrency = marginSymbolAssetItem.symbol)
        )
        val marginSubAssetBean = marginSymbolAssetItem.base
        refreshCryptoCurrencyCheckView(
            marginSymbolAssetItem.base.cryptoCurrency,
            marginSymbolAssetItem.quote.cryptoCurrency
        )
        // refreshCryptoCurrencyCheckView has just set selectedCryptoCurrency to the base currency,
        // which is what the !! relies on.
        walletOperatorViewModel.selectAsset(
            "EXCHANGE", selectedCryptoCurrency!!
        )
        transformBeanList = createMarginAssetTransformList(marginSymbolAssetItem.symbol)
        binding.tvAccountTo.text = getString(
            R.string.wallet_margin_account_symbol,
            marginSymbolAssetItem.symbol.replace("_", "/")
        )
        // Shows the margin balance of the symbol's base currency, matching the preselected left
        // tab.
        binding.tvAvailableTo.text = marginSubAssetBean.available + " " + marginSubAssetBean.cryptoCurrency
        binding.tvAccountFrom.text = getString(R.string.wallet_exchange_account)
        binding.tvAvailableFrom.text = "--"
        binding.layoutAccountFrom.isEnabled = false
        binding.layoutAccountTo.isEnabled = true
        binding.tvTransformPrompt.text = getString(R.string.wallet_transform_prompt_margin)
    }

    /**
     * The base sits in the From row when isReverse is true and is then also the source, so the
     * hint is updated too. A margin source starts a load only while nothing is cached, so repeated
     * emissions don't reload it.
     */
    private fun refreshBaseAssetView(pair: TransformBean?) {
        pair?.let {
            if (isReverse) {
                setAssetDisplayName(binding.tvAccountFrom, binding.tvAvailableFrom, it)
                if (it.assetType == "MARGIN") {
                    val marginSymbolAssetBean = it.getAssetItem(MarginSymbolAssetBean::class.java)
                    if (marginSubAssetAvailableBean == null) {
                        binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                            getString(
                                R.string.wallet_margin_transform_available_qty,
                                "--", selectedCryptoCurrency
                            ), HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                        transformViewModel.loadMarginSubAsset(
                            selectedCryptoCurrency!!, marginSymbolAssetBean.symbol
                        )
                    }
                } else {
                    val assetItem = it.getAssetItem(AssetItemBean::class.java)
                    binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                        getString(
                            R.string.wallet_transform_available_qty,
                            assetItem.available, assetItem.cryptoCurrency
                        ), HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                }
            } else {
                setAssetDisplayName(binding.tvAccountTo, binding.tvAvailableTo, it)
            }
        }
    }

    /**
     * Mirror of refreshBaseAssetView: the opposite is the source, and sits in the From row, when
     * isReverse is false.
     */
    private fun refreshOppositeAssetView(pair: TransformBean?) {
        pair?.let {
            if (isReverse) {
                setAssetDisplayName(binding.tvAccountTo, binding.tvAvailableTo, it)
            } else {
                setAssetDisplayName(binding.tvAccountFrom, binding.tvAvailableFrom, it)
                if (it.assetType == "MARGIN") {
                    val marginSymbolAssetBean = it.getAssetItem(MarginSymbolAssetBean::class.java)
                    if (marginSubAssetAvailableBean == null) {
                        binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                            getString(
                                R.string.wallet_margin_transform_available_qty,
                                "--", selectedCryptoCurrency
                            ), HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                        transformViewModel.loadMarginSubAsset(
                            selectedCryptoCurrency!!, marginSymbolAssetBean.symbol
                        )
                    }
                } else {
                    val assetItem = it.getAssetItem(AssetItemBean::class.java)
                    binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
                        getString(
                            R.string.wallet_transform_available_qty,
                            assetItem.available, assetItem.cryptoCurrency
                        ), HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setAssetDisplayName(
        assetNameView: TextView,
        availableView: TextView,
        transformBean: TransformBean
    ) {
        // OTC and exchange show the item's own currency; margin shows the sub-asset for
        // selectedCryptoCurrency. Unknown types leave both views unchanged.
        when (transformBean.assetType) {
            "OTC" -> {
                val otcAssetItem =
                    transformBean.getAssetItem(AssetItemBean::class.java)
                assetNameView.text = getString(R.string.wallet_otc_account)
                availableView.text = otcAssetItem.available + " " + otcAssetItem.cryptoCurrency
            }
            "EXCHANGE" -> {
                val exchangeAssetItem =
                    transformBean.getAssetItem(AssetItemBean::class.java)
                assetNameView.text = getString(R.string.wallet_exchange_account)
                availableView.text =
                    exchangeAssetItem.available + " " + exchangeAssetItem.cryptoCurrency
            }
            "MARGIN" -> {
                val marginSymbolAssetItem =
                    transformBean.getAssetItem(MarginSymbolAssetBean::class.java)
                assetNameView.text = getString(
                    R.string.wallet_margin_account_symbol,
                    marginSymbolAssetItem.symbol.replace("_", "/")
                )
                availableView.text = marginSymbolAssetItem.getMarginSubAsset(
                    selectedCryptoCurrency
                )?.available + " " + selectedCryptoCurrency
            }
        }
    }

    /**
     * Options for an exchange base: OTC first, then each margin symbol from the remote config that
     * contains the selected currency. The entries carry only an empty currency or a symbol with
     * zero balances.
     */
    private fun createExchangeAssetTransformList(): List<TransformBean> {
        val transformList = mutableListOf<TransformBean>()
        transformList.add(
            TransformBean(
                "OTC",
                AssetItemBean(cryptoCurrency = "")
            )
        )
        val appLegalMarginSymbols = AppConfig.instance.remoteConfig.getMarginSymbols()
        appLegalMarginSymbols.forEach {
            // A symbol such as "BTC_USDT" splits into its two currency codes.
            val marginSymbolCryptoCurrencies = it.split("_")
            // A configured margin symbol is offered when one of its currencies equals the selected currency;
            // e.g. "BTC" matches "BTC_USDT". Base and quote come from either side of the
            // underscore, with "0" balances as placeholders.
            if (marginSymbolCryptoCurrencies.contains(selectedCryptoCurrency!!)) {
                val marginSymbolAssetItem = MarginSymbolAssetBean().apply {
                    symbol = it
                    base = MarginSubAssetBean().apply {
                        cryptoCurrency = marginSymbolCryptoCurrencies.first()
                        available = "0"
                        locked = "0"
                    }
                    quote = MarginSubAssetBean().apply {
                        cryptoCurrency = marginSymbolCryptoCurrencies.last()
                        available = "0"
                        locked = "0"
                    }
                }
                transformList.add(
                    TransformBean(
                        "MARGIN",
                        marginSymbolAssetItem
                    )
                )
            }
        }
        return transformList
    }

    /**
     * Options for a margin base: EXCHANGE first, then the configured symbols that share a currency
     * with the base symbol.
     */
    private fun createMarginAssetTransformList(symbol: String): List<TransformBean> {
        val originalSymbolCryptoCurrencies = symbol.split("_")
        val transformList = mutableListOf<TransformBean>()
        transformList.add(
            TransformBean(
                "EXCHANGE",
                AssetItemBean(cryptoCurrency = "")
            )
        )
        val appLegalMarginSymbols = AppConfig.instance.remoteConfig.getMarginSymbols()
        appLegalMarginSymbols.forEach {
            val targetSymbolCryptoCurrencies = it.split("_").toMutableList()
            // retainAll keeps only currencies also found in the base symbol and returns true only
            // when it removed something. With base "BTC_USDT", "ETH_USDT" becomes ["USDT"] and is
            // added; "BTC_USDT" itself is unchanged and skipped; "ETH_EOS" becomes empty and is
            // skipped by the next check.
            if (targetSymbolCryptoCurrencies.retainAll(originalSymbolCryptoCurrencies)) {
                if (targetSymbolCryptoCurrencies.isNotEmpty()) {
                    val marginSymbolAssetItem = MarginSymbolAssetBean().apply {
                        this.symbol = it
                        base = MarginSubAssetBean().apply {
                            // Base and quote both come from the retained list, so with one shared
                            // currency they are the same; "ETH_USDT" gets USDT for both.
                            cryptoCurrency = targetSymbolCryptoCurrencies.first()
                            available = "0"
                            locked = "0"
                        }
                        quote = MarginSubAssetBean().apply {
                            cryptoCurrency = targetSymbolCryptoCurrencies.last()
                            available = "0"
                            locked = "0"
                        }
                    }
                    transformList.add(
                        TransformBean(
                            "MARGIN",
                            marginSymbolAssetItem
                        )
                    )
                }
            }
        }
        return transformList
    }

    /**
     * Resets the tabs: the left currency becomes selected and sets the input scale. The right tab
     * is shown unchecked only when a second currency is given; otherwise it stays INVISIBLE,
     * keeping its space.
     */
    private fun refreshCryptoCurrencyCheckView(
        leftCryptoCurrency: String,
        rightCryptoCurrency: String?
    ) {
        selectedCryptoCurrency = leftCryptoCurrency
        binding.etTransformQty.filters = arrayOf(
            NumberValueFilter()
                .setScale(CryptoUtils.getScale(leftCryptoCurrency))
        )
        binding.layoutCryptoCurrency.visibility = View.VISIBLE
        binding.rbCryptoLeft.isChecked = true
        binding.rbCryptoLeft.text = selectedCryptoCurrency
        binding.rbCryptoRight.visibility = View.INVISIBLE
        binding.tvCryptoCurrency.text = selectedCryptoCurrency
        rightCryptoCurrency?.run {
            binding.rbCryptoRight.text = this
            binding.rbCryptoRight.visibility = View.VISIBLE
            binding.rbCryptoRight.isChecked = false
        }
    }

    /**
     * A null balance shows as "--".
     */
    private fun refreshTransformAssetAvailable(available: String?, cryptoCurrency: String) {
        binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
            getString(
                R.string.wallet_transform_available_qty,
                available ?: "--", cryptoCurrency
            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    /**
     * Shows "--" at once and starts the load; showMarginAvailable replaces the text when the
     * result comes back through marginAvailableData.
     */
    private fun refreshTransformMarginSubAssetAvailable(symbol: String, cryptoCurrency: String) {
        binding.tvTransformAvailable.text = HtmlCompat.fromHtml(
            getString(
                R.string.wallet_margin_transform_available_qty,
                "--", cryptoCurrency
            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        transformViewModel.loadMarginSubAsset(
            cryptoCurrency, symbol
        )
    }

    private fun cleanInputTransformQuantity() {
        binding.etTransformQty.setTextNoFocus("")
        // The button is switched off directly as well, not only through the text watcher.
        binding.btnTransform.isEnabled = false
    }

    /**
     * Sets the text without keeping focus; an EditText gets its cursor moved to the end.
     */
    private fun TextView.setTextNoFocus(text: CharSequence?) {
        // A null text becomes empty, so the cursor is placed at position 0.
        setText(text ?: "")
        if (this is EditText) {
            postSetSelection(this.text.length)
        }
        clearFocus()
    }

    /**
     * Selects the opposite asset again in the shared view model. A margin account is selected by
     * its symbol, with the availability cache dropped; other accounts by the selected currency.
     * Nothing happens without an opposite side, or, for non-margin, without a selected currency.
     */
    override fun onRefresh() {
        oppositeTransformAssetItem?.run {
            if (assetType == "MARGIN") {
                marginSubAssetAvailableBean = null
                val symbol = getAssetItem(MarginSymbolAssetBean::class.java).symbol
                walletOperatorViewModel.selectAsset(assetType, symbol)
            } else {
                selectedCryptoCurrency?.let {
                    walletOperatorViewModel.selectAsset(assetType, it)
                }
            }
        }
    }
}
