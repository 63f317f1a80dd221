/*
 * Drives the screen for withdrawing one crypto asset to an outside address. It builds one radio
 * button per chain for the coin from remote config and keeps fee, limit and memo-row state in step
 * with the chosen chain. The address, tag and quantity fields feed fee queries, the fiat-amount
 * conversion and an arrival preview through view-model LiveData. Submitting checks the payment
 * password, the address and the amount against the balance, may warn about a repeated withdrawal,
 * and then authenticates by biometric signature or password before the request flow is collected.
 * State restored from a saved bundle refills the fields before the chain buttons are built.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.zxing.integration.android.IntentIntegrator
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.biometric.BiometricNonceResponse
import com.jalnevik.coincola.bean.common.ActionMenu
import com.jalnevik.coincola.bean.config.TokenType
import com.jalnevik.coincola.bean.wallet.AddressBookBean
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.OutGoingBean
import com.jalnevik.coincola.bean.wallet.WithdrawBean
import com.jalnevik.coincola.bean.wallet.WithdrawInfoBean
import com.jalnevik.coincola.bean.wallet.WithdrawTransferable
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.config.RemoteConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.CryptoCurrencyPriceResponse
import com.jalnevik.coincola.model.repository.otc.OtcMarketRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.support.view.dialog.UnifiedAlertDialog
import com.jalnevik.coincola.ui.account.security.SetPaymentPasswordActivity
import com.jalnevik.coincola.ui.common.BarcodeScannerActivity
import com.jalnevik.coincola.ui.wallet.AddressManagerActivity
import com.jalnevik.coincola.ui.wallet.RefreshListener
import com.jalnevik.coincola.ui.wallet.TransferHistoryDetailsActivity
import com.jalnevik.coincola.ui.wallet.adapter.OutGoingAdapter
import com.jalnevik.coincola.ui.wallet.vm.WalletOperatorViewModel
import com.jalnevik.coincola.ui.wallet.vm.WithdrawViewModel
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.InputValidator
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.clicks
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.view.focusChanges
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.view.dialog.ActionMenuDialog
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.view.pop.AlertPopup
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.jalnevik.coincola.databinding.ItemTokenTypeBinding
import com.jalnevik.coincola.databinding.WalletWithdrawBinding
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.regex.Pattern
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession

/**
 * Implements the refresh hook and the payment-password callback, so the password dialog reports
 * back through onPasswordEntered.
 */
class WithdrawFragment : ViewPagerBindingFragmentKT<WalletWithdrawBinding>(), Injectable,
    RefreshListener,
    PaymentPasswordDialog.PasswordInputListener {

    /**
     * Scoped to this fragment; it supplies the fee, fee info, limit, price and outgoing-list
     * LiveData observed in subscribeViewModel.
     */
    private val withdrawViewModel by viewModels<WithdrawViewModel> { ViewModelFactory(this) }

    /**
     * 钱包界面共用viewModel
     */
    internal val walletOperatorViewModel by activityViewModels<WalletOperatorViewModel>()

    /**
     * Set in initView from arguments or saved state, and replaced by the shared asset observer;
     * its available balance bounds the max amount and the compliance check.
     */
    internal lateinit var assetItem: AssetItemBean
    internal lateinit var cryptoCurrency: String// 币种
    /**
     * Sent with every load, fee, outgoing and withdraw request; the value "OTC" also turns on USDT
     * chain detection in checkTokenType.
     */
    internal lateinit var assetType: String
    private var outGoingAdapter: OutGoingAdapter? = null
    /**
     * Cached fee and transferable balance; set from each fee result and cleared on a chain change
     * so getWithdrawTransferable falls back to the fee info.
     */
    private var withdrawTransferable: WithdrawTransferable? = null
    /**
     * Lazy because requireActivity only works once the fragment is attached.
     */
    internal val biometricHelper by lazy {
        BiometricHelper(requireActivity() as BaseActivity)
    }

    /**
     * Held so onPasswordEntered can show an error on the open dialog.
     */
    internal var assertsPasswordDialog: PaymentPasswordDialog? = null

    @Inject
    lateinit var otcMarketRepository: OtcMarketRepository
    /**
     * Latest price from the view model; while it is null both fiat conversions return an empty
     * string.
     */
    private var cryptoCurrencyPrice: CryptoCurrencyPriceResponse? = null
    /**
     * The fiat currency for the amount field; it stays null when the locale is not English, so no
     * price is queried.
     */
    private var currentCurrency: String? = null

    private lateinit var tokenTypes: List<TokenType>
    /**
     * Always one of tokenTypes; its key is what the tokenType property returns for all requests.
     */
    private lateinit var selectedTokenType: TokenType // 当前选中的链类型
    private lateinit var remoteConfig: RemoteConfig


    /**
     * Both scan launchers read the "SCAN_RESULT" extra; a cancelled scan without data changes
     * nothing.
     */
    private val scanAddressLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        result.data?.getStringExtra("SCAN_RESULT")?.let { address ->
            setAddress(address)
        }
    }
    private val scanTagLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        result.data?.getStringExtra("SCAN_RESULT")?.let { tag ->
            setAddressTag(tag)
        }
    }

    /**
     * Fills the form from a saved address-book entry.
     */
    private val addressManageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        result.data?.getParcelableExtra<AddressBookBean>("Address")?.let { address ->
            // 设置地址
            setTokenType(address.token_type)
            // The chain is applied first; setAddress then runs checkTokenType, which for USDT in
            // OTC may pick the chain again from the address format.
            setAddress(address.address)
            setAddressTag(address.tag)
        }
    }
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> WalletWithdrawBinding
        get() = BindingInflater::inflateBinding

    /**
     * Restores or reads the asset, builds the chain buttons, wires every input and click, then
     * starts the first loads. The checked-change listener is attached only after the default
     * button is checked, so that first check does not run it; this is why the scale filter, memo
     * row, limit and withdraw info are set up by hand further down.
     */
    override fun initView(view: View?, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            assetItem = requireArguments().getParcelable(EXTRA_ASSET_ITEM)!!
            cryptoCurrency = assetItem.cryptoCurrency
            assetType = requireArguments().getString(EXTRA_ASSET_TYPE)!!
        } else {
            assetItem = savedInstanceState.getParcelable(EXTRA_ASSET_ITEM)!!
            cryptoCurrency = assetItem.cryptoCurrency
            assetType = savedInstanceState.getString(EXTRA_ASSET_TYPE)!!
            setAddress(savedInstanceState.getString(EXTRA_WITHDRAW_ADDRESS))
            setAddressTag(savedInstanceState.getString(EXTRA_WITHDRAW_ADDRESS_TAG))
            setAmount(savedInstanceState.getString(EXTRA_WITHDRAW_AMOUNT))
            setRemark(savedInstanceState.getString(EXTRA_WITHDRAW_REMARK))
        }
        // 当前选中币种
        binding!!.tvCoin.text = cryptoCurrency
        // 加载所有链类型
        tokenTypes = remoteConfig.getTokenTypes(cryptoCurrency)
        // 加载默认链类型
        selectedTokenType = tokenTypes.firstOrNull { it.isDefault } ?: tokenTypes.first()
        // 动态创建链类型按钮
        binding!!.rgTokenType.removeAllViews()
        // Holds the view id of the button whose type is marked default; if none is, the first
        // button is checked.
        var defChecked: Int? = null
        tokenTypes.forEachIndexed { index, type ->
            val rb = ItemTokenTypeBinding.inflate(layoutInflater, binding!!.rgTokenType, false)
            rb.root.text = type.chainName
            rb.root.isChecked = false
            rb.root.tag = type
            // Only the first button has no left margin; each later one gets 20dp so the row is
            // spaced.
            if (index == 0) {
                binding?.rgTokenType?.addView(rb.root)
            } else {
                rb.root.layoutParams = (rb.root.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = SystemUtils.dip2px(20f)
                }
                binding!!.rgTokenType.addView(rb.root)
            }
            if (type.isDefault) {
                defChecked = rb.root.id
            }
        }
        // 设置默认选中链类型（如果有配置默认值）
        binding?.rgTokenType?.check(defChecked ?: binding!!.rgTokenType.getChildAt(0).id)

        // Runs whenever the user or setTokenType picks another chain.
        binding?.rgTokenType?.setOnCheckedChangeListener { group, checkedId ->
            val type = binding!!.rgTokenType.findViewById<View>(checkedId).tag as TokenType
            selectedTokenType = type
            // Each chain may allow a different number of decimals, so the input filter is
            // replaced.
            val scale = remoteConfig.getDecimalScale(cryptoCurrency, selectedTokenType.key)
            binding!!.etQuantity.filters = arrayOf(
                NumberValueFilter().setScale(scale)
            )
            binding!!.etQuantity.run {
                // Trims existing input to the new scale, rounding down: "1.23456" with scale 2
                // becomes "1.23". Unparsable text is left as it is.
                if (length() > 0) {
                    try {
                        val qty = binding!!.etQuantity.text?.toString() ?: "0"
                        binding!!.etQuantity.setText(
                            BigDecimal(qty).setScale(
                                scale,
                                RoundingMode.FLOOR
                            ).toPlainString()
                        )
                        binding!!.etQuantity.postSetSelection(binding!!.etQuantity.length())
                    } catch (_: Exception) {
                    }
                }
            }
            // 提币限额查询
            withdrawViewModel.loadTokenLimit(cryptoCurrency, type.key)
            // Clears the cached fee so nothing from the old chain is used until the new fee
            // arrives.
            setWithdrawTransferable(null)
            requestWithdrawFee()
            withdrawViewModel.loadWithdrawInfo(cryptoCurrency, assetType, tokenType)
            showAddressTag()
            SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId)
        }

        val scale = remoteConfig.getDecimalScale(cryptoCurrency, selectedTokenType.key)
        binding!!.etQuantity.filters = arrayOf(
            NumberValueFilter().setScale(scale)
        )

        showAddressTag()

        // Address and tag edits are merged and debounced by 500 ms, so the fee is queried once the
        // typing stops, not on every keystroke.
        listOf(
            binding!!.etAddress.doAfterTextChangeFlow(),
            binding!!.etAddressTag.doAfterTextChangeFlow()
        ).merge().debounce(500)  // 防抖
            .onEach {
                binding?.btnWithdraw?.isEnabled = checkInputComplete()
                requestWithdrawFee()
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding!!.etQuantity.addTextChangedListener(quantityTextWatcher)
        // Records which field the user is typing in; the value goes to the tracker when withdraw
        // is tapped.
        binding!!.etQuantity.focusChanges(viewLifecycleOwner.lifecycleScope) { hasFocus ->
            if (hasFocus) inputType = "currency_amount"
        }

        // 扫描地址
        binding!!.ivScanAddress.setOnClickListener { v ->
            val intentIntegrator =
                IntentIntegrator(activity).setCaptureActivity(BarcodeScannerActivity::class.java)
                    .createScanIntent()
            // The ZXing scan intent opens the custom capture activity; the result comes back in
            // scanAddressLauncher.
            scanAddressLauncher.launch(intentIntegrator)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // 扫描标签
        binding!!.ivScanTag.setOnClickListener { v ->
            val intentIntegrator =
                IntentIntegrator(activity).setCaptureActivity(BarcodeScannerActivity::class.java)
                    .createScanIntent()
            scanTagLauncher.launch(intentIntegrator)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // 确认提币事件
        binding!!.btnWithdraw.setOnClickListener { v ->
            currentCurrency?.let { EventTracker2.track(inputType, it) }
            // A withdrawal needs a payment password, so the user is sent to set one and the submit
            // stops.
            if (!UserSession.getInstance().hasPaymentPassword()) {
                show(getString(R.string.please_set_asset_password))
                ActivityNavigator.start(
                    requireContext(),
                    SetPaymentPasswordActivity.buildIntent(requireContext())
                )
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
                return@setOnClickListener
            }
            // The address is sanitized, checked for the coin's format, and then written back so
            // the field shows exactly what will be sent.
            val sanitizeAddress = InputValidator.sanitizeAddress(address)
            if (!CryptoUtils.checkAddress(cryptoCurrency, sanitizeAddress)) {
                show(getString(R.string.wallet_withdraw_send_address_error))
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
                return@setOnClickListener
            }
            binding!!.etAddress.setText(sanitizeAddress)
            // The fee is subtracted here: input "1.5" with fee 0.1 becomes "1.4", and this net
            // value is what the checks and the request use.
            val inputQuantity = calculateWithdrawActuallyArrived(binding!!.etQuantity.text.toString())
            if (!inputQuantityCompliance(inputQuantity)) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
                return@setOnClickListener
            }
            // A true result means the repeat-warning dialog took over and calls
            // authenticatePayment from its continue button.
            if (!alertWithdrawWarmPrompt(
                    sanitizeAddress,
                    addressTag,
                    inputQuantity,
                    remark
                )
            ) {
                authenticatePayment(sanitizeAddress, addressTag, inputQuantity, remark)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // 地址管理事件
        binding!!.ivAddressManage.setOnClickListener { v ->
            if (UserSession.getInstance().hasPaymentPassword()) {
                val intent = AddressManagerActivity.newIntent(requireContext(), cryptoCurrency)
                addressManageLauncher.launch(intent)
            } else {
                ActivityNavigator.start(
                    requireContext(),
                    SetPaymentPasswordActivity.buildIntent(requireContext())
                )
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // 填入全部可用数量
        binding!!.tvMaxAmount.setOnClickListener { v ->
            val tokenType = tokenType
            val scale = remoteConfig.getDecimalScale(cryptoCurrency, tokenType)
            binding!!.etQuantity.setText(
                BigDecimal(assetItem.available).setScale(
                    scale,
                    RoundingMode.FLOOR
                ).toPlainString()
            )
            binding!!.etQuantity.postSetSelection(binding!!.etQuantity.length())
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        binding!!.tvRefresh.setOnClickListener { v ->
            requestOutgoingWithDraw()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // 查看提币帮助
        binding!!.ivTokenHelp.setOnClickListener { v ->
            val tokenType = tokenType
            val info = remoteConfig.getWithdrawNote(cryptoCurrency, tokenType)
            // The resource text mentions BTC, so it is replaced with the current coin.
            val withdrawPromptDetail =
                getString(R.string.wallet_withdraw_prompt_detail, info)
                    .replace("BTC", cryptoCurrency)
            showTips(v, getString(R.string.warm_tips), withdrawPromptDetail)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // 查看链类型帮助
        binding!!.ivTokenTypeHelp.setOnClickListener { v ->
            showTips(
                v,
                getString(R.string.warm_tips),
                getString(R.string.wallet_prompt_token_type)
            )
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // Tints the help icon with the tips text color so it matches the text next to it.
        val vectorDrawableCompat =
            VectorDrawableCompat.create(resources, R.drawable.vector_question, null)
        vectorDrawableCompat?.let {
            it.setTint(binding!!.tvTips.textColors.defaultColor)
            binding!!.ivTokenHelp.setImageDrawable(it)
        }

        // The fiat amount field and the USD/NGN switch appear only for English; USD is preselected
        // with a two-decimal filter.
        if (TextUtils.equals("en", LocaleUtils.getLanguage(requireContext()))) {
            binding!!.laCurrencySwitch.visibility = View.VISIBLE
            binding!!.tvSwitchCurrency.text = "USD"
            currentCurrency = "USD"
            binding!!.etAmountCurrency.filters =
                arrayOf(NumberValueFilter().setScale(2))
            listOf(
                binding!!.tvSwitchCurrency.clicks(),
                binding!!.ivArrow.clicks(),
            ).merge().onEach {
                showCurrencySwitchWindow()
            }.launchIn(viewLifecycleOwner.lifecycleScope)
            binding!!.etAmountCurrency.focusChanges(viewLifecycleOwner.lifecycleScope) { hasFocus ->
                if (hasFocus) inputType = "amount"
            }
            binding!!.etAmountCurrency.addTextChangedListener(amountTextWatcher)
        } else {
            currentCurrency = null
            binding!!.laCurrencySwitch.visibility = View.GONE
        }
        // Placeholders stay until the fee and fee info arrive through the observers.
        setWithdrawFee("--")
        setActualQuantity("--")
        subscribeViewModel()
        requestOutgoingWithDraw()
        queryCurrencyPrice(currentCurrency)
        setWithdrawPrompt("--", "--")
        // 提币限额查询
        withdrawViewModel.loadTokenLimit(cryptoCurrency, tokenType)
        withdrawViewModel.loadWithdrawInfo(cryptoCurrency, assetType, tokenType)
    }

    /**
     * initView reads remoteConfig, so it is set here; onCreate runs before the fragment's view
     * exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        remoteConfig = AppConfig.instance.remoteConfig
    }

    /**
     * The bundle is the one built in showPasswordInputDialog, so the request uses exactly the
     * values confirmed before the dialog opened. An empty password leaves the dialog open with an
     * error.
     */
    override fun onPasswordEntered(password: String, extra: Bundle?) {
        if (password.isNotEmpty()) {
            extra?.let { bundle ->
                requestWithdraw(
                    address = bundle.getString(EXTRA_WITHDRAW_ADDRESS, ""),
                    tag = bundle.getString(EXTRA_WITHDRAW_ADDRESS_TAG),
                    quantity = bundle.getString(EXTRA_WITHDRAW_QUANTITY, ""),
                    remark = bundle.getString(EXTRA_WITHDRAW_REMARK, ""),
                    password = password,
                    guided = bundle.getBoolean(EXTRA_GUIDED, true)
                )
            }
        } else {
            assertsPasswordDialog?.setError(getString(R.string.account_assert_password_btc))
        }
    }

    /**
     * Shows the net amount followed by the coin symbol; "--" is used before a fee is known.
     */
    @SuppressLint("SetTextI18n")
    private fun setActualQuantity(actuallyArrived: String) {
        binding?.tvActualQuantity?.text = "$actuallyArrived ${assetItem.cryptoCurrency}"
    }

    /**
     * 设置收款地址
     */
    private fun setAddress(address: String?) {
        // A null address clears the field; the address is then checked for USDT chain detection.
        binding?.etAddress?.setText(address ?: "")
        checkTokenType(address)
    }

    /**
     * 设置标签
     */
    private fun setAddressTag(tag: String?) {
        // Empty tags are ignored, so a restored hidden memo row, saved as "", does not clear the
        // field.
        if (TextUtils.isEmpty(tag)) return
        binding?.etAddressTag?.setText(tag)
    }

    /**
     * 设置数量
     */
    private fun setAmount(amount: String?) {
        binding?.etQuantity?.setText(amount)
    }

    /**
     * Shows the empty view and stops list flinging when there are no records; the adapter is
     * created once and then only given new data.
     */
    private fun setOutgoingWithDrawData(outGoingBeanList: List<OutGoingBean>?) {
        if (!outGoingBeanList.isNullOrEmpty()) {
            binding?.llEmpty?.visibility = View.GONE
            binding?.lvOutGoing?.setVelocityScale(8F)
        } else {
            binding?.llEmpty?.visibility = View.VISIBLE
            binding?.lvOutGoing?.setVelocityScale(0F)
        }
        if (outGoingAdapter == null) {
            outGoingAdapter = OutGoingAdapter(requireContext(), outGoingBeanList, cryptoCurrency)
            binding?.lvOutGoing?.adapter = outGoingAdapter
        } else {
            outGoingAdapter!!.setData(outGoingBeanList)
        }
        // The listener is set again on each update; the tapped record is resolved through the
        // adapter by position.
        binding?.lvOutGoing?.setOnItemClickListener { parent, view, position, _ ->
            val outGoingBean = outGoingAdapter!!.getItem(position)
            gotoTransferHistoryDetails(outGoingBean)
            SensorsDataAutoTrackHelper.trackListView(parent, view, position)
        }
    }

    /**
     * Loads the full transfer record before opening the details screen, with a loading dialog
     * shown for the whole call.
     */
    private fun gotoTransferHistoryDetails(outGoingBean: OutGoingBean) {
        viewLifecycleOwner.lifecycleScope.launch {
            showLoadingDialog()
            RetrofitClient.instance.execute {
                val response = TransferDetailContinuation(
                    RetrofitClient.instance.apiService, this@WithdrawFragment, outGoingBean
                )
                // A failed response is turned into an exception, so its message reaches onFailure
                // and is shown.
                if (response.success) {
                    response.data!!
                } else {
                    throw Exception(response.message)
                }
            }?.onSuccess { transferBean ->
                dismissLoadingDialog()
                startActivity(
                    TransferHistoryDetailsActivity.newIntent(
                        requireContext(),
                        transferBean,
                        assetType
                    )
                )
            }?.onFailure { error ->
                dismissLoadingDialog()
                show(error.message)
            }
        }
    }


    /**
     * 设置备注
     */
    private fun setRemark(remark: String?) {
        binding?.etRemark?.setText(remark)
    }

    /**
     * 设置链类型
     */
    private fun setTokenType(tokenType: String?) {
        if (TextUtils.isEmpty(tokenType)) return

        binding?.rgTokenType?.children?.forEach {
            // 按钮的tag是TokenType，按其key匹配
            if ((it.tag as? TokenType)?.key == tokenType) binding?.rgTokenType?.check(it.id)
        }
    }

    /**
     * Besides showing the fee, recomputes the net amount: input "1.5" with fee "0.0005" gives
     * "1.4995", and a negative result shows "0". When the fee is not numeric, such as "--", the
     * net amount is left unchanged.
     */
    @SuppressLint("SetTextI18n")
    private fun setWithdrawFee(withdrawFee: String) {
        binding?.tvFee?.let { it.text = "$withdrawFee ${assetItem.cryptoCurrency}" }
        val inputAmount = amount.trim()
        val fee = try {
            BigDecimal(withdrawFee)
        } catch (e: NumberFormatException) {
            null
        }
        if (inputAmount.isNotEmpty() && fee != null) {
            val actuallyArrived = BigDecimal(inputAmount).subtract(fee)
            val actuallyArrivedString =
                if (actuallyArrived.signum() < 0) {
                    "0"
                } else {
                    actuallyArrived.toPlainString()
                }
            setActualQuantity(actuallyArrivedString)
        }
    }

    /**
     * 设置提币提示
     */
    private fun setWithdrawPrompt(dustAmount: String, fee: String) {
        val withdrawPromptPlaceHolder: String = try {
            val feeBigDecimal = BigDecimal(fee)
            BigDecimal(dustAmount).add(feeBigDecimal).toPlainString()
        } catch (e: Exception) {
            "--"
        }
        val withdrawPrompt = getString(R.string.wallet_withdraw_prompt, withdrawPromptPlaceHolder, fee)
            .replace("BTC", cryptoCurrency)
        // Needed for the clickable span from generateSp to react to taps.
        binding?.tvWithdrawPrompt?.movementMethod = LinkMovementMethod.getInstance()
        binding?.tvWithdrawPrompt?.text =
            generateSp(withdrawPrompt, getString(R.string.wallet_withdraw_prompt_link_text))
        // The quantity hint reuses the same minimum value.
        binding?.etQuantity?.hint = getString(
            R.string.wallet_withdraw_input_correct_number_withdraw,
            withdrawPromptPlaceHolder,
            ""
        )
    }

    /**
     * Observers are tied to the fragment's lifecycle. The order between the fee and fee-info
     * results does not matter, because each path fills in what the other may not have set.
     */
    private fun subscribeViewModel() {
        walletOperatorViewModel.getAssetData().observe(this) { item ->
            assetItem = item as AssetItemBean
        }
        // Each fee result rebuilds the cached transferable; a null fee clears it.
        withdrawViewModel.feeAmount().observe(this) { fee ->
            setWithdrawTransferable(calculateWithdrawTransferable(fee))
            fee?.let {
                setWithdrawFee(it.toPlainString())
                withdrawViewModel.withdrawFeeInfo().value?.let { withdrawFeeInfo ->
                    setWithdrawPrompt(
                        withdrawFeeInfo.dust_amount,
                        fee.toPlainString()
                    )
                }
            }
        }
        withdrawViewModel.outGoingList().observe(this) { outGoing ->
            setOutgoingWithDrawData(outGoing)
        }
        withdrawViewModel.cryptoPrice().observe(this) {
            cryptoCurrencyPrice = it
        }
        // Shows the prompt from the fee info; the fee text is shown from here only while no
        // queried fee exists, so a queried fee is never overwritten.
        withdrawViewModel.withdrawFeeInfo().observe(this) {
            setWithdrawPrompt(
                it.dust_amount,
                it.fee
            )
            if (withdrawViewModel.feeAmount().value == null) {
                setWithdrawFee(it.fee)
            }
        }
        // A limit is shown only when it belongs to the selected chain or is marked "NONE", so a
        // late answer for a chain no longer selected stays hidden.
        withdrawViewModel.limitInfo().observe(this) {
            if (it != null && (TextUtils.equals(tokenType, it.token_type)
                        || TextUtils.equals("NONE", it.token_type))
            ) {
                binding?.tvLimitInfo?.text = it.limit_info
                binding?.tvLimitInfo?.visibility = View.VISIBLE
            } else {
                binding?.tvLimitInfo?.text = ""
                binding?.tvLimitInfo?.visibility = View.GONE
            }
        }
    }

    private val address: String
        /**
         * 获取收款地址
         */
        get() = binding?.etAddress?.text.toString()
    /**
     * A tag only counts while the memo row is visible; otherwise "" is used for fees, submit and
     * saved state.
     */
    private val addressTag: String?
        // A hidden memo row gives no tag.
        get() = if (binding?.laAddressTag?.visibility == View.VISIBLE) binding?.etAddressTag?.text?.toString() else ""
    internal val amount: String
        get() = binding?.etQuantity?.text.toString()
    private val remark: String
        get() = binding?.etRemark?.text.toString()
    private val tokenType: String
        get() = selectedTokenType.key


    /**
     * Warns when the same address, tag and quantity were submitted less than 30 minutes ago (30 ×
     * 60 × 1000 = 1,800,000 ms). Returns true when a dialog is built, so the caller does not
     * authenticate too; only the continue button goes on to authenticatePayment.
     */
    private fun alertWithdrawWarmPrompt(
        address: String,
        tag: String?,
        quantity: String,
        remark: String
    ): Boolean {
        val withdrawCache = UserSession.getInstance().lastWithdrawInfo()
        val withdrawCacheNew = WithdrawInfoBean(address, tag, quantity, System.currentTimeMillis())

        // 30分钟内重复提交相同的提币时提示
        if (withdrawCacheNew == withdrawCache && withdrawCacheNew.timeMillis - withdrawCache.timeMillis < 30 * 60 * 1000) {
            UnifiedAlertDialog.Builder(context)
                .setTitle(getString(R.string.warm_tips))
                .setMessage(getString(R.string.wallet_withdraw_warn))
                .setGravity(GravityCompat.START)
                .setStyle(0)
                .setCancelable2(false)
                .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                    dialog.dismiss()
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                }
                .setPositiveButton(getString(R.string.wallet_withdraw_continue)) { dialog, which ->
                    authenticatePayment(address, tag, quantity, remark)
                    dialog.dismiss()
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                }
                .create()
            return true
        } else {
            return false
        }
    }

    /**
     * Picks the biometric path when it is enabled for payments for this user; otherwise opens the
     * password dialog. In that case guided is true when the device supports biometrics.
     */
    private fun authenticatePayment(
        address: String,
        tag: String?,
        quantity: String,
        remark: String,
    ) {
        lifecycleScope.launch {
            val identifier = biometricHelper.getIdentifier(UserSession.getInstance().userId)
            if (biometricHelper.checkEnable(identifier, "PAYMENT")) {
                openAuthenticate(address, tag, quantity, remark, identifier)
            } else {
                showPasswordInputDialog(
                    address, tag, quantity, remark,
                    biometricHelper.checkBiometricSupport()
                )
            }
        }
    }

    /**
     * 计算实际到账数量
     */
    private fun calculateActualQuantity(quantity: String): String {
        return try {
            val qty = BigDecimal(quantity)
            val fee = (getWithdrawTransferable()?.fee ?: BigDecimal.ZERO)
            val arrived = qty.subtract(fee)
            if (arrived.signum() < 0) "0" else arrived.toPlainString()
        } catch (_: NumberFormatException) {
            "--"
        }
    }

    /**
     * Fiat value rounded up to cents: quantity 0.5 at price 30000.123 is 15000.0615, which shows
     * as 15000.07.
     */
    private fun calculateAmountByQuantity(quantity: String?): String {
        val price = cryptoCurrencyPrice
        return if (!quantity.isNullOrEmpty() && price != null) {
            BigDecimal(quantity).multiply(BigDecimal(price.price))
                .setScale(2, RoundingMode.CEILING).toPlainString()
        } else {
            ""
        }
    }

    /**
     * Coin quantity at the chain's scale, rounded up: 100 at price 30000 with scale 6 is 0.00333…,
     * giving 0.003334.
     */
    private fun calculateQuantityByAmount(amount: String?): String {
        val price = cryptoCurrencyPrice
        return if (!amount.isNullOrEmpty() && price != null) {
            val scale = remoteConfig.getDecimalScale(cryptoCurrency, tokenType)
            BigDecimal(amount).divide(BigDecimal(price.price), scale, RoundingMode.CEILING)
                .toPlainString()
        } else {
            ""
        }
    }

    // 计算币种提币实际到账的数量
    private fun calculateWithdrawActuallyArrived(inputQuantity: String): String {
        return try {
            val quantity = BigDecimal(inputQuantity)
            val withdrawTransferable = getWithdrawTransferable()
            if (withdrawTransferable == null) {
                quantity.toPlainString()
            } else {
                quantity.subtract(withdrawTransferable.fee).toPlainString()
            }
        } catch (e: Exception) {
            inputQuantity
        }
    }

    // 计算币种可用数量
    private fun calculateWithdrawTransferable(withdrawFee: BigDecimal): WithdrawTransferable {
        val scale = CryptoUtils.getScale(cryptoCurrency)
        val remainingTransferableAmount =
            if (assetItem.available == null) {
                BigDecimal.ZERO.setScale(scale)
            } else {
                val available = BigDecimal(assetItem.available)
                val result: BigDecimal =
                    available.setScale(scale, RoundingMode.HALF_UP).subtract(withdrawFee)
                if (result.toDouble() < 0f) {
                    BigDecimal.ZERO.setScale(scale)
                } else {
                    result
                }
            }
        return WithdrawTransferable(withdrawFee, remainingTransferableAmount)
    }

    /**
     * Shows the memo row for the chain now selected; the chain listener runs it on each change.
     */
    private fun showAddressTag() {
        // Memo support and its label come from remote config for the coin and chain; the address
        // clip listener runs USDT chain detection while the row is shown.
        if (remoteConfig.hasTag(cryptoCurrency, tokenType)) {
            val addressTagHint = remoteConfig.getTagName(cryptoCurrency, tokenType)
            binding!!.laAddressTag.visibility = View.VISIBLE
            binding!!.etAddressTag.hint =
                getString(R.string.wallet_hint_send_address_tag, addressTagHint)
            binding!!.tvTagLabel.text = addressTagHint
            binding!!.etAddress.setOnClipListener {
                binding!!.etAddress.text?.let { address -> checkTokenType(address.toString()) }
            }
        } else {
            binding!!.laAddressTag.visibility = View.GONE
        }
    }

    /**
     * 检查输入是否完整
     */
    private fun checkInputComplete(): Boolean {
        val sendAddressLen = binding?.etAddress?.text?.toString()?.length ?: 0
        val quantityLen = binding?.etQuantity?.text?.toString()?.length ?: 0
        return sendAddressLen > 0 && quantityLen > 0
    }

    /**
     * 检查币种链类型是否符合要求
     * 用户输入USDT地址时，自动选择链类型
     */
    private fun checkTokenType(address: String?) {
        if (TextUtils.equals(cryptoCurrency, "USDT")) {
            if ("OTC" == this.assetType) {
                val pattern = Pattern.compile("^0x[0-9a-fA-F]{40}$")
                address?.let {
                    val matcher = pattern.matcher(address)
                    if (matcher.matches()) {
                        setTokenType("ERC20")
                    } else {
                        setTokenType("TRC20")
                    }
                }
            }
        }
    }

    /**
     * Holds "amount" or "currency_amount", set by focus changes and by the watchers.
     */
    private var inputType: String = "amount" // 用户最近输入的字段类型
    private fun setWithdrawTransferable(withdrawTransferable: WithdrawTransferable?) {
        this.withdrawTransferable = withdrawTransferable
    }

    /**
     * Switching the currency queries its price and clears both amount fields, so no value
     * converted at the old price stays.
     */
    private fun showCurrencySwitchWindow() {
        val withdrawMethodList = ArrayList<ActionMenu<String>>()
        withdrawMethodList.add(ActionMenu("USD", "USD"))
        withdrawMethodList.add(ActionMenu("NGN", "NGN"))
        val currencySwitchWindow = ActionMenuDialog(requireContext())
        currencySwitchWindow.setItems(withdrawMethodList)
        currencySwitchWindow.setOnItemClickListener { parent, view, position, id ->
            val name = withdrawMethodList[position].name
            currentCurrency = withdrawMethodList[position].value as String
            queryCurrencyPrice(currentCurrency)
            binding?.tvSwitchCurrency?.text = name
            binding?.etAmountCurrency?.setText("")
            binding?.etQuantity?.setText("")
            currencySwitchWindow.dismiss()
            if (name == "USD") {
                EventTracker.track("withdraw_currency_usd_click")
            } else if (name == "NGN") {
                EventTracker.track("withdraw_currency_ngn_click")
            }
            SensorsDataAutoTrackHelper.trackListView(parent, view, position)
        }
        currencySwitchWindow.show()
    }


    // region 请求接口
    private fun queryCurrencyPrice(currency: String?) {
        // Skipped when no fiat currency is in use, so cryptoCurrencyPrice stays null.
        if (!TextUtils.isEmpty(currency)) {
            withdrawViewModel.queryPrice(cryptoCurrency, currency!!)
        }
    }

    private fun requestOutgoingWithDraw() {
        withdrawViewModel.loadOutgoing(assetType, cryptoCurrency)
    }

    /**
     * 提币操作
     */
    private fun requestWithdraw(
        address: String,
        tag: String?,
        quantity: String,
        remark: String,
        password: String,
        guided: Boolean
    ) {
        // Saved before the request, so the next identical submit inside 30 minutes triggers the
        // repeat warning.
        UserSession.getInstance().saveWithdrawInfo(
            WithdrawInfoBean(address, tag, quantity, System.currentTimeMillis())
        )
        val tokenType = tokenType
        val flow: Flow<BaseResponse<WithdrawBean>> = withdrawViewModel.withdraw(
            address, quantity, cryptoCurrency, remark, password,
            assetType, tag, tokenType
        )
        // WithdrawResponseCollector takes the answer to the password dialog and, after a
        // withdrawal made with the password where biometrics could be used, offers them.
        lifecycleScope.launch {
            // The flow is collected only while the fragment is at least CREATED; guided comes from
            // the password-dialog bundle.
            collectWithdrawRepeatOnLifecycle(Lifecycle.State.CREATED, flow, this@WithdrawFragment, guided)
        }
    }

    internal fun clearText() {
        binding?.etQuantity?.setText("")
        binding?.etRemark?.setText("")
        binding?.etAddress?.setText("")
        binding?.etAddressTag?.setText("")
    }

    /**
     * 请求提币手续费
     */
    private fun requestWithdrawFee() {
        // Without an address no fee can be queried, so the max-amount button is disabled until one
        // is typed.
        val address = address
        if (TextUtils.isEmpty(address)) {
            binding?.tvMaxAmount?.isEnabled = false
            return
        }
        val copy = address
        val tag = addressTag
        val tokenType = tokenType
        withdrawViewModel.queryFee(copy, cryptoCurrency, assetType, tag, tokenType);
        binding?.tvMaxAmount?.isEnabled = true
    }

    /**
     * Same request as requestWithdraw, but it sends the biometric identifier and the signed nonce
     * in place of a password.
     */
    internal fun requestWithdrawFromBio(
        address: String,
        tag: String?,
        quantity: String,
        remark: String,
        identifier: String,
        signData: String,
    ) {
        UserSession.getInstance().saveWithdrawInfo(
            WithdrawInfoBean(address, tag, quantity, System.currentTimeMillis())
        )
        val tokenType = tokenType
        val flow: Flow<BaseResponse<WithdrawBean>> = withdrawViewModel.withdrawWithBio(
            address, quantity, cryptoCurrency, remark, assetType, tag, tokenType,
            identifier, signData
        )
        // The biometric path has no password dialog, so outcomes are shown directly.
        lifecycleScope.launch { collectWithdrawBio(this@WithdrawFragment, flow, identifier) }
    }
    // endregion


    internal fun showPasswordInputDialog(
        address: String, tag: String?, quantity: String,
        remark: String,
        guided: Boolean = true,
    ) {
        // These values go to onPasswordEntered through the dialog's extra bundle.
        val extra =  Bundle()
        extra.putString(EXTRA_WITHDRAW_QUANTITY, quantity)
        extra.putString(EXTRA_WITHDRAW_ADDRESS_TAG, tag)
        extra.putString(EXTRA_WITHDRAW_REMARK, remark)
        extra.putString(EXTRA_WITHDRAW_ADDRESS, address)
        extra.putBoolean(EXTRA_GUIDED, guided)
        assertsPasswordDialog = PaymentPasswordDialog.show(childFragmentManager, extra)
    }

    /**
     * Holds the withdrawal values so the outcome of the biometric prompt can finish the request or
     * fall back to a password.
     */
    private open class WithdrawBiometricCallback(
        protected var fragment: WithdrawFragment,
        val address: String,
        val tag: String?,
        val quantity: String,
        val remark: String,
        val identifier: String,
        val nonceResponse: BiometricNonceResponse
    ) : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            fragment.dismissLoadingDialog()
            // The negative button is labelled as using the password, so pressing it opens the
            // password dialog with the same values; any other error shows its message.
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                // 用户选择使用密码
                fragment.showPasswordInputDialog(address, tag, quantity, remark)
            } else {
                fragment.show(errString.toString())
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            // Nothing is sent when the result has no signature. The nonce is encoded as UTF-8,
            // signed, and sent as Base64 with no line breaks.
            result.cryptoObject?.signature?.apply {
                // 用生物识别密钥对服务端下发的nonce签名
                update(nonceResponse.nonce.toByteArray())
                fragment.requestWithdrawFromBio(
                    address, tag, quantity, remark,
                    identifier, Base64.encodeToString(sign(), Base64.NO_WRAP)
                )
            }
        }
    }

    /**
     * Makes each occurrence of linkText clickable in blue, opening the minimum deposit and fee
     * page; the search restarts just past the end of each match.
     */
    private fun generateSp(text: String, linkText: String): SpannableString {
        val ss = SpannableString(text)
        var startIndex = 0
        var index: Int
        while (text.indexOf(linkText, startIndex).also { index = it } > -1) {
            startIndex = index + linkText.length
            ss.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        UrlRouter.open(
                            requireContext(),
                            ActivityContentHelper.baseUrl() + "w/minimum-deposit-withdrawal-and-handling-fee"
                        )
                        SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = ContextCompat.getColor(requireContext(), R.color.blue_primary)
                    }
                }, index, startIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return ss
    }

    /**
     * Fiat to coin. The quantity watcher is removed while the quantity is set, so the two fields
     * do not keep updating each other.
     */
    internal val amountTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                binding?.etQuantity?.removeTextChangedListener(quantityTextWatcher);
                val quantity = calculateQuantityByAmount(it.toString());
                binding?.etQuantity?.setText(quantity)
                setActualQuantity(calculateActualQuantity(quantity))
                inputType = "amount";
                binding?.etQuantity?.addTextChangedListener(quantityTextWatcher)
            }
        }
    }

    /**
     * Coin to fiat. It removes the amount watcher for the same reason, and it also refreshes the
     * button state and the net-amount preview.
     */
    internal val quantityTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                binding?.etAmountCurrency?.removeTextChangedListener(amountTextWatcher)
                binding?.etAmountCurrency?.setText(calculateAmountByQuantity(it.toString()))
                binding?.btnWithdraw?.isEnabled = checkInputComplete()
                setActualQuantity(calculateActualQuantity(it.toString()))
                inputType = "currency_amount"
                binding?.etAmountCurrency?.addTextChangedListener(amountTextWatcher)
            }
        }
    }

    /**
     * Checks the net quantity from calculateWithdrawActuallyArrived. Unparsable input fails, and
     * if the fee or fee info is not loaded yet the check passes. Otherwise the net must reach
     * dust_amount and net plus fee must not exceed the balance. Example: input 1.0, fee 0.0005,
     * dust 0.001 gives net 0.9995, which passes the minimum, and 1.0 is compared with the balance.
     */
    private fun inputQuantityCompliance(quantity: String): Boolean {
        val quantityValue = try {
            BigDecimal(quantity)
        } catch (_: Exception) {
            show(getString(R.string.wallet_withdraw_please_input_qty))
            return false
        }
        val withdrawTransferable = getWithdrawTransferable() ?: return true

        val withdrawFeeInfoBean = withdrawViewModel.withdrawFeeInfo().value ?: return true

        val totalTransferableValue = try {
            quantityValue.add(withdrawTransferable.fee)
        } catch (e: Exception) {
            quantityValue
        }

        // The error message shows dust plus fee, matching the hint from setWithdrawPrompt, even
        // though the comparison uses only dust.
        val dustAmountValue = try {
            BigDecimal(withdrawFeeInfoBean.dust_amount).add(withdrawTransferable.fee)
        } catch (e: Exception) {
            BigDecimal.ZERO
        }
        // 币种最小提币数量
        val minWithdrawQtyValue = withdrawFeeInfoBean.dust_amount.toFloat()
        if (quantityValue.toFloat() < minWithdrawQtyValue) {
            show(
                getString(
                    R.string.wallet_withdraw_input_correct_number_withdraw,
                    dustAmountValue.toPlainString(),
                    assetItem.cryptoCurrency
                )
            )
            return false
        }
        // 判断币种是否足够
        val available = assetItem.available
        if (totalTransferableValue > BigDecimal(available)) {
            show(getString(R.string.wallet_available_not_enough))
            return false
        }
        return true
    }

    /**
     * Fetches a server nonce and, if that works, shows the biometric prompt with a callback that
     * signs it; a failure shows the error message. The loading dialog is dismissed after either
     * outcome.
     */
    private suspend fun openAuthenticate(
        address: String, tag: String?, quantity: String,
        remark: String, identifier: String
    ) {
        showLoadingDialog()
        val nonceResp = BiometricNonceFetcher(lifecycleScope, identifier)
        nonceResp.onSuccess { resp ->
            biometricHelper.showBiometricPrompt(
                getString(R.string.biometric_payment_title),
                getString(R.string.biometric_payment_desc),
                getString(R.string.bio_dialog_use_password),
                com.jalnevik.coincola.ui.wallet.fragment.WithdrawBiometricCallback(
                    this, address, quantity, remark, tag, identifier,
                    resp
                ),
            )
        }
        nonceResp.exceptionOrNull()?.run {
            show(message)
        }
        dismissLoadingDialog()
    }

    /**
     * Returns the cached value when present. Otherwise it derives one from the fee info's fee,
     * rounded HALF_UP to the coin's scale, without storing it; it returns null until both the
     * balance and the fee info exist.
     */
    private fun getWithdrawTransferable(): WithdrawTransferable? {
        var withdrawTransferable = this.withdrawTransferable
        if (withdrawTransferable != null) return withdrawTransferable
        val withdrawFeeInfo = withdrawViewModel.withdrawFeeInfo().value
        return if (assetItem.available == null || withdrawFeeInfo == null) {
            null
        } else {
            val withdrawFee = BigDecimal(withdrawFeeInfo.fee)
            withdrawTransferable =
                calculateWithdrawTransferable(
                    withdrawFee.setScale(
                        CryptoUtils.getScale(cryptoCurrency),
                        RoundingMode.HALF_UP
                    )
                )
            withdrawTransferable
        }
    }

    private fun showTips(rootView: View, title: String, content: String) {
        AlertPopup.show(activity, rootView, title, content, -10)
    }

    /**
     * Reloads the outgoing list, fee, price and chain limit; withdraw info is not reloaded here.
     */
    override fun onRefresh() {
        requestOutgoingWithDraw()
        requestWithdrawFee()
        queryCurrencyPrice(currentCurrency)
        withdrawViewModel.loadTokenLimit(cryptoCurrency, tokenType)
    }

    /**
     * Writes the same keys the restore path in initView reads; the tag is "" when the memo row is
     * hidden.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(EXTRA_ASSET_ITEM, assetItem)
        outState.putString(EXTRA_ASSET_TYPE, assetType)
        outState.putString(EXTRA_WITHDRAW_ADDRESS, address)
        outState.putString(EXTRA_WITHDRAW_ADDRESS_TAG, addressTag)
        outState.putString(EXTRA_WITHDRAW_AMOUNT, amount)
        outState.putString(EXTRA_WITHDRAW_REMARK, remark)
    }

    companion object {
        private const val EXTRA_ASSET_ITEM = "asset_item"
        private const val EXTRA_ASSET_TYPE = "asset_type"
        private const val EXTRA_WITHDRAW_ADDRESS = "withdraw_address"
        private const val EXTRA_WITHDRAW_ADDRESS_TAG = "withdraw_address_tag"
        private const val EXTRA_WITHDRAW_AMOUNT = "withdraw_amount"
        private const val EXTRA_WITHDRAW_REMARK = "withdraw_remark"
        private const val EXTRA_WITHDRAW_QUANTITY = "withdraw_quantity"
        private const val EXTRA_GUIDED = "guided"

        /**
         * The arguments are read in initView when there is no saved state.
         */
        fun newInstance(assetItem: AssetItemBean, assetType: String): WithdrawFragment {
            val fragment = WithdrawFragment()
            val arguments = Bundle()
            arguments.putParcelable(EXTRA_ASSET_ITEM, assetItem)
            arguments.putString(EXTRA_ASSET_TYPE, assetType)
            fragment.arguments = arguments
            return fragment
        }
    }
}
