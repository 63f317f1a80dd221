/*
 * Screen for adding a withdrawal address to the address book for one cryptocurrency. It returns
 * the saved entry to the caller as an AddressBookBean under the "Address" extra with RESULT_OK.
 * onCreate reads the currency and its token types from remote config. initView then builds the
 * chain radio buttons, the optional tag row and the text watchers that gate the submit button.
 * Submitting validates the address and then branches: with payment biometrics enabled it fetches a
 * server nonce, signs it after a biometric prompt and calls the biometric endpoint; otherwise the
 * payment password dialog's callback sends the encrypted password. Both submit paths read the
 * selected token type and the tag row's visibility.
 */
package com.jalnevik.coincola.ui.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.lifecycleScope
import com.google.zxing.integration.android.IntentIntegrator
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.config.TokenType
import com.jalnevik.coincola.bean.wallet.AddressBookBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.config.RemoteConfig
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import session.UserSession
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.base.BaseBindingActivityKT2
import com.jalnevik.coincola.support.biometric.BiometricAuthCallback
import com.jalnevik.coincola.support.biometric.BiometricCipher
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.ui.common.BarcodeScannerActivity
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.view.dialog.BiometricPaymentGuideDialog
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.databinding.ActivityAddAddressBinding
import com.jalnevik.coincola.databinding.ItemTokenTypeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//新增收款地址
class AddAddressActivity : BaseBindingActivityKT2<ActivityAddAddressBinding>(),
    PaymentPasswordDialog.PasswordInputListener {
    /**
     * Currency code shown in the title and sent with each request. onCreate replaces it with the
     * launch extra and falls back to "BTC" when the extra is absent.
     */
    var cryptoCurrency: String = "BTC"

    /**
     * Chain variants for cryptoCurrency, taken from remote config in onCreate. The list must be
     * non-empty: first() in onCreate and getChildAt(0) in initView both need at least one entry.
     */
    private lateinit var tokenTypes: List<TokenType>
    /**
     * Starts as the default entry from onCreate; after that, only the radio group listener
     * replaces it. showTagRow, addAddress and addAddressFromBio all read it.
     */
    private lateinit var selectedTokenType: TokenType

    private lateinit var biometricHelper: BiometricHelper
    /**
     * Kept so the password path can report success or an error message back into the open dialog.
     */
    private var passwordDialog: PaymentPasswordDialog? = null

    private lateinit var remoteConfig: RemoteConfig

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cryptoCurrency = intent.getStringExtra(CRYPTO_CURRENCY_EXTRA) ?: "BTC"
        biometricHelper = BiometricHelper(this)
        remoteConfig = AppConfig.instance.remoteConfig
        tokenTypes = remoteConfig.getTokenTypes(cryptoCurrency)
        // find picks the first entry flagged default. When none is flagged, the first entry is
        // used.
        selectedTokenType = tokenTypes.find { it.isDefault } ?: tokenTypes.first()
        // Must run after the fields above are set, because initView and showTagRow read
        // tokenTypes, selectedTokenType and remoteConfig.
        initView(binding!!)
    }

    private fun initView(binding: ActivityAddAddressBinding) {
        binding.titleBar
            .setTextCenter(getString(R.string.wallet_withdraw_manager_address_add_title, cryptoCurrency))
        binding.ivAddressScan.setOnClickListener {
            val intent = IntentIntegrator(this)
                .setCaptureActivity(BarcodeScannerActivity::class.java)
                .createScanIntent()
            scanAddressLauncher.launch(intent)
        }
        binding.ivAddressClear.setOnClickListener { binding.etAddress.setText("") }
        // Each edit re-evaluates the submit button and shows the clear icon only while the address
        // is non-empty.
        binding.etAddress.textChangeWithAfter(lifecycleScope) {
            it?.let {
                binding.btnSubmit.isEnabled = isInputFilled()
                if (it.toString().isNotEmpty()) {
                    binding.ivAddressClear.visibility = View.VISIBLE
                } else {
                    binding.ivAddressClear.visibility = View.GONE
                }
            }
        }
        binding.etRemark.textChangeWithAfter(lifecycleScope) {
            it?.let {
                // Remaining characters shown in the counter. For example, a 3-character remark
                // gives 20 - 3 = 17.
                val length = MAX_REMARK_LENGTH - it.toString().length
                binding.tvRemarkCount.text = length.toString()
                binding.btnSubmit.isEnabled = isInputFilled()
            }
        }
        binding.ivRemarkClear.setOnClickListener { binding.etRemark.setText("") }
        binding.tvRemarkCount.text = MAX_REMARK_LENGTH.toString()

        // Empties the group so it holds only the buttons built here, and child 0 is the first
        // token type.
        binding.rgTokenType.removeAllViews()
        var defaultTokenTypeViewId: Int? = null

        tokenTypes.forEachIndexed { index, tokenType ->
            val itemBinding = ItemTokenTypeBinding.inflate(layoutInflater, binding.rgTokenType, false)
            itemBinding.root.text = tokenType.chainName
            itemBinding.root.isChecked = false
            // The TokenType rides on the view's tag so the checked-change listener can recover it
            // from the checked id.
            itemBinding.root.tag = tokenType
            if (index == 0) {
                binding.rgTokenType.addView(itemBinding.root)
            } else {
                // Inflating against the group with attachToRoot false gives the button layout
                // params generated by the group, so the margin cast works. Every button after the
                // first gets a 20dp left gap.
                val layoutParams =
                    (itemBinding.root.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        leftMargin = SystemUtils.dip2px(20f)
                    }
                itemBinding.root.layoutParams = layoutParams
                binding.rgTokenType.addView(itemBinding.root)
            }
            // If several entries are flagged default, the last one's view id is checked here.
            if (tokenType.isDefault) {
                defaultTokenTypeViewId = itemBinding.root.id
            }
        }
        // Falls back to the first button when no token type is default.
        binding.rgTokenType.check(
            defaultTokenTypeViewId ?: binding.rgTokenType.getChildAt(0).id
        )
        // Keeps selectedTokenType in step with the checked button and refreshes the tag row for
        // the new chain.
        binding.rgTokenType.setOnCheckedChangeListener { group, checkedId ->
            val tokenType = binding.rgTokenType.findViewById<View>(checkedId).tag as TokenType
            selectedTokenType = tokenType
            showTagRow(binding)
        }
        // The check above ran before the listener was attached, so the tag row for the initial
        // selection is set here explicitly.
        showTagRow(binding)
        binding.etTag.textChangeWithAfter(lifecycleScope) {
            it?.let {
                if (it.toString().isNotEmpty()) {
                    binding.ivTagClear.visibility = View.VISIBLE
                } else {
                    binding.ivTagClear.visibility = View.GONE
                }
            }
        }
        binding.ivTagClear.setOnClickListener {
            binding.etTag.setText("")
        }
        binding.ivTagScan.setOnClickListener {
            val intent = IntentIntegrator(this)
                .setCaptureActivity(BarcodeScannerActivity::class.java)
                .createScanIntent()
            scanTagLauncher.launch(intent)
        }

        binding.btnSubmit.setOnClickListener {
            authenticatePayment()
        }
    }

    // Shows the tag row for the selected token type, whenever the selection changes.
    private fun showTagRow(binding: ActivityAddAddressBinding) {
        // Support is looked up per currency and chain key. When it is false, the row is hidden and
        // both submit paths send an empty tag.
        val extraLabelSupported = remoteConfig.hasTag(cryptoCurrency, selectedTokenType.key)
        if (extraLabelSupported) {
            binding.laTag.visibility = View.VISIBLE
            val tagName = remoteConfig.getTagName(cryptoCurrency, selectedTokenType.key)
            binding.etTag.hint = getString(R.string.wallet_hint_send_address_tag, tagName)
            binding.tvTag.text = tagName
        } else {
            binding.laTag.visibility = View.GONE
        }
    }

    /**
     * Submit is enabled only when both address and remark have text; the tag is not required.
     */
    private fun isInputFilled(): Boolean {
        return binding?.etAddress?.text.isNullOrEmpty().not()
                && binding?.etRemark?.text.isNullOrEmpty().not()
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. The scanner returns its text in the SCAN_RESULT extra; a
     * null result or empty text leaves the field untouched.
     */
    private val scanAddressLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        data?.getStringExtra("SCAN_RESULT")?.let { barcodeContent ->
            if (barcodeContent.isNotEmpty()) {
                binding?.etAddress?.setText(barcodeContent)
                // Moves the cursor to the end of the scanned text.
                binding?.etAddress?.postSetSelection(barcodeContent.length)
            }
        }
    }

    /**
     * Same flow as scanAddressLauncher, but fills the tag field.
     */
    private val scanTagLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        data?.getStringExtra("SCAN_RESULT")?.let { barcodeContent ->
            if (barcodeContent.isNotEmpty()) {
                binding?.etTag?.setText(barcodeContent)
                binding?.etTag?.postSetSelection(barcodeContent.length)
            }
        }
    }

    private fun authenticatePayment() {
        // A checkedRadioButtonId of -1 means no chain is selected. This check only blocks
        // submission while the group is visible.
        if (binding?.rgTokenType?.visibility == View.VISIBLE
            && binding?.rgTokenType?.checkedRadioButtonId == -1
        ) {
            showToast(getString(R.string.wallet_toast_select_token_type))
            return
        }
        val address = binding?.etAddress?.text.toString()
        // The per-currency format check runs before any authentication, so an address that fails
        // it never reaches the prompt or the dialog.
        if (!CryptoUtils.checkAddress(cryptoCurrency, address)) {
            showToast(getString(R.string.wallet_withdraw_send_address_error))
            return
        }
        lifecycleScope.launch {
            // The identifier comes from the current user id. It keys the enable check, the nonce
            // request and the signing key.
            val identifier =
                biometricHelper.getIdentifier(UserSession.getInstance().userId)
            if (biometricHelper.checkEnable(identifier, "PAYMENT")) {
                openAuthenticate(identifier)
            } else {
                // guided is true when the device supports biometrics but payment biometrics are
                // not enabled. In that case a successful password add shows the biometric guide
                // before finishing.
                showPaymentPasswordDialog(biometricHelper.checkBiometricSupport())
            }
        }
    }

    private suspend fun openAuthenticate(identifier: String) {
        showLoadingDialog()
        // The nonce request runs on the IO dispatcher. runCatching turns a null response, a false
        // success flag (as ApiResponseException) or null data into a failure, which is handled
        // below back on the calling context.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val response = RetrofitClient.instance.loginRegisterKTApi
                    .getBiometricNonce("PAYMENT", identifier)!!
                if (!response.success) {
                    throw ApiResponseException(response)
                }
                response.data!!
            }
        }
        result.onSuccess { nonceResponse ->
            val title = getString(R.string.biometric_payment_title)
            val description = getString(R.string.biometric_payment_desc)
            val negativeButton = getString(R.string.bio_dialog_use_password)

            biometricHelper.showBiometricPrompt(
                title,
                description,
                negativeButton,
                object : BiometricAuthCallback() {
                    override fun onError(error: Throwable) {
                        super.onError(error)
                        showToast(error.message)
                    }

                    override fun onAuthenticationError(
                        errorCode: Int,
                        errString: CharSequence
                    ) {
                        super.onAuthenticationError(errorCode, errString)
                        // Pressing the prompt's use-password button falls back to the password
                        // dialog without the guide. Other errors are only shown as a toast.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            showPaymentPasswordDialog(false)
                        } else {
                            showToast(errString)
                        }
                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        showToast("onAuthenticationFailed")
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        runCatching {
                            // Signs identifier followed by the nonce with the key stored under
                            // identifier; for example, "u1" and "n9" sign the bytes of "u1n9". The
                            // signature is encoded as URL-safe Base64 without padding or line
                            // breaks, and any signing error is toasted instead of sent.
                            Base64.encodeToString(
                                BiometricCipher.sign(
                                    (identifier + nonceResponse.nonce).toByteArray(), identifier
                                ),
                                Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
                            )
                        }.onSuccess { signDataBase64 ->
                            addAddressFromBio(identifier, signDataBase64)
                        }.onFailure { error ->
                            showToast(error.message)
                        }
                    }
                })
        }.onFailure { error ->
            showToast(error.message)
        }
        // Runs after either branch, so the loading dialog closes whether the nonce call failed or
        // the prompt was requested.
        dismissLoadingDialog()
    }

    /**
     * Password path. guided decides whether the biometric guide dialog appears before the result
     * is returned.
     */
    private fun addAddress(password: String, guided: Boolean) {
        val address = binding!!.etAddress.text.toString()
        val remark = binding!!.etRemark.text.toString()
        // The tag is sent only while its row is shown.
        val tag = if (binding!!.laTag.visibility == View.VISIBLE) binding!!.etTag.text.toString() else ""
        val tokenType = selectedTokenType.key
        // The password is passed as a char array, and only the encrypted form goes into the
        // request.
        val encryptedPassword = PasswordEncryptor.encrypt(password.toCharArray())
        lifecycleScope.launch {
            showLoadingDialog()
            RetrofitClient.instance.request {
                // Besides the address fields and encrypted password, the request carries a string
                // resource id for a verification-code tip.
                addCommonlyUsedWithdrawAddress(
                    address, tokenType, tag, cryptoCurrency, remark, encryptedPassword,
                    R.string.wallet_add_address_verification_code_tip
                )
            }
                ?.onSuccess {
                    dismissLoadingDialog()
                    passwordDialog?.setSuccess()
                    // With guided set, setting the result and finishing wait until the guide
                    // dialog is dismissed.
                    if (guided) {
                        BiometricPaymentGuideDialog.show(supportFragmentManager)
                            .setOnDismissListener {
                                val intent = Intent().apply {
                                    val extraAddress = AddressBookBean().apply {
                                        this.address = address
                                        this.remark = remark
                                        this.tag = tag
                                        this.token_type = tokenType
                                    }
                                    putExtra(
                                        "Address", extraAddress
                                    )
                                }
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                    } else {
                        val intent = Intent().apply {
                            val extraAddress = AddressBookBean().apply {
                                this.address = address
                                this.remark = remark
                                this.tag = tag
                                this.token_type = tokenType
                            }
                            putExtra(
                                "Address", extraAddress
                            )
                        }
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }?.onFailure {
                    dismissLoadingDialog()
                    passwordDialog?.setError(it.message)
                }
        }
    }

    /**
     * Biometric path: same fields and result as addAddress, but authenticated by the identifier
     * and the signed nonce instead of a password.
     */
    private fun addAddressFromBio(identifier: String, bioToken: String) {
        val address = binding!!.etAddress.text.toString()
        val remark = binding!!.etRemark.text.toString()
        val tag = if (binding!!.laTag.visibility == View.VISIBLE) binding!!.etTag.text.toString() else ""
        val tokenType = selectedTokenType.key
        lifecycleScope.launch {
            showLoadingDialog()
            RetrofitClient.instance.request {
                addCommonlyUsedWithdrawAddressFromBio(
                    address, tokenType, tag, cryptoCurrency, remark,
                    identifier, bioToken
                )
            }?.onSuccess {
                    dismissLoadingDialog()
                    val intent = Intent().apply {
                        val extraAddress = AddressBookBean().apply {
                            this.address = address
                            this.remark = remark
                            this.tag = tag
                            this.token_type = tokenType
                        }
                        putExtra(
                            "Address", extraAddress
                        )
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }?.onFailure {
                    dismissLoadingDialog()
                    // For server errors, the response message is shown first, then specific codes
                    // change local biometric state.
                    if (it is ApiResponseException) {
                        showToast(it.getResponse().message)
                        when (it.getResponseCode()) {
                            // Code 1206 marks platform biometrics disabled for this identifier and
                            // continues through the password dialog without the guide.
                            1206 -> {
                                biometricHelper.setPlatformBiometricDisabled(identifier)
                                showPaymentPasswordDialog(false)
                            }
                            // Codes 1207 to 1209 disable biometrics and the payment scene for the
                            // identifier. No password dialog is opened here, so the user has to
                            // submit again.
                            1207, 1208, 1209 -> {
                                biometricHelper.disableBiometric(identifier)
                                biometricHelper.setBiometricDisabled(
                                    identifier, "PAYMENT"
                                )
                            }
                        }
                    } else {
                        showToast(it.message)
                    }
                }
        }
    }

    /**
     * guided defaults to true, but each call in this class passes it explicitly.
     */
    private fun showPaymentPasswordDialog(guided: Boolean = true) {
        val args = Bundle()
        args.putBoolean("guided", guided)
        // show reuses a dialog that is already in the fragment manager. The guided flag
        // travels in args and comes back through onPasswordEntered's extra.
        passwordDialog = PaymentPasswordDialog.show(supportFragmentManager, args)
    }

    override fun onPasswordEntered(password: String, extra: Bundle?) {
        // An empty password keeps the dialog open with an error instead of sending a request.
        if (password.isEmpty()) {
            passwordDialog?.setError(getString(R.string.account_assert_password_btc))
            return
        }
        // guided is read back from the dialog's extra and defaults to true if the key is missing.
        // A null extra sends no request.
        extra?.let {
            addAddress(password, it.getBoolean("guided", true))
        }
    }

    companion object {

        /**
         * Upper bound used by the remark counter, which starts at this value.
         */
        const val MAX_REMARK_LENGTH = 20
        const val CRYPTO_CURRENCY_EXTRA = "CryptoCurrency"

        @JvmStatic
        fun createIntent(context: Context, cryptoCurrency: String): Intent {
            val intent = Intent(context, AddAddressActivity::class.java)
            intent.putExtra(CRYPTO_CURRENCY_EXTRA, cryptoCurrency)
            return intent
        }
    }
}
