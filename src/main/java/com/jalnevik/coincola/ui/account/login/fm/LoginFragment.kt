/*
 * Runs the login screen: it pre-fills the last used account and area code, switches between email
 * and mobile entry, and sends the credentials through the login flow of BiometricLoginViewModel.
 * The result of that flow reaches onLoginSucceed, which starts DataAfterLoginService and then
 * opens the payment-password guide or the biometric guide, or calls goNextPage directly.
 * goNextPage always sets a result and finishes the host activity. When the view is created, the
 * fragment also asks the server for the biometric login state and may open BiometricLoginActivity.
 * onLoginSucceed stores isAccountChanged in a field so that the result callbacks of the guide
 * launchers can pass it on to goNextPage later.
 */
package com.jalnevik.coincola.ui.account.login.fm

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.appsflyer.AppsFlyerLib
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.service.DataAfterLoginService
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.BiometricLoginActivity
import com.jalnevik.coincola.ui.account.login.BiometricLoginGuide
import com.jalnevik.coincola.ui.account.login.OAuthListener
import com.jalnevik.coincola.ui.account.login.vm.BiometricLoginViewModel
import com.jalnevik.coincola.ui.account.login.vm.ContainerViewModel
import com.jalnevik.coincola.ui.account.security.FindPasswordActivity
import com.jalnevik.coincola.ui.account.security.SetPaymentPasswordActivity
import com.jalnevik.coincola.ui.common.AreaCodeChooseActivity
import com.jalnevik.coincola.utils.DateUtils
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.utils.UserManager
import com.jalnevik.coincola.view.textChangeWithAfter
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.jalnevik.coincola.databinding.FragmentLoginBinding
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import session.UserSession
import helper.ClockHelper
import device.DeviceUtils

class LoginFragment : BaseBindingFragmentKT<FragmentLoginBinding>(), Injectable {

    @Inject
    lateinit var imDataSource: ImRepository

    private val containerViewModel by activityViewModels<ContainerViewModel>()
    /**
     * The factory is used only when the activity has no BiometricLoginViewModel yet. It reads
     * imDataSource, so injection must finish before loginViewModel is first read.
     */
    private val loginViewModel by activityViewModels<BiometricLoginViewModel> {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BiometricLoginViewModel(imDataSource) as T
        }
    }

    /**
     * areaCode is kept without a leading plus sign, and every label adds the "+" when it shows it.
     * countryCode goes only to the area-code picker.
     */
    private var countryCode: String? = null
    /**
     * Starts as true and is overwritten by onLoginSucceed. The guide launchers read it when their
     * result arrives.
     */
    private var isAccountChanged = true
    private var areaCode: String? = null
    /**
     * Set in every branch of onViewCreated and then by the tab listener. Reading it before
     * onViewCreated throws UninitializedPropertyAccessException.
     */
    private lateinit var loginType: String

    private lateinit var biometricHelper: BiometricHelper

    /**
     * Picks where to go after login, in this order: a non-empty "Redirect" extra is opened through
     * UrlRouter; otherwise a non-empty "backto" extra is sent back in the result intent; otherwise
     * MainActivity is started only when the account changed. Every path sets RESULT_OK. For
     * example, with no Redirect and backto "x", the caller gets RESULT_OK plus "backto"="x".
     */
    private fun goNextPage(isAccountChanged: Boolean) {
        activity?.intent?.getStringExtra("Redirect").also {
            when {
                !it.isNullOrEmpty() -> {
                    context?.let { context1 -> UrlRouter.open(context1, it) }
                    activity?.setResult(RESULT_OK)
                }

                else -> {
                    val backto = activity?.intent?.getStringExtra("backto")
                    if (backto.isNullOrEmpty().not()) {
                        activity?.let {
                            val intent = Intent().apply {
                                putExtra("backto", backto)
                            }
                            it.setResult(RESULT_OK, intent)
                        }
                    } else {
                        if (isAccountChanged) {
                            activity?.setResult(RESULT_OK)
                            context?.let { context1 ->
                                startActivity(Intent(context1, MainActivity::class.java))
                            }
                        } else {
                            activity?.setResult(RESULT_OK)
                        }
                    }
                }
            }
        }

        // Runs on every path, including after MainActivity is started, so the login activity never
        // stays on the back stack.
        activity?.finish()
    }

    // 和支付密码引导页
    private val paymentPasswordLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Ignores the result code, so closing the payment-password guide in any way still moves
        // on.
        goNextPage(isAccountChanged)
    }

    // 生物引导页
    private val biometricLoginGuideLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Like the payment guide, any result from the biometric guide continues to the next page.
        goNextPage(isAccountChanged)
    }

    private val areaCodeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The label changes only when the picker returns RESULT_OK and a non-null area_code.
            // Cancelling keeps the earlier area code.
            if (it.resultCode == RESULT_OK) {
                it.data?.run {
                    getParcelableExtra<CountryContainer>(
                        "country_area_code"
                    )?.area_code?.let { it1 ->
                        areaCode = it1
                        binding?.tvAreaCode?.text = "+$areaCode"
                    }
                }
            }
        }

    private val biometricLoginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Moves on only when biometric login succeeded. Otherwise the user stays here to log
            // in with a password.
            if (it.resultCode == RESULT_OK) {
                goNextPage(isAccountChanged)
            }
        }

    private val forgetPasswordLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                // Puts the cursor in the password field after a reset, so the user can type the
                // new password straight away.
                binding?.etPassword?.requestFocus()
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a BaseActivity, or the cast throws. biometricHelper is lateinit, and
        // onViewCreated and onLoginSucceed both need it, so it is set this early.
        biometricHelper = BiometricHelper(context as BaseActivity)
    }

    /**
     * Called with true after a password login. The coroutine runs on the fragment's
     * lifecycleScope, so it is dropped if the fragment is destroyed first.
     */
    fun onLoginSucceed(isAccountChanged: Boolean) {
        this.isAccountChanged = isAccountChanged
        lifecycleScope.launch {
            val context = context ?: return@launch
            DataAfterLoginService.startService(context)
            // true 表示每天只引导一次，字段加入 date ，隔天，又会在引导一次
            val isGuideTimeout =
                ClockHelper.getLastGuideTime().let {
                    // Guides are due whenever the account changed; otherwise only when the last
                    // guide time falls on a different date than now. Example: same account, last
                    // guide shown yesterday, gives true; shown earlier today gives false.
                    if (isAccountChanged || !DateUtils.dateEq(it, System.currentTimeMillis())) true
                    else false
                }
            // The payment-password guide takes priority. The biometric checks below run only when
            // the password is already set or the guide is not due.
            if (!UserSession.getInstance().isPaymentPasswordSet() && isGuideTimeout) {
                try {
                    paymentPasswordLauncher.launch(
                        SetPaymentPasswordActivity.buildIntent(
                            context,
                            "guide_style",
                            "payment_password_pop"
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Without biometric support there is nothing to offer, so the flow goes straight
                // on.
                if (!biometricHelper.checkBiometricSupport()) {
                    try {
                        goNextPage(isAccountChanged)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    val identifier =
                        biometricHelper.getIdentifier(UserSession.getInstance().getUserId())
                    // If biometric login is already enabled for this user, the guide is skipped.
                    // Otherwise the guide opens, and its callback later calls goNextPage.
                    when (
                        biometricHelper.checkEnable(
                            identifier,
                            "LOGIN"
                        )
                    ) {
                        true -> {
                            try {
                                goNextPage(isAccountChanged)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        else -> {
                            try {
                                biometricLoginGuideLauncher.launch(
                                    Intent(requireContext(), BiometricLoginGuide::class.java)
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }

            // Logged on every branch. A launch only queues the new activity, and finish does not
            // stop this coroutine at once, so the event is still sent.
            AppsFlyerLib
                .getInstance()
                .logEvent(context, "af_login", null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 尝试获取最后一次账号
        val lastLoginType = DeviceUtils.getLastLoginType()
        // Values saved on the device come first. The location from UserManager fills in only what
        // is missing; for example, a saved area code with no saved country code borrows only the
        // country code.
        areaCode = DeviceUtils.getLastAreaCode()
        countryCode = DeviceUtils.getLastCountryCode()
        if (areaCode.isNullOrEmpty()) {
            val locationBean = UserManager.getLocation()
            areaCode = locationBean.country_phone_code
            countryCode = locationBean.country_code
        } else if (countryCode.isNullOrEmpty()) {
            countryCode = UserManager.getLocation().country_code
        }

        var email: String? = null
        var mobile: String? = null
        // Only EMAIL and MOBILE restore the saved account. GOOGLE and unknown types derive the
        // entry type from the locale and country code, and GOOGLE also shows the "last used Google
        // login" tag.
        when (lastLoginType) {
            "EMAIL" -> {
                email = DeviceUtils.getLastAccount()
                loginType = lastLoginType
                binding?.tagLastGoogleLogin?.visibility = View.GONE
            }

            "MOBILE" -> {
                mobile = DeviceUtils.getLastAccount()
                loginType = lastLoginType
                binding?.tagLastGoogleLogin?.visibility = View.GONE
            }
            "GOOGLE" -> {
                loginType = LocaleUtils.getLoginType(requireContext(), countryCode)
                binding?.tagLastGoogleLogin?.visibility = View.VISIBLE
            }
            else -> {
                loginType = LocaleUtils.getLoginType(requireContext(), countryCode)
                binding?.tagLastGoogleLogin?.visibility = View.GONE
            }
        }

        binding?.tvAreaCode?.text = "+$areaCode"
        when {
            // Pre-fills only when the derived type matches the saved account's type, then moves
            // focus to the password so that only the password is left to enter.
            loginType == "MOBILE" && mobile.isNotNullOrEmpty() -> {
                binding?.etPhoneNumber?.setText(mobile)
                binding?.etPassword?.requestFocus()
            }

            loginType == "EMAIL" && email.isNotNullOrEmpty() -> {
                binding?.etEmail?.setText(email)
                binding?.etPassword?.requestFocus()
            }
        }

        // Stays disabled until checkInputComplete finds both required fields filled.
        binding!!.btnLogin.isEnabled = false
        // Each edit checks again whether the button can be enabled and hides any earlier server
        // error.
        binding!!.etPhoneNumber.textChangeWithAfter(viewLifecycleOwner.lifecycleScope) {
            checkInputComplete()
            showWarning(null)
        }
        binding!!.etEmail.textChangeWithAfter(viewLifecycleOwner.lifecycleScope) {
            checkInputComplete()
            showWarning(null)
        }
        binding!!.etPassword.textChangeWithAfter(viewLifecycleOwner.lifecycleScope) {
            checkInputComplete()
            showWarning(null)
        }

        binding!!.etPhoneNumber.setOnFocusChangeListener { _, focus ->
            binding!!.llPhoneNumber.isSelected = focus
        }
        // Clickable is false while a login is loading, so pressing Done cannot send a second
        // request. Returning false lets the keyboard handle the action as usual.
        binding!!.etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (binding!!.btnLogin.isEnabled && binding!!.btnLogin.isClickable) binding!!.btnLogin.performClick()
            }
            false
        }
        // Tab 0 means EMAIL and tab 1 means MOBILE. updateLoginTypeView selects the tab that is
        // already chosen, which TabLayout reports as a reselect, so this listener does not loop.
        binding?.tlLoginType?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                loginType =
                    if (binding!!.tlLoginType.selectedTabPosition == 0) "EMAIL" else "MOBILE"
                updateLoginTypeView()
                checkInputComplete()
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        // Brings the visible field and the selected tab in line with the loginType chosen above.
        updateLoginTypeView()
        binding!!.tvAreaCode.setOnClickListener {
            // Passes the current country and area code so the picker can start from them. The
            // result returns through areaCodeLauncher.
            areaCodeLauncher.launch(
                AreaCodeChooseActivity.createIntent(
                    requireContext(),
                    "LOGIN",
                    CountryContainer(
                        countryCode!!, "", area_code = areaCode
                    )
                )
            )
        }
        binding!!.btnLogin.setOnClickListener {
            clickLogin(it)
        }
        binding!!.tvForgetPassword.setOnClickListener {
            clickForgetPassword()
        }
        binding!!.tvRegister.setOnClickListener {
            containerViewModel.switchPage("REGISTER")
        }
        // Google login is handled by the host activity, if it implements OAuthListener. Otherwise
        // the click does nothing.
        binding!!.btnGoogleLogin.setOnClickListener {
            (activity as? OAuthListener)?.loginWithPlatform(THIRD_NAME, null)
        }
        // 生物验证
        lifecycleScope.launch {
            // 账号
            val identifier = biometricHelper.getIdentifier(DeviceUtils.getLastAccountId())

            // The server is asked only when biometric login is enabled on this device for the last
            // account.
            if (!biometricHelper.checkEnable(
                    identifier,
                    "LOGIN"
                )
            ) {
                return@launch
            }

            // Any failure becomes a failed Result: a null response or null data through !!, and an
            // unsuccessful response as ApiResponseException, so onFailure sees them all.
            val responses = runCatching {
                RetrofitClient.instance.loginRegisterKTApi.run {
                    checkBiometricState(
                        identifier
                    )!!
                }.also {
                    if (!it.success) {
                        throw ApiResponseException(it)
                    }
                }.data!!
            }

            responses.onSuccess {
                // A missing LOGIN entry counts the same as a disabled one and clears the local
                // flag, so later starts skip the server call.
                val loginState = it.find {
                    it.action_type == "LOGIN"
                }
                if (loginState == null || loginState.enabled == false) {
                    biometricHelper.setBiometricDisabled(
                        identifier,
                        "LOGIN"
                    )
                } else {
                    // The account shown in BiometricLoginActivity is built from the current
                    // fields. For mobile, the area code and phone are joined with no "+": area
                    // code "44" and phone "7700900123" give "447700900123".
                    val identifier1 = when (loginType) {
                        "MOBILE" -> "$areaCode${binding!!.etPhoneNumber.text}"
                        else -> binding!!.etEmail.text.toString()
                    }
                    biometricLoginLauncher.launch(
                        BiometricLoginActivity.createIntent(
                            requireContext(),
                            identifier1,
                            DeviceUtils.getLastAccountId(),
                            DeviceUtils.getLastAccountAvatar()
                        )
                    )
                }
            }

            // The LOGIN flag is always cleared first. Response code 1210 then also calls
            // disableBiometric for the whole identifier, while other API errors only clear the
            // LOGIN flag again.
            responses.onFailure {
                biometricHelper.setBiometricDisabled(
                    identifier,
                    "LOGIN"
                )
                if (it is ApiResponseException) {
                    if (it.getResponseCode() == 1210)
                        biometricHelper.disableBiometric(identifier)
                    else
                        biometricHelper.setBiometricDisabled(
                            identifier,
                            "LOGIN"
                        )
                }
                Logger.w("LoginFragment", it.message)
            }
        }
    }

    /**
     * Carries the current field text, and for mobile the area code, into the reset screen so the
     * user need not type them again.
     */
    private fun clickForgetPassword() {
        val intent =
            if ("MOBILE" == loginType) {
                FindPasswordActivity.newIntentWithPhone(
                    requireContext(),
                    loginType,
                    binding?.etPhoneNumber?.text.toString(),
                    areaCode
                )
            } else {
                FindPasswordActivity.newIntentWithEmail(
                    requireContext(),
                    loginType,
                    binding?.etEmail?.text.toString()
                )
            }
        forgetPasswordLauncher.launch(intent)
    }

    /**
     * The button is enabled when the field for the current type and the password are both
     * non-empty. Example: MOBILE, phone "123" and an empty password gives false; the email field
     * is ignored.
     */
    private fun checkInputComplete() {
        binding!!.btnLogin.isEnabled =
            (if (loginType == "MOBILE") binding!!.etPhoneNumber.text.isNullOrEmpty().not()
            else binding!!.etEmail.text.isNullOrEmpty().not()) &&
                binding!!.etPassword.text.isNullOrEmpty().not()
    }

    /**
     * @param view 操作控件
     */
    private fun clickLogin(view: View) {
        SystemUtils.closeSoftKeyBoard(view)
        showWarning(null)
        val password = binding!!.etPassword.text.toString()
        val flow = when (loginType) {
            "MOBILE" ->
                loginViewModel.login(
                    areaCode,
                    binding!!.etPhoneNumber.text.toString(),
                    null,
                    password,
                    loginType,
                    emptyList<String>()
                )

            else ->
                loginViewModel.login(
                    null,
                    null,
                    binding!!.etEmail.text.toString(),
                    password,
                    loginType,
                    emptyList<String>()
                )
        }

        collectLoginFlow(
            flow = flow
        )
    }

    /**
     * Shows one input row and selects the matching tab. Any type other than MOBILE is treated as
     * email.
     */
    private fun updateLoginTypeView() {
        when (loginType) {
            "MOBILE" -> {
                binding?.llPhoneNumber?.visibility = View.VISIBLE
                binding?.llEmail?.visibility = View.GONE
                binding?.tlLoginType?.selectTab(binding?.tlLoginType?.getTabAt(1))
            }

            else -> {
                binding?.llPhoneNumber?.visibility = View.GONE
                binding?.llEmail?.visibility = View.VISIBLE
                binding?.tlLoginType?.selectTab(binding?.tlLoginType?.getTabAt(0))
            }
        }
    }

    /**
     * Collects the flow to the end, keeps the last response, and acts on it only after completion,
     * so a flow that emits several values is judged by its final one.
     */
    private fun collectLoginFlow(
        flow: Flow<BaseResponse<Boolean>>
    ) {
        val lifecycleOwner = viewLifecycleOwner
        lifecycleOwner.lifecycleScope.launch {
            // The block runs while the view is at least CREATED and is cancelled when the view is
            // destroyed, so a response that arrives after that is dropped.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                var event: BaseResponse<Boolean>? = null
                flow.onStart {
                    setLoadingIndicator(true)
                }.catch {
                    // A thrown error becomes a failed response with code -100 and the error's
                    // text, so it shows up as a warning.
                    event = ApiFailedResponse(
                        -100,
                        it.toString(),
                        null
                    )
                }.onCompletion {
                    // onCompletion runs after success, a caught error or cancellation, so the
                    // spinner always stops.
                    setLoadingIndicator(false)
                }.collectLatest {
                    event = it
                }

                // If the flow ends without emitting, event stays null and nothing happens.
                event?.run {
                    when {
                        !success -> showWarning(message)
                        success -> {
                            onLoginSucceed(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Null or empty hides the warning row. Any other text shows it.
     */
    private fun showWarning(errorMessage: String?) {
        if (errorMessage.isNullOrEmpty()) {
            binding?.tvWarning?.visibility = View.GONE
        } else {
            binding?.tvWarning?.text = errorMessage
            binding?.tvWarning?.visibility = View.VISIBLE
        }
    }

    /**
     * Also sets clickable, which the keyboard Done handler checks, so repeat submits are blocked
     * while loading.
     */
    fun setLoadingIndicator(active: Boolean) {
        binding?.btnLogin?.isClickable = !active
        if (active) {
            binding?.btnLogin?.startLoading()
        } else {
            binding?.btnLogin?.stopLoading()
        }
    }

    companion object {
        /**
         * Platform name passed to OAuthListener.loginWithPlatform by the Google button.
         */
        private const val THIRD_NAME = "Google"
    }
}
