/*
 * Runs the last step of sign-up. createIntent packs the account, password, register type and
 * optional codes into an Intent, and this screen sends a verification code to that email or phone,
 * takes the typed code and submits registration through LoginViewModel. A code is sent straight
 * through SecurityRepository, either on open or when there is no captcha client. Otherwise the
 * resend button first passes through a captcha client that is fetched once and cached in
 * captchaClient, and its result feeds the same send calls. After a successful registration the
 * screen sets the region, starts DataAfterLoginService, logs analytics and then opens the
 * payment-password guide through resultLauncher, whose callback closes this screen with the
 * accountChanged flag. Most branches test registerType against "MOBILE" and treat anything else as
 * email, but trackRegisterSubmit and trackCodeInput test against "EMAIL" instead.
 */
package com.jalnevik.coincola.ui.account.login

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.appsflyer.AppsFlyerLib
import com.geetest.captcha.GTCaptcha4Client
import com.geetest.captcha.GTCaptcha4Config
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.VerificationCodeResponse
import com.jalnevik.coincola.bean.user.CaptchaResponse
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.model.repository.security.SecurityRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.service.DataAfterLoginService
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.account.login.vm.LoginViewModel
import com.jalnevik.coincola.ui.account.security.SetPaymentPasswordActivity
import com.jalnevik.coincola.ui.zendesk.chat.ChatActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.utils.UserManager
import com.jalnevik.coincola.databinding.VerificationCodeBinding
import region.RegionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject

class VerificationCodeActivity : BaseBindingActivityKT<VerificationCodeBinding>(),
    Injectable {
    /**
     * Registered in onCreate and set to null in onDestroy. The delayed openPaymentPasswordGuide
     * call goes through ?. so it does nothing once the activity is gone.
     */
    private var resultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Runs whenever the payment-password screen returns, whatever its result code. It reports
     * accountChanged, which onRegisterSuccess sets before that screen opens, as RESULT_OK and
     * closes this screen.
     */
    private val resultCallback = ActivityResultCallback<ActivityResult> {
        val resultData = Intent()
        resultData.putExtra(EXTRA_ACCOUNT_CHANGED, accountChanged)
        setResult(Activity.RESULT_OK, resultData)
        finish()
    }

    /**
     * Required extras. onCreate reads them with !!, so an Intent that lacks any of them makes the
     * activity throw at startup.
     */
    private lateinit var account: String
    private lateinit var password: String
    private lateinit var registerType: String
    /**
     * Nullable, but every MOBILE path dereferences it with !!, so a phone registration must be
     * started with an area code.
     */
    private var areaCode: String? = null
    private var countryCode: String? = null
    private var refCode: String? = null
    private var accountChanged: Boolean = false

    @Inject
    lateinit var imDataSource: ImRepository

    /**
     * Built by initCaptchaConfig in onCreate, before any resend tap can reach getCaptchaClient.
     */
    private lateinit var captchaConfig: GTCaptcha4Config
    /**
     * Cache filled by the first getCaptchaClient call whose config has a captcha id. It is
     * released in onDestroy.
     */
    private var captchaClient: GTCaptcha4Client? = null

    /**
     * Lazy, so imDataSource is injected before the first access. The factory ignores modelClass
     * and always builds a LoginViewModel, and ViewModelProvider reuses the existing instance on
     * later lookups.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return LoginViewModel(imDataSource) as T
            }
        }).get(LoginViewModel::class.java)
    }

    /**
     * Builds the captcha language tag from the three-letter language code. A zh-CN locale gives
     * "zho-cn", an en-US locale gives "eng-us", and a locale without a country gives only "zho" or
     * "eng".
     */
    private fun initCaptchaConfig() {
        val locale = LocaleUtils.getLocale(this)
        val language = if (locale.country.isNotEmpty()) {
            "${locale.isO3Language}-${locale.country.lowercase()}"
        } else {
            locale.isO3Language
        }

        // Captcha dialog settings: debug off, a timeout of 10000, and touches outside the dialog
        // do not cancel it.
        captchaConfig = GTCaptcha4Config.Builder()
                .setDebug(false)
                .setTimeOut(10000)
                .setCanceledOnTouchOutside(false)
                .setLanguage(language)
                .build()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why it runs here in onCreate.
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            resultCallback
        )

        account = intent.getStringExtra(EXTRA_ACCOUNT)!!
        password = intent.getStringExtra(EXTRA_PASSWORD)!!
        registerType = intent.getStringExtra(EXTRA_REGISTER_TYPE)!!
        countryCode = intent.getStringExtra(EXTRA_COUNTRY_CODE)
        areaCode = intent.getStringExtra(EXTRA_AREA_CODE)
        refCode = intent.getStringExtra(EXTRA_REF_CODE)
        // Optional captcha result passed in by the caller. When it is present, the code sent on
        // open carries its tokens.
        val captcha = intent.getParcelableExtra<CaptchaResponse>(EXTRA_CAPTCHA)
        initCaptchaConfig()

        if (registerType == "MOBILE") {
            getBinding().title.text = getString(R.string.register_verification_phone_title)
            // The area code and number are joined after a plus sign, so "1" and "5550100" display
            // as "+15550100".
            getBinding().accountText.text = "+$areaCode$account"
            getBinding().desc.text = getString(R.string.register_verification_phone_desc)
        } else {
            getBinding().title.text = getString(R.string.register_verification_email_title)
            getBinding().desc.text = getString(R.string.register_verification_email_desc)
            getBinding().accountText.text = account
        }

        getBinding().liveChat.setOnClickListener(::onLiveChatClick)
        // Assigning flags replaces every paint flag, including anti-aliasing, so the next line
        // turns anti-aliasing back on.
        getBinding().liveChat.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        getBinding().liveChat.paint.isAntiAlias = true

        getBinding().codeView.setSendClickListener(::onSendCodeClick)

        // Only afterTextChanged acts. The two empty callbacks exist only to satisfy the
        // TextWatcher interface.
        getBinding().codeView.addValidateCodeWatcher(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // Analytics fires each time the text reaches exactly six characters. The submit
                // button only needs non-empty text, and submitRegister does the length check.
                if (text.length == 6) {
                    trackCodeInput(text)
                }
                getBinding().submit.isEnabled = text.isNotEmpty()
            }
        })

        getBinding().submit.setOnClickListener(::onSubmitClick)
        getBinding().tvReceiveGuide.setOnClickListener(::onHelpClick)
        getBinding().back.setOnClickListener(::onBackClick)

        // A code is sent as soon as the screen opens. Captcha tokens are attached only when the
        // caller supplied them.
        if (captcha != null) {
            if (registerType == "MOBILE") {
                sendMobileCode(
                    areaCode!!,
                    account,
                    captcha.lot_number,
                    captcha.pass_token,
                    captcha.gen_time,
                    captcha.captcha_output
                )
            } else {
                sendEmailCode(
                    account,
                    captcha.lot_number,
                    captcha.pass_token,
                    captcha.gen_time,
                    captcha.captcha_output
                )
            }
        } else {
            if (registerType == "MOBILE") {
                // Without a captcha, all four token arguments go out as null.
                sendMobileCode(areaCode!!, account, null, null, null, null)
            } else {
                sendEmailCode(account, null, null, null, null)
            }
        }
    }

    /**
     * The launcher is cleared before super.onDestroy so that pending delayed posts cannot launch
     * the guide.
     */
    override fun onDestroy() {
        resultLauncher = null
        captchaClient?.destroy()
        super.onDestroy()
    }

    private fun onLiveChatClick(view: View) {
        EventTracker.track("live_chat")
        ActivityNavigator.start(this, ChatActivity::class.java)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Chinese-language users (language code cn, hk or tw) get the zh-cn help article, and everyone
     * else gets the en-us one. A null language falls through to English.
     */
    private fun onHelpClick(view: View) {
        val locale = LocaleUtils.getLanguage(this)
        val url =
            if (locale != null && (locale == "cn" || locale == "hk" || locale == "tw")) {
                "https://support-center.example/hc/zh-cn/articles/360021108213"
            } else {
                "https://support-center.example/hc/en-us/articles/360021108213"
            }
        UrlRouter.open(this, url)
    }

    private fun onSendCodeClick(view: View) {
        try {
            val logJson = JSONObject()
            logJson.put("register_type", registerType)
            logJson.put("account", account)
            if (areaCode != null) {
                logJson.put("country_code", countryCode)
            }
            EventTracker.track("register_code_btn_click", logJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The help link stays hidden until the user first asks for a code again.
        requestVerifyCode(registerType)

        getBinding().tvReceiveGuide.visibility = View.VISIBLE
    }

    /**
     * Runs only when the register flow emits a success. isAccountChanged is the Boolean payload
     * that resultCallback later returns.
     */
    private fun onRegisterSuccess(isAccountChanged: Boolean) {
        accountChanged = isAccountChanged
        if (RegionUtils.needsRegionSetup()) {
            // Phone sign-ups take the region from the country code extra, and email sign-ups take
            // it from the user's stored location.
            val region = if (registerType == "MOBILE") countryCode
            else UserManager.getLocation().country_code

            // "MO", "HK" and "TW" all map to "HK". Any other value, including null or "US", maps
            // to "NG".
            when (region) {
                "CN" -> RegionUtils.setRegion("CN")
                "HK", "TW", "MO" -> RegionUtils.setRegion("HK")
                else -> RegionUtils.setRegion("NG")
            }
        }

        DataAfterLoginService.startService(this)
        val values = HashMap<String, Any>()
        if (registerType == "MOBILE") {
            values["af_registration_method"] = "MOBILE"
            // A MOBILE registration without a country code extra throws here.
            values["af_country"] = countryCode!!
        } else {
            values["af_registration_method"] = "EMAIL"
        }
        AppsFlyerLib.getInstance().logEvent(this, "af_complete_registration", values)
        showToast(this.getString(R.string.register_success))
        // Waits 1500 ms, presumably so the toast is visible first. openPaymentPasswordGuide
        // re-checks isDestroyed because the activity may be gone by then.
        getBinding().root.postDelayed({ openPaymentPasswordGuide(this) }, 1500)
    }

    private fun onSubmitClick(view: View) {
        submitRegister()
    }

    /**
     * Shows a loading dialog while the captcha client is fetched. A null client, meaning the
     * config has no captcha id, falls back to sending without tokens. An exception, such as a
     * config response that is not successful, shows its message as a toast.
     */
    private fun requestVerifyCode(registerType: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            runCatching {
                getCaptchaClient()
            }.onSuccess { client ->
                dismissLoadingDialog()
                if (client != null) {
                    verifyWithCaptcha(client, registerType)
                } else {
                    if (registerType == "MOBILE") {
                        sendMobileCode(areaCode!!, account, null, null, null, null)
                    } else {
                        sendEmailCode(account, null, null, null, null)
                    }
                }
            }.onFailure {
                dismissLoadingDialog()
                showToast(it.message)
            }
        }
    }

    /**
     * The repository takes captchaOutput before passToken, so the argument order differs from this
     * method's parameters. Callbacks are tied to this activity's lifecycle through observe.
     */
    private fun sendEmailCode(
        email: String,
        lotNumber: String?,
        passToken: String?,
        genTime: String?,
        captchaOutput: String?
    ) {
        SecurityRepository.sendEmailVerificationCode(email, lotNumber, captchaOutput, passToken, genTime)
            .observe(this, object : RequestCallback<VerificationCodeResponse> {
                override fun onEmpty() {
                    // An empty response still counts as sent and moves the code view to send state
                    // 1, the same as onSuccess.
                    getBinding().codeView.setSendState(1)
                }

                override fun onSuccess(
                    data: VerificationCodeResponse
                ) {
                    // Replaces the shown account with the server's normalized form.
                    getBinding().accountText.text = data.normalized_account
                    getBinding().codeView.setSendState(1)
                }

                override fun onFailure(
                    errorCode: Int,
                    responseMessage: String,
                    data: VerificationCodeResponse?
                ) {
                    // On failure only a toast is shown, and the code view's send state is left
                    // unchanged.
                    showToast(responseMessage)
                }

                override fun onStart() {
                    showLoadingDialog()
                }

                override fun onFinish() {
                    dismissLoadingDialog()
                }

                override fun onError(error: Throwable) {
                    // Uses message first, then localizedMessage, then toString(), so the toast
                    // always gets non-null text.
                    val errorMessage =
                        error.message ?: (error.localizedMessage
                            ?: error.toString())
                    showToast(errorMessage)
                    Logger.e("RegisterActivity", error.message)
                }
            })
    }

    /**
     * Phone counterpart of sendEmailCode with the same callback handling. It also passes
     * captchaOutput ahead of passToken to the repository.
     */
    private fun sendMobileCode(
        areaCode: String,
        mobile: String,
        lotNumber: String?,
        passToken: String?,
        genTime: String?,
        captchaOutput: String?
    ) {
        SecurityRepository.sendMobileVerificationCode(areaCode, mobile, lotNumber, captchaOutput, passToken, genTime)
            .observe(this, object : RequestCallback<VerificationCodeResponse> {
                override fun onEmpty() {
                    getBinding().codeView.setSendState(1)
                }

                override fun onSuccess(
                    data: VerificationCodeResponse
                ) {
                    getBinding().accountText.text = data.normalized_account
                    getBinding().codeView.setSendState(1)
                }

                override fun onFailure(
                    errorCode: Int,
                    responseMessage: String,
                    data: VerificationCodeResponse?
                ) {
                    showToast(responseMessage)
                }

                override fun onStart() {
                    showLoadingDialog()
                }

                override fun onFinish() {
                    dismissLoadingDialog()
                }

                override fun onError(error: Throwable) {
                    val errorMessage =
                        error.message ?: (error.localizedMessage
                            ?: error.toString())
                    showToast(errorMessage)
                    Logger.e("RegisterActivity", error.message)
                }
            })
    }

    /**
     * Returns the cached client when there is one. Otherwise it fetches the REGISTRATION captcha
     * config on the IO dispatcher. A null response, or success other than true, throws with the
     * server message, which requestVerifyCode turns into a toast. A missing captcha id yields null
     * and caches nothing, so the next tap fetches again.
     */
    private suspend fun getCaptchaClient(): GTCaptcha4Client? {
        if (captchaClient != null) {
            return captchaClient
        }

        val response = withContext(Dispatchers.IO) {
            RetrofitClient.instance.loginRegisterKTApi.getCaptchaConfig("REGISTRATION")
        }
        if (response?.success != true) {
            throw Throwable(response?.message)
        }
        val captchaId = response?.data?.captcha_id

        captchaClient =
            if (captchaId != null) GTCaptcha4Client.getClient(this)
                .init(captchaId, captchaConfig) else null
        return captchaClient
    }

    /**
     * Attaches the result listeners, then starts the captcha challenge on the given client.
     */
    private fun verifyWithCaptcha(client: GTCaptcha4Client, registerType: String) {
        client.addOnSuccessListener { success, result ->
            onCaptchaSuccess(registerType, this, success, result)
        }
                .addOnFailureListener { error ->
                    onCaptchaFailure(error)
                }
                .verifyWithCaptcha()

    }

    /**
     * Takes the captcha JSON and, when success is true and the result parses into CaptchaResponse,
     * sends the code with its four tokens. An unsuccessful or unparseable result sends nothing and
     * shows nothing.
     */
    private fun onCaptchaSuccess(
        registerType: String,
        activity: VerificationCodeActivity,
        success: Boolean,
        result: String?
    ) {
        if (success) {
            val captcha = JsonUtils.fromJson(result, CaptchaResponse::class.java)
            if (captcha != null) {
                if (registerType == "MOBILE") {
                    activity.sendMobileCode(
                        activity.areaCode!!,
                        activity.account,
                        captcha.lot_number,
                        captcha.pass_token,
                        captcha.gen_time,
                        captcha.captcha_output
                    )
                } else {
                    activity.sendEmailCode(
                        activity.account,
                        captcha.lot_number,
                        captcha.pass_token,
                        captcha.gen_time,
                        captcha.captcha_output
                    )
                }
            }
        }
    }

    /**
     * A captcha failure is only logged as a warning. The user gets no message and no code is sent.
     */
    private fun onCaptchaFailure(error: String?) {
        Logger.w("RegisterActivity", "verifyWithCaptcha OnFailure $error")
    }

    /**
     * Rejects codes shorter than six characters locally and tracks error 400005 without calling
     * the server. Phone sign-ups send the account as mobile with the area code, and email sign-ups
     * send it as email with mobile and area code null.
     */
    private fun submitRegister() {
        val code = getBinding().codeView.getValidateCodeText()

        if (code.length < 6) {
            getBinding().codeView.showInputError()
            this.showToast(this.resources.getString(R.string.please_enter_legitimate_verification_code))
            EventTracker.trackRegisterError(registerType, 400005)
            return
        }

        val mobile: String?
        val email: String?
        val areaCode: String?

        if (this.registerType == "MOBILE") {
            email = null
            mobile = account
            areaCode = this.areaCode
        } else {
            email = account
            mobile = null
            areaCode = null
        }
        val registerFlow = loginViewModel.register(
            areaCode,
            mobile,
            email,
            code,
            password,
            registerType,
            refCode
        )
        // repeatOnLifecycle(CREATED) collects while the activity is at least CREATED, which in
        // practice means until it is destroyed, when collection is cancelled.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                registerFlow.collect { response -> onRegisterResultChanged(response) }
            }
        }

        // Called right after collection is launched, so the submit event is logged before any
        // result arrives.
        trackRegisterSubmit()
    }

    /**
     * StartResponse and FinishResponse open and close the loading dialog around the request. A
     * success payload is cast to Boolean and taken as the account-changed flag. Errors and
     * failures only show a toast.
     */
    private fun onRegisterResultChanged(
        response: BaseResponse<Boolean>
    ) {
        when (response) {
            is StartResponse -> {
                showLoadingDialog()
            }
            is ApiSuccessResponse -> {
                onRegisterSuccess(response.data as Boolean)
            }
            is ApiErrorResponse -> {
                this.showToast(response.error.message)
            }
            is ApiFailedResponse -> {
                this.showToast(response.message)
            }
            is FinishResponse -> {
                dismissLoadingDialog()
            }
        }
    }

    /**
     * Sends register_button_click to EventTracker and af_registration_submitted to AppsFlyer. Only
     * non-EMAIL types add the country code to both, and the AppsFlyer values may hold a null
     * country.
     */
    private fun trackRegisterSubmit() {
        try {
            val logJson = JSONObject()
            val values = HashMap<String, Any?>()
            logJson.put("register_type", registerType)
            if (registerType == "EMAIL") {
                logJson.put("account", account)
                values["af_registration_method"] = "EMAIL"
            } else {
                logJson.put("account", account)
                logJson.put("country_code", countryCode)
                values["af_registration_method"] = "MOBILE"
                values["af_country"] = countryCode
            }
            EventTracker.track("register_button_click", logJson)
            AppsFlyerLib.getInstance()
                .logEvent(this, "af_registration_submitted", values)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Logs register_code_input with the type and account, adding the country code for every type
     * except EMAIL. A JSONException only prints its stack trace.
     */
    private fun trackCodeInput(inputContent: String) {
        try {
            val logJson = JSONObject()
            logJson.put("register_type", registerType)
            logJson.put("account", account)
            if (registerType != "EMAIL") {
                logJson.put("country_code", countryCode)
            }
            EventTracker.track("register_code_input", logJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Also called from a delayed post, so it skips a destroyed activity. The guide's result comes
     * back through resultCallback, which finishes this screen.
     */
    private fun openPaymentPasswordGuide(activity: Activity) {
        if (!activity.isDestroyed) {
            resultLauncher?.launch(
                SetPaymentPasswordActivity.buildIntent(
                    activity,
                    "guide_style",
                    "payment_password_pop"
                )
            )
        }
    }

    companion object {
        const val EXTRA_ACCOUNT_CHANGED = "AccountChanged"

        private const val EXTRA_ACCOUNT = "Account"
        private const val EXTRA_PASSWORD = "Password"
        private const val EXTRA_REGISTER_TYPE = "RegisterType"
        private const val EXTRA_AREA_CODE = "AreaCode"
        private const val EXTRA_COUNTRY_CODE = "CountryCode"
        private const val EXTRA_REF_CODE = "RefCode"
        private const val EXTRA_CAPTCHA = "Captcha"

        /**
         * Puts the optional arguments only when they are non-null, so their getStringExtra or
         * getParcelableExtra reads in onCreate return null when they were not given.
         */
        fun createIntent(
            context: Context,
            account: String,
            password: String,
            registerType: String,
            areaCode: String? = null,
            countryCode: String? = null,
            refCode: String? = null,
            captcha: CaptchaResponse? = null
        ): Intent {
            val intent = Intent(context, VerificationCodeActivity::class.java)
            intent.putExtra(EXTRA_ACCOUNT, account)
            intent.putExtra(EXTRA_PASSWORD, password)
            intent.putExtra(EXTRA_REGISTER_TYPE, registerType)
            areaCode?.also { intent.putExtra(EXTRA_AREA_CODE, it) }
            countryCode?.also { intent.putExtra(EXTRA_COUNTRY_CODE, it) }
            refCode?.also { intent.putExtra(EXTRA_REF_CODE, it) }
            captcha?.also { intent.putExtra(EXTRA_CAPTCHA, it) }
            return intent
        }
    }
}
