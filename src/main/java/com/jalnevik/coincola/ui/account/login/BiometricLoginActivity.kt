/*
 * Runs a biometric sign-in for one saved account. onCreate reads the account extras and starts
 * authenticate() right away. authenticate() fetches a server nonce for the identifier that
 * BiometricHelper derives from accountId, then shows the system biometric prompt. After a match it
 * signs identifier plus nonce with BiometricCipher and passes the Base64 signature to
 * loginWithSignature(). That method collects the view model's login flow through
 * LoginResponseCollector, which shows and hides loading, disables biometrics on some failure
 * codes, and on success calls finishLoginFlow() to set the result and pick where to go.
 */
package com.jalnevik.coincola.ui.account.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import androidx.activity.viewModels
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.appsflyer.AppsFlyerLib
import com.jalnevik.coincola.R
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiEmptyResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.service.DataAfterLoginService
import com.jalnevik.coincola.support.base.BaseBindingActivityKT2
import com.jalnevik.coincola.support.biometric.BiometricCipher
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.vm.BiometricLoginViewModel
import com.jalnevik.coincola.ui.zendesk.chat.ChatActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.databinding.ActivityBiometricLoginBinding
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import session.UserSession

/**
 * 生物识别登录页
 */
class BiometricLoginActivity : BaseBindingActivityKT2<ActivityBiometricLoginBinding>(),
    Injectable {

    /**
     * The viewModels factory reads this only when viewModel is first accessed, which happens in
     * loginWithSignature().
     */
    @Inject
    lateinit var imDataSource: ImRepository

    /**
     * Set in onCreate; authenticate() and LoginResponseCollector read it, so neither may run
     * before onCreate.
     */
    private lateinit var biometricHelper: BiometricHelper
    private lateinit var account: String
    private lateinit var avatarUrl: String
    private lateinit var accountId: String

    /**
     * Lazily created on first access with a factory built from the injected repository.
     */
    private val viewModel: BiometricLoginViewModel by viewModels {
        ViewModelFactory(imDataSource)
    }

    /**
     * Back, close and skip all just finish the activity without setting a result.
     */
    private val onBackClick = { activity: BiometricLoginActivity ->
        activity.finish()
    }

    private val onLiveChatClick = { activity: BiometricLoginActivity ->
        EventTracker.track("live_chat")
        ActivityNavigator.start(activity, ChatActivity::class.java)
    }

    private val onCloseClick = { activity: BiometricLoginActivity ->
        activity.finish()
    }

    private val onSkipClick = { activity: BiometricLoginActivity ->
        activity.finish()
    }

    private val onBiometricClick = { activity: BiometricLoginActivity ->
        activity.authenticate()
    }

    companion object {
        private const val EXTRA_ACCOUNT = "extra_account"
        private const val EXTRA_AVATAR = "extra_avatar"
        private const val EXTRA_ACCOUNT_ID = "extra_account_id"

        /**
         * Puts all three extras; onCreate casts each to String, so this Activity must be started
         * with all of them present.
         */
        @JvmStatic
        fun createIntent(context: Context, account: String, accountId: String, avatarUrl: String): Intent {
            return Intent(context, BiometricLoginActivity::class.java).apply {
                putExtra(EXTRA_ACCOUNT, account)
                putExtra(EXTRA_ACCOUNT_ID, accountId)
                putExtra(EXTRA_AVATAR, avatarUrl)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        biometricHelper = BiometricHelper(this)

        // A missing extra makes the `as String` cast throw during onCreate.
        account = intent.getStringExtra(EXTRA_ACCOUNT) as String
        avatarUrl = intent.getStringExtra(EXTRA_AVATAR) as String
        accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID) as String

        binding!!.c.setOnClickListener { onBackClick(this) }
        binding!!.h.text = account
        // The second argument is true only when the session's avatarType equals "NFT".
        binding!!.d.loadAvatar(avatarUrl, UserSession.getInstance().avatarType == "NFT")
        binding!!.f.setOnClickListener{ onLiveChatClick(this) }
        binding!!.i.setOnClickListener { onCloseClick(this) }
        binding!!.j.setOnClickListener { onSkipClick(this) }
        // Wires view b to authenticate() as well, so the user can retry after the prompt is
        // cancelled or fails.
        binding!!.b.setOnClickListener{ onBiometricClick(this) }

        // The first attempt starts as soon as the page is created.
        authenticate()
    }

    private fun authenticate() {
        lifecycleScope.launch {
            showLoadingDialog()
            // This same identifier is sent with the nonce request, forms the signed payload and is
            // passed to BiometricCipher.sign as its second argument.
            val identifier: String = biometricHelper.getIdentifier(accountId)

            // 获取生物识别 nonce
            runCatching {
                // A null response fails the `!!` and an unsuccessful one throws
                // ApiResponseException; runCatching routes both to onFailure, which shows the
                // message.
                val response = RetrofitClient.instance.loginRegisterKTApi
                    .getBiometricNonce("LOGIN", identifier)!!
                if (response.success) response.data!!
                else throw ApiResponseException(response)
            }.onSuccess { nonceResp ->
                dismissLoadingDialog()

                // Loading is dismissed before the prompt appears so the dialog does not sit over
                // it.
                biometricHelper.showBiometricPrompt(
                    getString(R.string.biometric_login_title),
                    getString(R.string.biometric_login_desc),
                    getString(R.string.cancel),
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Covers user cancellation and hard errors; only a toast is shown, and
                        // retrying needs another click on b.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            super.onAuthenticationError(errorCode, errString)
                            showToast(errString)
                        }

                        // Called when a biometric is not recognised; the prompt stays open, so
                        // this is only logged.
                        override fun onAuthenticationFailed() {
                            super.onAuthenticationFailed()
                            Logger.w("BiometricLoginActivity", "onAuthenticationFailed")
                        }

                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            val identity = identifier
                            val nonce = nonceResp.nonce
                            runCatching {
                                // The payload is identifier followed directly by nonce, e.g. "abc"
                                // and "123" sign the bytes of "abc123".
                                val data = "$identity$nonce".toByteArray()
                                // URL-safe alphabet, no '=' padding and no line breaks, so the
                                // signature is one token with no characters that need escaping.
                                val encodeToString = Base64.encodeToString(
                                    BiometricCipher.sign(data, identity),
                                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                                )
                                encodeToString
                            }.onSuccess { sign ->
                                loginWithSignature(identity, sign)
                            }.onFailure { e ->
                                showToast(e.message)
                                // A signing failure stops here and no login request is made.
                                Logger.e("cc-account", e.message)
                            }
                        }
                    })
            }.onFailure { e ->
                dismissLoadingDialog()
                val message = e.message
                showToast(message)
                Logger.w("BiometricLoginActivity", message)
            }
        }
    }

    /**
     * Each call starts a new collection; flowWithLifecycle cancels collection when the activity
     * drops below STARTED and restarts it when it is started again.
     */
    fun loginWithSignature(identifier: String, sign: String) {
        val flow = viewModel.login(identifier, sign)
        lifecycleScope.launch {
            flow.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect(
                LoginResponseCollector(
                    this@BiometricLoginActivity,
                    identifier
                )
            )
        }
    }

    /**
     * Nested inside the activity so it can call the private biometricHelper and finishLoginFlow;
     * it holds the activity for as long as collection runs.
     */
    private class LoginResponseCollector constructor(
        private val activity: BiometricLoginActivity,
        private val accountId: String
    ) :
        FlowCollector<BaseResponse<Boolean>> {

        /**
         * Every emitted response goes straight to handleResponse.
         */
        override suspend fun emit(value: BaseResponse<Boolean>) {
            handleResponse(value)
        }

        private suspend fun handleResponse(response: BaseResponse<Boolean>) {
            when (response) {
                is StartResponse -> {
                    activity.showLoadingDialog()
                }

                is ApiSuccessResponse<*> -> {
                    // The success payload says whether the signed-in account differs from before,
                    // which finishLoginFlow uses to decide whether to open MainActivity.
                    val isAccountChanged: Boolean   = (response as ApiSuccessResponse<Boolean>).data
                    // The post-login service starts before navigation, so it runs even if
                    // finishLoginFlow throws.
                    DataAfterLoginService.startService(activity)
                    // An exception from navigation is only logged, so the af_login event below is
                    // still sent.
                    try{
                        activity.finishLoginFlow(isAccountChanged)
                    }catch (e: Exception){
                        Logger.w("BiometricLoginActivity", e.message)
                    }
                    AppsFlyerLib.getInstance().logEvent(activity, "af_login", null)
                }

                is ApiEmptyResponse<*> -> { /* 空响应，不处理 */
                }

                is ApiErrorResponse<*> -> {
                    // Error and failure branches do not dismiss loading themselves; they rely on
                    // the FinishResponse branch for that.
                    val msg = response.error.message
                    activity.showToast(msg)
                    Logger.w("BiometricLoginActivity", msg)
                }

                is ApiFailedResponse<*> -> {
                    val code = response.code
                    val msg = response.message
                    val data = response.data
                    Logger.w("BiometricLoginActivity", msg)
                    activity.showToast(msg)
                    // Failure codes other than those listed only show the toast and keep the page
                    // open for a retry.
                    when (code.toInt()) {
                        // These codes turn off biometric login for this account before closing the
                        // page.
                        1207, 1208, 1209, 1210 -> {
                            activity.biometricHelper.disableBiometric(accountId)
                            activity.finish()
                        }

                        // This code marks platform biometrics disabled for the account instead.
                        1206 -> {
                            activity.biometricHelper.setPlatformBiometricDisabled(accountId)
                            activity.finish()
                        }
                    }
                }

                is FinishResponse -> {
                    // Closes the loading dialog opened by the StartResponse branch.
                    activity.dismissLoadingDialog()
                }

                else -> {}
            }
        }
    }

    /**
     * createIntent does not set "Redirect" or "backto", so callers must add them to the intent
     * themselves.
     */
    private fun finishLoginFlow(isAccountChanged: Boolean) {
        val redirect = intent?.getStringExtra("Redirect")
        val backTo = intent?.getStringExtra("backto")

        // The first match wins: Redirect, then backto, then account change, then default. With
        // both Redirect and backto set, only the URL is opened and backto is not returned.
        when {
            !redirect.isNullOrEmpty() -> {
                UrlRouter.open(this, redirect)
                setResult(RESULT_OK)
            }

            !backTo.isNullOrEmpty() -> {
                // Hands backto back to the caller through the result intent rather than navigating
                // here.
                val data = Intent().apply { putExtra("backto", backTo) }
                setResult(RESULT_OK, data)
            }

            isAccountChanged -> {
                setResult(RESULT_OK)
                // MainActivity is opened only when the account changed; otherwise the caller
                // simply receives RESULT_OK.
                startActivity(Intent(this, MainActivity::class.java))
            }

            else -> {
                setResult(RESULT_OK)
            }
        }
        // Every branch ends by closing this page with RESULT_OK already set.
        finish()
    }
}
