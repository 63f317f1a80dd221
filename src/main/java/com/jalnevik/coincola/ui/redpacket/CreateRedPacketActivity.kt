/*
 * Lets the user build and send a red packet of a chosen crypto asset, entering the total either in
 * fiat (CNY for a Chinese locale, otherwise USD) or in coin units. Startup loads the user's asset
 * balances and the selected coin's price. Each fetched price is cached per coin and turned into
 * fiat and coin limits from app config. Debounced watchers on the amount and quantity fields
 * recompute the coin worth, show or hide the two error views, and then re-derive the send button
 * state from those views. Sending asks for the payment password, fetches a ticket id on a
 * background thread if none is held, and posts the packet; success opens the share screen and
 * closes this one.
 */
package com.jalnevik.coincola.ui.redpacket

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.collection.ArrayMap
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ActionMenu
import com.jalnevik.coincola.bean.exchange.CurrencyPriceBean
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.RedPacketApi
import com.jalnevik.coincola.model.network.retrofit.response.TicketIdApiResponse
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.model.repository.wallet.AssetDataStore
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.ViewAnimUtils
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.account.security.SetPaymentPasswordActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.dialog.ActionMenuDialog
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.databinding.RedPacketBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import session.UserSession
import retrofit2.HttpException
import java.math.BigDecimal
import java.math.BigDecimal.valueOf
import java.math.RoundingMode
import javax.inject.Inject
import javax.inject.Named

/**
 * Holds all screen state in fields shared by the watchers, the price loader and the send flow, so
 * each handler reads whatever the others last wrote rather than receiving values as arguments.
 */
class CreateRedPacketActivity : BaseBindingActivityKT<RedPacketBinding>(), Injectable {
    /**
     * Ticket for the send request; a non-empty value is reused by the next send attempt instead of
     * fetching a new one. It is cleared on success, currency change, mode switch and HTTP 400, and
     * replaced from a failed API response.
     */
    private var ticketId: String? = null
    /**
     * Built lazily on first open; reset to null once the asset list arrives so the next open
     * rebuilds the menu from the full code list.
     */
    private var pickerDialog: ActionMenuDialog? = null
    /**
     * Price of selectedCurrency, or null while a fetch for it is pending; every conversion path
     * checks it before use.
     */
    private var currentPrice: CurrencyPriceBean? = null

    @Inject
    @Named("market")
    lateinit var marketRepository: MarketDataRepository

    @Inject
    lateinit var otcRepository: AssetDataStore

    /**
     * The coin-unit limits below are derived from these fiat limits in updateLimits; all six stay
     * null until a price has loaded.
     */
    private var minAmountCurrency: BigDecimal? = null // 最小单笔总金额（法币）
    private var maxAmountCurrency: BigDecimal? = null // 最大单笔总金额（法币）
    private var minAmountCrypto: BigDecimal? = null // 最小单笔总金额（币）
    private var maxAmountCrypto: BigDecimal? = null // 最大单笔总金额（币）
    private var singleMaxCurrency: BigDecimal? = null // 单个红包最大金额（法币）
    private var singleMaxCrypto: BigDecimal? = null // 单个红包最大金额（币）
    /**
     * This is the worth value sent to the server; in fiat mode it is derived by dividing the fiat
     * input by the price, in coin mode it is the input itself.
     */
    private var redPacketWorth: BigDecimal? = null // 红包总价值（币）
    /**
     * Filled in the server's account order and used as the picker's item list.
     */
    private val assetCodes = ArrayList<String>()
    private var selectedCurrency: String = "BTC" // 选中的币种
    private var legalCurrency: String = "USD" // 法币币种
    /**
     * False means etAmount holds a fiat total with 2 decimals; true means it holds a coin amount
     * at the coin's scale. Limit checks and conversions branch on this flag.
     */
    private var isCryptoInputMode = false
    private val assetItems = ArrayMap<String, AssetItemBean>()
    /**
     * Keyed by coin code only; legalCurrency is fixed in initData before any fetch, so each cached
     * price is against that one fiat.
     */
    private val priceCache = ArrayMap<String, CurrencyPriceBean>()
    private val redPacketApi: RedPacketApi = RetrofitClient.instance.redPacketApi
    /**
     * Quantities above this show the quantity error and keep the send button disabled.
     */
    private val maxQuantity = 500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initData runs first so legalCurrency is set before the first price request; the loads it
        // starts complete later and fill assetItems and the limits that initView reads.
        initData()
        initView()
    }

    private fun initData() {
        // The fiat is chosen once from the locale and used for every price request and limit
        // lookup for the rest of the screen's life.
        legalCurrency = if (LocaleUtils.isChinese(this)) "CNY" else "USD"

        // 获取资产列表
        lifecycleScope.launch {
            runCatching {
                otcRepository.getAssetList()
            }.onSuccess {
                // Each account contributes its code to the picker list and its balance entry to
                // the lookup map.
                for (bean in it.accounts) {
                    assetCodes.add(bean.cryptoCurrency)
                    assetItems[bean.cryptoCurrency] = bean
                }
                // Drops any menu built from a partial code list so the next open shows every
                // loaded asset.
                pickerDialog = null
                // If the price arrived before the assets, updateBalanceText returned early for
                // lack of an asset entry; this redraws the balance now that both are known.
                val currencyPriceBean = priceCache[selectedCurrency]
                if (currencyPriceBean != null) {
                    updateBalanceText(currencyPriceBean)
                }
            }.onFailure {
                showToast(getString(R.string.red_packet_get_data_failed_tip))
            }
        }
        loadCurrencyPrice(selectedCurrency)
        // Starts the worth at zero with the coin's scale so the send flow always has a non-null
        // value.
        redPacketWorth = valueOf(0L, CryptoUtils.getScale(selectedCurrency))
    }

    private fun initView() {
        getBinding().layoutPicker.setOnClickListener(this::onPickerClick)
        getBinding().btnSwitchMode.setOnClickListener(this::onSwitchModeClick)
        getBinding().btnSend.setOnClickListener(this::onSendClick)

        getBinding().tvCurrencyName.setText(selectedCurrency)
        getBinding().tvBalanceEquivalent.setText("")

        // With no balance entry yet, the balance shows zero at the coin's scale instead of a
        // blank.
        val assetItemBean = assetItems[selectedCurrency]
        if (assetItemBean != null) {
            getBinding().tvBalance.text =
                String.format("%s %s", assetItemBean.available, selectedCurrency)
        } else {
            getBinding().tvBalance.text = String.format(
                "%s %s",
                valueOf(0L, CryptoUtils.getScale(selectedCurrency)).toPlainString(),
                selectedCurrency
            )
        }

        getBinding().tvRedPacketWorthCrypto.text = String.format(
            "%s %s",
            valueOf(0L, CryptoUtils.getScale(selectedCurrency)).toPlainString(),
            selectedCurrency
        )
        // Only the text is preset here; visibility is decided later by onQuantityChanged and
        // checkAmountLimits.
        getBinding().tvQuantityError.text = getString(R.string.red_packet_quantity_max_limit, "" + maxQuantity)

        // Normally null at this point, since limits are only set once a price has been loaded.
        if (minAmountCurrency != null) {
            getBinding().tvAmountError.text =
                getString(
                    R.string.red_packet_amount_min_limit,
                    minAmountCurrency!!.toPlainString(),
                    getString(R.string.red_packet_currency_unit)
                )
        }

        // The screen starts in fiat mode, so input is limited to 2 decimal places.
        getBinding().etAmount.filters = arrayOf(NumberValueFilter().setScale(2))
        // Shows a length counter against 8 while the name field has text, and hides it when the
        // field is empty.
        getBinding().etName.doAfterTextChangeFlow()
            .onEach {
                if (it != null) {
                    val length = it.length
                    if (length > 0) {
                        getBinding().tvNameCount.visibility = View.VISIBLE
                        getBinding().tvNameCount.text = String.format("%d/%d", length, 8)
                    } else {
                        getBinding().tvNameCount.visibility = View.GONE
                    }
                }
            }
            .catch { }
            .launchIn(lifecycleScope)

        // Same counter behaviour as the name field, measured against 12.
        getBinding().etWishes.doAfterTextChangeFlow()
            .onEach {
                if (it != null) {
                    val length = it.length
                    if (length > 0) {
                        getBinding().tvWishCount.visibility = View.VISIBLE
                        getBinding().tvWishCount.text = String.format("%d/%d", length, 12)
                    } else {
                        getBinding().tvWishCount.visibility = View.GONE
                    }
                }
            }
            .catch { }
            .launchIn(lifecycleScope)

        // Debounced by 500 ms, so only the value left after a pause in typing is validated.
        getBinding().etRedPackQuantity.doAfterTextChangeFlow()
            .debounce(500)
            .onEach {
                if (it != null) {
                    var quantity = 0
                    try {
                        // Text that is not a valid Int leaves quantity at 0; for example
                        // "3000000000" overflows Int, becomes 0 and therefore shows no quantity
                        // error.
                        quantity = Integer.parseInt(it.toString())
                    } catch (e: Exception) {
                    }
                    // Must run before updateSubmitButton, which reads the error visibility this
                    // call sets.
                    onQuantityChanged(quantity)
                    updateSubmitButton()
                }
            }
            .catch { }
            .launchIn(lifecycleScope)

        // Also debounced by 500 ms; the text is read in whichever unit the current mode uses.
        getBinding().etAmount.doAfterTextChangeFlow()
            .debounce(500)
            .onEach {
                if (it != null) {
                    var amount: BigDecimal
                    try {
                        // Unparsable text falls back to zero, which is then checked against the
                        // minimum like any other value.
                        amount = BigDecimal(it.toString())
                    } catch (e: Exception) {
                        amount = BigDecimal.ZERO
                    }
                    // An empty field is not validated at all; it just clears the amount error.
                    if (it.isNotEmpty()) {
                        onAmountChanged(amount)
                    } else {
                        getBinding().tvAmountError.visibility = View.INVISIBLE
                    }
                    // Runs on every change, so the button always reflects the error views set just
                    // above.
                    updateSubmitButton()
                }
            }
            .catch { }
            .launchIn(lifecycleScope)
    }

    /**
     * On a cache hit the screen is updated synchronously; on a miss a fetch is launched and the
     * result is cached whether or not it is still needed.
     */
    private fun loadCurrencyPrice(currency: String) {
        // 查询缓存，没有则查询，再更新界面
        val currencyPriceBean = priceCache[currency]
        // Set to null on a miss so nothing converts with the previous coin's price while the fetch
        // is pending.
        currentPrice = currencyPriceBean
        if (currencyPriceBean == null) {
            lifecycleScope.launch {
                updateLoadingState(true)
                runCatching {
                    marketRepository.getCurrencyPrice(legalCurrency, currency)
                }.onSuccess {
                    updateLoadingState(false)
                    priceCache[currency] = it
                    // The user may have picked another coin while this fetch ran; the result is
                    // cached, but the screen is only updated if it is still for the selected coin.
                    if ((selectedCurrency == currency)) {
                        // 只有数据仍然有效才更新界面
                        updateBalanceText(it)
                        currentPrice = it
                        updateLimits(it)
                        // In coin mode the typed amount may have arrived before any price was
                        // known, so its fiat worth and limits are recomputed here from the current
                        // field text.
                        if (isCryptoInputMode) {
                            var amount: BigDecimal
                            try {
                                amount = BigDecimal(getBinding().etAmount.text.toString())
                            } catch (e: Exception) {
                                // Empty or unparsable text becomes zero at the coin's scale.
                                amount = valueOf(0L, CryptoUtils.getScale(currency))
                            }
                            redPacketWorth = amount
                            // currentPrice was assigned just above, so the non-null assertion
                            // holds here.
                            val worth = convertToCurrency(currentPrice!!.price, amount)
                            updateWorthText(amount.toPlainString(), worth.toPlainString())
                            // As the amount watcher: an empty field hides the amount error.
                            if (getBinding().etAmount.text.isNotEmpty()) {
                                checkAmountLimits(amount)
                            } else {
                                getBinding().tvAmountError.visibility = View.INVISIBLE
                            }
                        }
                    }
                }.onFailure {
                    updateLoadingState(false)
                    showToast(getString(R.string.red_packet_get_data_failed_tip))
                }
            }
        } else {
            // On a cache hit currentPrice already equals this bean, so the assertion on the next
            // line holds.
            updateBalanceText(currencyPriceBean)
            updateLimits(currentPrice!!)
        }
    }

    /**
     * Called after a currency change. It zeroes the worth, clears both inputs, sets the unit and
     * input scale for the new coin, loads its price and drops the ticket. Clearing the fields also
     * fires the debounced watchers: an empty amount hides the amount error, and an empty quantity
     * parses to 0.
     */
    private fun resetInputs() {
        val cryptoScale = CryptoUtils.getScale(selectedCurrency)
        val zeroCrypto = valueOf(0L, cryptoScale)

        redPacketWorth = zeroCrypto
        getBinding().tvCurrencyName.text = selectedCurrency
        getBinding().etAmount.setText("")
        getBinding().etRedPackQuantity.setText("")
        getBinding().tvRedPacketWorthCrypto.text =
            String.format("%s %s", zeroCrypto.toPlainString(), selectedCurrency)
        getBinding().tvRedPacketWorthCurrency.text = ""
        getBinding().tvBalanceEquivalent.text = ""
        // Without a balance entry, the zero worth assigned above is reused as the displayed
        // balance.
        if (assetItems[selectedCurrency] != null) {
            getBinding().tvBalance.text =
                String.format("%s %s", assetItems[selectedCurrency]!!.available, selectedCurrency)
        } else {
            getBinding().tvBalance.text =
                String.format("%s %s", redPacketWorth!!.toPlainString(), selectedCurrency)
        }
        // The decimal filter follows both the mode and the new coin, so a coin-mode field gets
        // that coin's scale.
        if (isCryptoInputMode) {
            getBinding().tvUnit.text = selectedCurrency
            getBinding().etAmount.filters = arrayOf(NumberValueFilter().setScale(cryptoScale))
        } else {
            getBinding().tvUnit.setText(R.string.red_packet_currency_unit)
            getBinding().etAmount.filters = arrayOf(NumberValueFilter().setScale(2))
        }
        loadCurrencyPrice(selectedCurrency)
        // A ticket obtained for the previous coin is never reused for the new one.
        ticketId = null
    }

    /**
     * Closes the keyboard, then shows the cached menu, building it first from assetCodes when none
     * exists.
     */
    @SuppressLint("WrongConstant")
    private fun showCurrencyPicker(anchor: View) {
        SystemUtils.closeSoftKeyBoard(this)
        // The menu is built on first open from the codes loaded so far, then reused on later
        // opens until the asset list finishes loading.
        if (pickerDialog == null) {
            val pickerList = ArrayList<ActionMenu<String>>()
            for (code in assetCodes) {
                pickerList.add(ActionMenu(code, code))
            }

            pickerDialog = ActionMenuDialog(this).also {
                it.setItems(pickerList)

                // position indexes into pickerList as it was when this menu was built.
                it.setOnItemClickListener { parent, view, position, id ->
                    val actionMenu = pickerList[position]
                    // Picking the coin that is already selected changes nothing.
                    if (selectedCurrency != actionMenu.value) {
                        selectedCurrency = actionMenu.value
                        resetInputs()
                    }
                }

                // Turns the arrow back from 90° to 0°, matching the rotation applied when the menu
                // is opened.
                it.setOnDismissListener {
                    ViewAnimUtils.rotate(getBinding().ivArrow, 90f, 0f)
                }
            }
        }
        pickerDialog!!.show()
    }

    /**
     * Works as a toggle: a click while the menu is showing dismisses it, otherwise the arrow turns
     * to 90° and the menu opens.
     */
    private fun onPickerClick(view: View) {
        if (pickerDialog != null && pickerDialog!!.isShowing) {
            pickerDialog!!.dismiss()
        } else {
            ViewAnimUtils.rotate(getBinding().ivArrow, 0f, 90f)
            showCurrencyPicker(getBinding().viewTitle)
        }
    }

    private fun onSwitchModeClick(view: View) {
        toggleInputMode()
    }

    /**
     * Without a payment password the user is sent to set one; the tracking event is recorded only
     * on the password-dialog path.
     */
    private fun onSendClick(view: View) {
        if (UserSession.getInstance().isPaymentPasswordSet()) {
            showPasswordDialog()
            EventTracker.trackEvent("redpacket_set")
        } else {
            showToast(getString(R.string.please_set_asset_password))
            ActivityNavigator.start(this, SetPaymentPasswordActivity.buildIntent(this))
        }
    }

    /**
     * 输入密码
     */
    private fun showPasswordDialog() {
        // An empty password shows a toast and leaves the dialog open. Otherwise the password is
        // encrypted, the current fields are read, the request is started and the dialog closes.
        DialogUtils.showPasswordDialog(
            this,
            getString(R.string.user_set_asserts_password),
            getString(R.string.account_assert_password_btc),
            { dialog: DialogInterface, password: String ->
                if (password.isEmpty()) {
                    showToast(resources.getString(R.string.account_assert_password_btc))
                } else {
                    // The encrypted form is the only version of the password passed on to the
                    // request.
                    val encryptedPassword = PasswordEncryptor.encrypt(password.toCharArray())
                    val currency = selectedCurrency
                    val quantity = getBinding().etRedPackQuantity.text.toString()
                    // The worth is always sent in coin units at the coin's scale, whichever input
                    // mode is active; it is non-null because initData sets it.
                    val worth = redPacketWorth!!.toPlainString()
                    createRedPacket(
                        currency, encryptedPassword, quantity, worth,
                        getBinding().etName.text.toString(), getBinding().etWishes.text.toString()
                    )
                    dialog.dismiss()
                }
            },
            { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            })
    }

    /**
     * Runs both network calls on the IO dispatcher and handles the result back on the main thread.
     * Only the error type decides what happens to ticketId before the user retries.
     */
    private fun createRedPacket(
        currency: String,
        password: String,
        quantity: String,
        worth: String,
        name: String,
        wish: String
    ) {
        lifecycleScope.launch {
            updateLoadingState(true)
            val result = withContext(Dispatchers.IO) {
                // A ticket kept from an earlier failed attempt is reused instead of requesting a
                // new one.
                if (!ticketId.isNullOrEmpty()) {
                    runCatching {
                        val redPacketResponse = redPacketApi.sendRedPacket(
                            currency, ticketId!!, quantity, password, worth, name,
                            wish, true, R.string.auth_face_challenge_before_operator_send_redpacket
                        )
                        // A response with success false is turned into an ApiResponseException; a
                        // null body or null data throws inside runCatching and reaches the generic
                        // failure branch.
                        if (!redPacketResponse!!.success) {
                            throw ApiResponseException(redPacketResponse)
                        }
                        redPacketResponse.data!!
                    }
                } else {
                    runCatching {
                        // 没有可用的 ticket 时先申请新的
                        val ticketResponse = RetrofitClient.instance.walletKTApi.getTicketId()
                        if (!ticketResponse!!.success) {
                            throw ApiResponseException(ticketResponse)
                        }
                        // Stored before sending, so if the send fails the ticket is still held for
                        // the next attempt.
                        ticketId = ticketResponse.data!!.ticket_id
                        val redPacketResponse = redPacketApi.sendRedPacket(
                            currency, ticketId!!, quantity, password, worth, name,
                            wish, true, R.string.auth_face_challenge_before_operator_send_redpacket
                        )
                        if (!redPacketResponse!!.success) {
                            throw ApiResponseException(redPacketResponse)
                        }
                        redPacketResponse.data!!
                    }
                }
            }
            // The returned data is passed to the share screen, the ticket is cleared, result 0 is
            // tracked and this screen finishes.
            result.onSuccess {
                updateLoadingState(false)
                ticketId = null
                ActivityNavigator.start(
                    this@CreateRedPacketActivity,
                    ShareRedPacketActivity.newIntent(
                        this@CreateRedPacketActivity, it
                    )
                )
                EventTracker.trackResult(0)
                finish()
            }.onFailure {
                updateLoadingState(false)
                // Response code 10 shows the timeout string; any other code shows the exception
                // message. Either way, the ticket for the next attempt is taken from the failed
                // response.
                if (it is ApiResponseException) {
                    val responseCode = it.getResponseCode()
                    if (responseCode == 10) {
                        showToast(
                            getString(R.string.socket_time_out)
                        )
                    } else {
                        showToast(it.message)
                    }
                    ticketId = (it.getResponse() as TicketIdApiResponse<*>).ticket_id
                    EventTracker.trackResult(responseCode)
                } else if (it is HttpException) {
                    // Only a 400 clears the ticket; other HTTP codes keep it. Every HTTP failure
                    // is tracked as 400000.
                    val code = it.code()
                    if (code == 400) {
                        ticketId = null
                    }
                    showToast(it.message)
                    EventTracker.trackResult(400000)
                } else {
                    // Any other failure keeps the current ticket and is tracked as 400000.
                    showToast(it.message)
                    EventTracker.trackResult(400000)
                }
            }
        }
    }

    private fun doNothing() {}

    /** 更新账户可用余额文字显示  */
    private fun updateBalanceText(currencyPriceBean: CurrencyPriceBean) {
        val assetItemBean = assetItems[selectedCurrency] ?: return
        val balanceNumber: BigDecimal = try {
            BigDecimal(assetItemBean.available)
        } catch (e: Exception) {
            valueOf(0L, CryptoUtils.getScale(selectedCurrency))
        }
        // Rounded to 2 decimals; for example, a balance of 0.5 at price 60000 shows " ≈ 30000.00"
        // followed by the bean's currency.
        val balanceCurrency = convertToCurrency(currencyPriceBean.price, balanceNumber)
        getBinding().tvBalanceEquivalent.text =
            String.format(" ≈ %s%s", balanceCurrency.toPlainString(), currencyPriceBean.currency)
        getBinding().tvBalance.text =
            String.format("%s %s", assetItemBean.available, selectedCurrency)
    }

    /**
     * Reads the fiat limits for the bean's currency and converts each into coin units at the
     * current price. For example, a minimum of 10 at price 50000 with coin scale 8 gives
     * 0.00020000. Sets the minimum message text but leaves its visibility alone.
     */
    private fun updateLimits(currencyPriceBean: CurrencyPriceBean) {
        val provider = AppConfig.instance.adConfigProvider
        minAmountCurrency = provider.getMinAmount(currencyPriceBean.currency)
        maxAmountCurrency = provider.getMaxAmount(currencyPriceBean.currency)
        singleMaxCurrency = provider.getSingleMax(currencyPriceBean.currency)
        // A conversion that fails, such as on an unparsable price, yields zero at the coin's scale
        // rather than null.
        singleMaxCrypto = convertToCrypto(currencyPriceBean.price, singleMaxCurrency)

        minAmountCrypto = convertToCrypto(currencyPriceBean.price, minAmountCurrency)
        maxAmountCrypto = convertToCrypto(currencyPriceBean.price, maxAmountCurrency)

        val currencyMinString = minAmountCurrency!!.toPlainString()
        getBinding().tvAmountError.text =
            getString(
                R.string.red_packet_amount_min_limit,
                currencyMinString,
                getString(R.string.red_packet_currency_unit)
            )
    }

    /**
     * Computes the coin worth for either input mode and updates the worth labels. With no price it
     * starts a reload and shows a toast, and the worth is left unchanged.
     */
    private fun onAmountChanged(amount: BigDecimal) {
        val inputAmount: BigDecimal
        if (isCryptoInputMode && currentPrice != null) {
            // setScale without a rounding mode relies on the input filter having already limited
            // the decimals to the coin's scale.
            inputAmount = amount.setScale(CryptoUtils.getScale(selectedCurrency))
            redPacketWorth = inputAmount
            val worthCrypto = redPacketWorth!!.toPlainString()
            val worthCurrencyString = convertToCurrency(currentPrice!!.price, redPacketWorth).toPlainString()
            updateWorthText(worthCrypto, worthCurrencyString)
        } else if (currentPrice != null) {
            // Fiat input is taken at 2 decimals and divided by the price; for example, 100.00 at
            // price 50000 with scale 8 gives a worth of 0.00200000.
            inputAmount = amount.setScale(2)
            redPacketWorth = convertToCrypto(currentPrice!!.price, inputAmount)
            val cryptoString = redPacketWorth!!.toPlainString()
            updateWorthText(cryptoString, inputAmount.toPlainString())
        } else {
            loadCurrencyPrice(selectedCurrency)
            showToast(getString(R.string.red_packet_get_data_failed_tip))
            inputAmount = amount
        }

        // Limits are only checked once a price has produced them.
        if (minAmountCurrency != null) {
            checkAmountLimits(inputAmount)
        }
    }

    /**
     * Callers only invoke this after confirming currentPrice is non-null.
     */
    private fun updateWorthText(cryptoCurrencyWorth: String, currencyWorth: String) {
        getBinding().tvRedPacketWorthCrypto.text = String.format("%s %s", cryptoCurrencyWorth, selectedCurrency)
        getBinding().tvRedPacketWorthCurrency.text = String.format(" ≈ %s %s", currencyWorth, currentPrice!!.currency)
    }

    /**
     * Per-packet value is the amount text divided by quantity, keeping the text's own scale with
     * HALF_UP; "10.00" over 3 gives 3.33, and "10" over 3 gives 3. In coin mode this per-packet
     * value is in coin units and is compared with singleMaxCrypto.
     */
    private fun onQuantityChanged(quantity: Int) {
        var singleWorthCurrency = BigDecimal.ZERO
        if (quantity > 0 && getBinding().etAmount.text.toString().isNotEmpty()) {
            singleWorthCurrency =
                BigDecimal(getBinding().etAmount.text.toString())
                    .divide(BigDecimal(quantity), RoundingMode.HALF_UP)
        }
        // The quantity cap takes priority over the per-packet check, so only one quantity message
        // shows at a time.
        if (quantity > maxQuantity) {
            getBinding().tvQuantityError.visibility = View.VISIBLE
            getBinding().tvQuantityError.text =
                getString(R.string.red_packet_quantity_max_limit, maxQuantity.toString())
        } else {
            if (isCryptoInputMode && singleMaxCrypto != null && singleWorthCurrency > singleMaxCrypto) {
                getBinding().tvQuantityError.visibility = View.VISIBLE
                getBinding().tvQuantityError.text =
                    getString(
                        R.string.red_packet_single_max_limit,
                        singleMaxCrypto!!.toPlainString(),
                        selectedCurrency
                    )
            } else if (!isCryptoInputMode && singleMaxCurrency != null && singleWorthCurrency > singleMaxCurrency) {
                getBinding().tvQuantityError.visibility = View.VISIBLE
                getBinding().tvQuantityError.text =
                    getString(
                        R.string.red_packet_single_max_limit,
                        singleMaxCurrency!!.toPlainString(),
                        getString(R.string.red_packet_currency_unit)
                    )
            } else {
                getBinding().tvQuantityError.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The argument is in coin units in coin mode and in fiat in fiat mode, matching the limit set
     * it is compared with. Checks run in order: minimum, then maximum, then per-packet maximum.
     * For example, 100.00 fiat over quantity 3 gives a per-packet value of 33.33. An empty or zero
     * quantity gives a per-packet value of 0.
     */
    private fun checkAmountLimits(worthCurrency: BigDecimal) {
        var singleWorthCurrency = BigDecimal.ZERO
        if (getBinding().etRedPackQuantity.text.toString().isNotEmpty()) {
            val quantity = BigDecimal(getBinding().etRedPackQuantity.text.toString())
            if (BigDecimal.ZERO.compareTo(quantity) != 0) {
                singleWorthCurrency = worthCurrency.divide(quantity, RoundingMode.HALF_UP)
            }
        }
        if (isCryptoInputMode) {
            if ((worthCurrency < minAmountCrypto)) {
                getBinding().tvAmountError.text =
                    getString(
                        R.string.red_packet_amount_min_limit,
                        minAmountCrypto!!.toPlainString(),
                        selectedCurrency
                    )
                getBinding().tvAmountError.visibility = View.VISIBLE
            } else if (worthCurrency > maxAmountCrypto) {
                getBinding().tvAmountError.text =
                    getString(
                        R.string.red_packet_amount_max_limit,
                        maxAmountCrypto!!.toPlainString(),
                        selectedCurrency
                    )
                getBinding().tvAmountError.visibility = View.VISIBLE
            } else if (singleWorthCurrency > singleMaxCrypto) {
                getBinding().tvAmountError.visibility = View.INVISIBLE
                getBinding().tvQuantityError.visibility = View.VISIBLE
                getBinding().tvQuantityError.text =
                    getString(
                        R.string.red_packet_single_max_limit,
                        singleMaxCrypto!!.toPlainString(),
                        selectedCurrency
                    )
            } else {
                getBinding().tvAmountError.visibility = View.INVISIBLE
                getBinding().tvQuantityError.visibility = View.INVISIBLE
            }
        } else {
            if (worthCurrency < minAmountCurrency) {
                getBinding().tvAmountError.text =
                    getString(
                        R.string.red_packet_amount_min_limit,
                        minAmountCurrency!!.toPlainString(),
                        getString(R.string.red_packet_currency_unit)
                    )
                getBinding().tvAmountError.visibility = View.VISIBLE
            } else if (worthCurrency > maxAmountCurrency) {
                getBinding().tvAmountError.text =
                    getString(
                        R.string.red_packet_amount_max_limit,
                        maxAmountCurrency!!.toPlainString(),
                        getString(R.string.red_packet_currency_unit)
                    )
                getBinding().tvAmountError.visibility = View.VISIBLE
            } else if (singleWorthCurrency > singleMaxCurrency) {
                getBinding().tvAmountError.visibility = View.INVISIBLE
                getBinding().tvQuantityError.visibility = View.VISIBLE
                getBinding().tvQuantityError.text =
                    getString(
                        R.string.red_packet_single_max_limit,
                        singleMaxCurrency!!.toPlainString(),
                        getString(R.string.red_packet_currency_unit)
                    )
            } else {
                getBinding().tvAmountError.visibility = View.INVISIBLE
                getBinding().tvQuantityError.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The button is enabled only when neither error view is VISIBLE (INVISIBLE counts as clear)
     * and both fields hold non-zero numbers.
     */
    private fun updateSubmitButton(): Unit {
        val canSubmit = ((getBinding().tvAmountError.visibility != View.VISIBLE) && getBinding().etAmount.text.isNotEmpty() &&
                (getBinding().etAmount.text.toString()
                    .toDouble() != 0.0) && (getBinding().tvQuantityError.visibility != View.VISIBLE) && getBinding().etRedPackQuantity.text.isNotEmpty() &&
                getBinding().etRedPackQuantity.text.toString().toDouble() != 0.0)
        getBinding().btnSend.isEnabled = canSubmit
    }

    /**
     * Flips the input mode and clears the amount, worth and ticket, since the old amount has the
     * wrong unit. The quantity field is left untouched. Clearing the text also fires the debounced
     * amount watcher, which hides the amount error again.
     */
    private fun toggleInputMode() {
        val cryptoScale = CryptoUtils.getScale(selectedCurrency)
        redPacketWorth = valueOf(0L, cryptoScale)
        getBinding().etAmount.setText("")
        getBinding().tvAmountError.visibility = View.INVISIBLE
        ticketId = null
        if (isCryptoInputMode) {
            getBinding().btnSwitchMode.setText(R.string.red_packet_switch_number)
            getBinding().tvUnit.setText(R.string.red_packet_currency_unit)
            getBinding().tvLabel.setText(R.string.red_packet_amount)
            getBinding().etAmount.setHint(R.string.red_packet_input_amount)
            getBinding().etAmount.filters = arrayOf(NumberValueFilter().setScale(2))
            isCryptoInputMode = false
        } else {
            getBinding().btnSwitchMode.setText(R.string.red_packet_switch_amount)
            getBinding().tvUnit.text = selectedCurrency
            getBinding().tvLabel.setText(R.string.red_packet_crypto_currency_numbers)
            getBinding().etAmount.setHint(R.string.red_packet_input_qty)
            getBinding().etAmount.filters = arrayOf(NumberValueFilter().setScale(cryptoScale))
            isCryptoInputMode = true
        }
    }

    /** 法币单位的价值 转为币单位的价值  */
    private fun convertToCrypto(price: String?, currencyQuantity: BigDecimal?): BigDecimal {
        return try {
            currencyQuantity!!.divide(
                BigDecimal(price.orEmpty()),
                CryptoUtils.getScale(selectedCurrency),
                RoundingMode.HALF_UP
            )
        } catch (e: Exception) {
            valueOf(0L, CryptoUtils.getScale(selectedCurrency))
        }
    }

    /** 币单位的价值 转为法币单位的价值  */
    private fun convertToCurrency(price: String?, cryptoCurrencyQuantity: BigDecimal?): BigDecimal {
        return try {
            BigDecimal(price.orEmpty()).multiply(cryptoCurrencyQuantity)
                .setScale(2, RoundingMode.HALF_UP)
        } catch (e: Exception) {
            valueOf(0L, 2)
        }
    }

    /**
     * Both the price fetch and the send flow drive this same loading dialog.
     */
    private fun updateLoadingState(active: Boolean) {
        if (active) {
            showLoadingDialog()
        } else {
            dismissLoadingDialog()
        }
    }
}
