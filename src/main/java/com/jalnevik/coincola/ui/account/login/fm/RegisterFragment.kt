/*
 * Drives a registration form that takes an email or a phone number with area code, a password and
 * an optional referral code. The next button is enabled only once the fields for the chosen tab
 * are filled, and the inputs are checked on click. A valid submission gets a captcha client
 * lazily, runs the captcha if there is one, and then starts the verification-code screen with the
 * inputs. When that screen returns OK, the host activity's Redirect or backto extras decide where
 * to go before the activity finishes. The registerType, areaCode and countryCode fields are seeded
 * in onCreate from the stored location and changed by the tabs and the area-code picker.
 */
package com.jalnevik.coincola.ui.account.login.fm

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.geetest.captcha.GTCaptcha4Client
import com.geetest.captcha.GTCaptcha4Config
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.LocationViewModel
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.bean.user.CaptchaResponse
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.OAuthListener
import com.jalnevik.coincola.ui.account.login.VerificationCodeActivity
import com.jalnevik.coincola.ui.account.login.vm.ContainerViewModel
import com.jalnevik.coincola.ui.common.AreaCodeChooseActivity
import com.jalnevik.coincola.utils.AdPublishNavigator
import com.jalnevik.coincola.utils.InputValidator
import com.jalnevik.coincola.utils.PasswordInputFilter
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.utils.UserManager
import com.jalnevik.coincola.view.dialog.IPLimitedTipsDialog
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.databinding.FragmentRegisterBinding
import device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class RegisterFragment : BaseBindingFragmentKT<FragmentRegisterBinding>() {
    /**
     * Phone country code without the plus sign. It is lateinit, so onCreate must set it before
     * onViewCreated formats the label from it.
     */
    private lateinit var areaCode: String
    /**
     * Cached after the first captcha id is fetched, so later clicks skip the request. If the
     * response carries no id, it stays null and the next click requests again.
     */
    private var gtCaptcha4Client: GTCaptcha4Client?= null
    /**
     * Built once in onCreate and passed to every client init.
     */
    private lateinit var config: GTCaptcha4Config
    /**
     * Makes sure the IP-limited dialog is shown at most once for this fragment instance.
     */
    private var isShowed = false
    /**
     * Scoped to the activity, so switchPage reaches the container that hosts the sibling pages.
     */
    private val containerViewModel: ContainerViewModel by activityViewModels()
    private lateinit var countryCode: String
    /**
     * Set to "EMAIL" or "MOBILE" when a tab is selected. Its first value comes from LocaleUtils
     * for the stored country.
     */
    private var registerType: String ?=null

    /**
     * Picker result: both codes, the label and the button state change only for an OK result whose
     * country has an area code. For example, area_code "44" shows "+44" and may enable the button
     * in mobile mode.
     */
    @SuppressLint("SetTextI18n")
    private val areaCodeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val country = result.data?.getParcelableExtra<CountryContainer>("country_area_code");
            if (country?.area_code != null) {
                countryCode = country.code
                areaCode = country.area_code
                binding?.tvAreaCode?.text = "+${country?.area_code}"
                checkInputCompleted()
            }
        }
    }

    /**
     * Only an OK result that carries data moves on. A missing AccountChanged extra counts as
     * false.
     */
    private val nextLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            goNextPage(result.data?.getBooleanExtra("AccountChanged", false) == true)
        }
    }

    /**
     * The captcha config is built first so it exists before any click can init a client.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化极验
        initGTCaptcha4Config()
        val userLocation = UserManager.getLocation()
        countryCode = userLocation.country_code
        areaCode = userLocation.country_phone_code
        registerType = LocaleUtils.getLoginType(requireContext(), userLocation.country_code)
    }

    /**
     * Page timing: it ends on pause and starts again on resume, and queued events are flushed on
     * resume.
     */
    override fun onPause() {
        super.onPause()
        EventTracker.trackPageEnd("register_page")
    }

    override fun onResume() {
        super.onResume()
        EventTracker.trackPageStart()
        EventTracker.flush()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.etPassword.filters = arrayOf(PasswordInputFilter())

        // 邀请码填充：优先使用 conversion data 中的 invite_code
        val conversion = ColaApplication.getApplication().conversionData
        // Referral code lookup order: conversion data, then the deep link, then the device-stored
        // code. If conversion data has the invite_code key at all, that value wins even when it is
        // empty, and the deep link is not checked.
        val pendingRefCode: String? =
            if (conversion != null && conversion.containsKey("invite_code")) {
                conversion["invite_code"] as String?
            } else {
                // 备选：Deep Link 中的邀请码
                val parsed = ColaApplication.getApplication().deepLink
                if (parsed?.getStringValue("invite_code").isNullOrEmpty().not()) {
                    ColaApplication.getApplication().deepLink!!.getStringValue("invite_code")
                } else {
                    // 最后兜底
                    DeviceUtils.pendingInviteCode()
                }
            }
        // An empty or null code hides the field, but either toggle can show it again.
        if (pendingRefCode.isNullOrEmpty()) {
            binding!!.etReferralCode.visibility = View.GONE
        } else {
            binding!!.etReferralCode.visibility = View.VISIBLE
            binding!!.etReferralCode.setText(pendingRefCode)
        }
        // The text and the icon flip the same visibility. clickNext and Google login read the
        // field's text whether it is shown or hidden.
        binding!!.tvReferralToggle.setOnClickListener {
            binding!!.etReferralCode.visibility =
                if (binding!!.etReferralCode.visibility == View.VISIBLE) View.GONE
                else View.VISIBLE
        }
        binding!!.ivReferralToggle.setOnClickListener {
            binding!!.etReferralCode.visibility =
                if (binding!!.etReferralCode.visibility == View.VISIBLE) View.GONE
                else View.VISIBLE
        }
        binding!!.tvAreaCode.text = String.format("+%s", areaCode)
        // Runs before the tab listener is added, so this first tab selection does not move focus
        // or rewrite registerType.
        updateRegisterTypeView()
        binding!!.tabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab 0 means email and tab 1 means mobile. Focus moves to the matching field with
                // the cursor placed at its end.
                registerType = if (binding!!.tabLayout.selectedTabPosition == 0) {
                    binding!!.etEmail.requestFocus()
                    binding!!.etEmail.setSelection(binding!!.etEmail.length())
                    "EMAIL"
                } else {
                    binding!!.etPhoneNumber.requestFocus()
                    binding!!.etPhoneNumber.setSelection(binding!!.etPhoneNumber.length())
                    "MOBILE"
                }
                updateRegisterTypeView()
                // The required fields differ per type, so the button is checked again.
                checkInputCompleted()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

        })

        // Each field's text flow is tied to the view lifecycle and stops when the view is
        // destroyed. An error is printed and ends that field's flow.
        binding!!.etPhoneNumber.doAfterTextChangeFlow()
            .onEach { checkInputCompleted() }
            .catch { it.printStackTrace() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding!!.etPhoneNumber.setOnFocusChangeListener { _, hasFocus ->
            binding?.viewPhoneIndicator?.isSelected = hasFocus
        }
        binding!!.etEmail.setOnFocusChangeListener { _, hasFocus ->
            binding?.viewEmailIndicator?.isSelected = hasFocus
        }

        binding!!.etEmail.doAfterTextChangeFlow()
            .onEach { checkInputCompleted() }
            .catch { it.printStackTrace() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // While the password field has focus, its rule text is shown in tilPassword's error slot
        // as a hint. Losing focus hides it.
        binding!!.etPassword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding?.tilPassword?.error = getString(R.string.register_password_hint)
                binding?.tilPassword?.isErrorEnabled = true
            } else {
                binding?.tilPassword?.isErrorEnabled = false
            }
        }
        binding!!.etPassword.doAfterTextChangeFlow()
            .onEach { checkInputCompleted() }
            .catch { it.printStackTrace() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Both policy URLs are built from the web base URL and formatted into the string resource.
        // The result is parsed as HTML and passed on as a Spannable.
        val tos = getString(R.string.register_privacy_policy,
            ActivityContentHelper.getWebBaseUrl() + "w/terms-of-service",
            ActivityContentHelper.getWebBaseUrl() + "w/privacy-policy")
        val policyText = HtmlCompat.fromHtml(tos, HtmlCompat.FROM_HTML_MODE_LEGACY) as Spannable
        AdPublishNavigator.applySpannable(requireContext(), binding!!.tvPrivacy, policyText)
        // The button stays disabled until checkInputCompleted finds the required fields filled.
        binding!!.btnNext.isEnabled = false
        binding!!.tvAreaCode.setOnClickListener {
            // The picker receives the current selection, with an empty name.
            areaCodeLauncher.launch(
                AreaCodeChooseActivity.createIntent(requireContext(),"REGISTER",
                    CountryContainer(countryCode,"", area_code = areaCode))
            )
        }
        binding!!.btnNext.setOnClickListener {
            it.requestFocus()
            clickNext()
        }
        // Taken from an application-scoped provider, so this instance is shared across the app,
        // not just this screen.
        val viewModel = ViewModelProvider(ColaApplication.getApplication(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(ColaApplication.getApplication()))
            .get(LocationViewModel::class.java)
        viewModel.countryCode.observe(viewLifecycleOwner){ countryCode ->
            if ((countryCode == null || countryCode == "CN") && !isShowed){
                showIPLimitedDialog()
                isShowed = true
            }
        }
        binding!!.tvLogin.setOnClickListener {
            containerViewModel.switchPage("LOGIN")
            // 跳转至登录页
        }
        binding!!.btnGoogleLogin.setOnClickListener {
            // 调用 Google 登录流程
            val activity = activity
            // Works only when the host activity implements OAuthListener, and the current referral
            // text is passed along.
            if (activity is OAuthListener) {
                activity.loginWithPlatform("Google",binding!!.etReferralCode.text.toString())
            }
        }

        // 检查是否是上次登录的第三方登录方式
        val lastLoginType = DeviceUtils.getLastLoginType()

        // The tag is shown only when the stored last login type is exactly "GOOGLE".
        if (lastLoginType == "GOOGLE") {
            binding!!.lastLoginTag.visibility = View.VISIBLE
        } else {
            binding!!.lastLoginTag.visibility = View.GONE
        }
    }

    /**
     * Mobile mode needs both codes and a number. Any other type needs only an email. For example,
     * a phone number "5" with an empty areaCode leaves the button disabled. Any non-empty password
     * counts here, because the length and content rules are checked in clickNext.
     */
    internal fun checkInputCompleted() {
        val accountFilled = if ("MOBILE" == registerType) {
            areaCode.isNotEmpty() && countryCode.isNotEmpty() && binding!!.etPhoneNumber.length() > 0
        } else {
            binding!!.etEmail.length() > 0
        }
        val pwdFilled = binding!!.etPassword.length() > 0
        binding!!.btnNext.isEnabled = accountFilled && pwdFilled
    }

    /**
     * Checks run in order: email format for the email type only, then password length of at least
     * 6, then the InputValidator rule. Each failure focuses the field, shows a message, tracks a
     * code and stops. For example, "abc12" has 5 characters and is tracked as 400006. Phone
     * numbers are not format-checked here, and areaCode stays null for email.
     */
    private fun clickNext() {
        var areaCode: String? = null
        val account: String
        if (registerType == "EMAIL") {
            account = binding!!.etEmail.text.toString()
            if (!InputValidator.isEmailValid(account)) {
                binding!!.etEmail.requestFocus()
                show(getString(R.string.email_error_alert))
                EventTracker.trackRegisterError("EMAIL", 400004)
                return
            }
        } else {
            account = binding!!.etPhoneNumber.text.toString()
            areaCode = this.areaCode
        }
        val password = binding!!.etPassword.text.toString()
        if (password.length < 6) {
            binding!!.etPassword.requestFocus()
            show(getString(R.string.password_min_length))
            EventTracker.trackRegisterError(registerType, 400006)
            return
        }
        if (InputValidator.isInvalidPassword(password)) {
            binding!!.etPassword.requestFocus()
            show(getString(R.string.register_password_not_matches))
            EventTracker.trackRegisterError(registerType, 400007)
            return
        }

        val refCode: String = binding!!.etReferralCode.text.toString()
        gotoVerificationCodePage(account, password, registerType!!, areaCode, countryCode, refCode)
    }


    /**
     * Returns the cached client, or else fetches a captcha id on the IO dispatcher. A failed
     * result throws with the server message, which the runCatching in gotoVerificationCodePage
     * catches. A null id returns null, and the caller then skips the captcha.
     */
    private suspend fun getCaptchaClient(): GTCaptcha4Client? = gtCaptcha4Client ?: run {
        val result = withContext(Dispatchers.IO) { requestCaptchaId() }
        if (!result.success){
            throw Throwable(result.message)
        }
        gtCaptcha4Client = result.data?.captcha_id?.let { captchaID ->
            GTCaptcha4Client.getClient(requireContext())
                .init(captchaID,config)
        }
        gtCaptcha4Client
    }


    /**
     * Redirect takes priority over backto, then the default. Redirect opens the route and sets OK
     * with no data. backto is returned in the result intent. With neither, a changed account also
     * starts MainActivity. Every path finishes the host activity.
     */
    private fun goNextPage(isAccountChanged: Boolean) {
        val redirect = activity?.intent?.getStringExtra("Redirect")
        val backto = activity?.intent?.getStringExtra("backto")
        if (!redirect.isNullOrEmpty()) {
            UrlRouter.open(requireContext(),redirect)
            activity?.setResult(Activity.RESULT_OK)
        } else if (!backto.isNullOrEmpty()) {
            activity?.setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("backto", backto)
            });
        } else {
            if (isAccountChanged) {
                activity?.setResult(Activity.RESULT_OK)
                startActivity(Intent(requireContext(),MainActivity::class.java ))
            } else {
                activity?.setResult(Activity.RESULT_OK)
            }
        }
        activity?.finish()
    }


    /**
     * The loading dialog covers only the captcha client lookup. It is dismissed on both outcomes
     * before the next screen starts or an error message is shown.
     */
    private fun gotoVerificationCodePage(
        account: String,
        password: String,
        registerType: String,
        areaCode: String?,
        countryCode: String,
        refCode: String
    ) {
        // This uses the fragment's lifecycleScope, not the view's, so the job is tied to the
        // fragment itself.
        lifecycleScope.launch {

            showLoadingDialog()
            runCatching {
                getCaptchaClient()
            }.onSuccess { captcha ->
                dismissLoadingDialog()
                if (captcha == null) {
                    nextLauncher.launch(
                        VerificationCodeActivity.createIntent(requireContext(),
                            account, password, registerType, areaCode, countryCode, refCode)
                    )
                } else {
                    verifyWithCaptcha(captcha,account, password, registerType, areaCode, countryCode, refCode)
                }
            }.onFailure {
                dismissLoadingDialog()
                show(it.message)
            }

        }
    }

    private fun initGTCaptcha4Config(){
        //获取当前系统的语言环境，转换为极验可以识别的格式
        val locale = LocaleUtils.getLocale(requireContext())
        // Builds a three-letter language code plus the lowercase country. For example,
        // Locale("en","US") gives "eng-us", and a locale with no country gives just "eng".
        val lc = if (locale.country.isNotEmpty()) {
            locale.isO3Language + "-" + locale.country.lowercase(Locale.ROOT)
        } else {
            locale.isO3Language
        }
        // Touching outside does not cancel the captcha dialog.
        config = GTCaptcha4Config.Builder()
            .setDebug(false)
            .setTimeOut(10000)
            .setCanceledOnTouchOutside(false)
            .setLanguage(lc)
            .build()
    }


    private fun showIPLimitedDialog() {
        // 检查是否已经显示了弹窗
        val fragmentManager = childFragmentManager
        // The tag lookup keeps a second dialog from stacking, for example when one was restored
        // with the child fragment manager.
        if (fragmentManager.findFragmentByTag("IPLimitedTipsDialog") == null) {
            val dialog = IPLimitedTipsDialog()
            dialog.show(fragmentManager, "IPLimitedTipsDialog")
        }
    }

    /**
     * Adds the current registerType to the input event. A JSONException is printed and the event
     * is not sent.
     */
    internal fun trackInput(input_id: String) {
        try {
            val eventParams = JSONObject()
            eventParams.put("register_type", registerType)
            EventTracker.trackInput(input_id,eventParams)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun updateRegisterTypeView() {
        // Any type other than "MOBILE" shows the email indicator and selects tab 0.
        val isMobile = registerType == "MOBILE"
        binding?.viewEmailIndicator?.visibility = if (isMobile) View.GONE else View.VISIBLE
        binding?.viewPhoneIndicator?.visibility = if (isMobile) View.VISIBLE else View.GONE
        binding?.tabLayout?.selectTab(if (isMobile) binding?.tabLayout?.getTabAt(1) else binding?.tabLayout?.getTabAt(0))
    }

    /**
     * Listeners are attached before verifyWithCaptcha starts the check. Only a true status parses
     * the response and launches the verification screen. A false status does nothing, and a
     * failure is only logged.
     */
    private fun verifyWithCaptcha(client: GTCaptcha4Client, account: String, password: String, registerType: String,
                                  areaCode: String?, countryCode: String, refCode: String?){
        client.addOnSuccessListener { status, result ->
            if (status) {
                val captchaResponse = JsonUtils.fromJson(result, CaptchaResponse::class.java)
                nextLauncher.launch(VerificationCodeActivity.createIntent(requireContext(),
                    account,password,
                    registerType,areaCode,countryCode,refCode,captchaResponse))
            }
        }.addOnFailureListener {
            Logger.w("RegisterActivity","verifyWithCaptcha OnFailure $it")
        }.verifyWithCaptcha()
    }
}
