/*
 * Hosts a login page and a register page in a ViewPager2 and runs Google sign-in for them. The
 * intent's business type feeds ContainerViewModel, whose LiveData chooses the visible page. The
 * login fragment calls loginWithPlatform, which starts the Google sign-in screen. onActivityResult
 * then passes the account's ID token to oauthLogin, which requests the server login off the main
 * thread. On success it saves the profile, queues a coupon worker and notifies the login fragment.
 * On failure it signs Google out and shows a tips dialog, a link-account screen or a toast.
 */
package com.jalnevik.coincola.ui.account.login

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.sdk.SdkHelper
import com.jalnevik.coincola.service.work.GetCouponsWorker
import com.jalnevik.coincola.support.SupportGoogleSignIn
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.account.dialog.RegisteredTipsDialog
import com.jalnevik.coincola.ui.account.login.fm.LoginFragment
import com.jalnevik.coincola.ui.account.login.fm.RegisterFragment
import com.jalnevik.coincola.ui.common.adapter.FragmentListAdapter
import com.jalnevik.coincola.ui.account.login.vm.BiometricLoginViewModel
import com.jalnevik.coincola.ui.account.login.vm.ContainerViewModel
import com.jalnevik.coincola.ui.zendesk.chat.ChatActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.NavigationBarUtils
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import com.jalnevik.coincola.databinding.ActivityLoginRegisterBinding
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the injector host for its fragments through androidInjector, and as an OAuthListener it
 * receives platform-login requests.
 */
class LoginRegisterContainer : BaseBindingActivityKT<ActivityLoginRegisterBinding>(),
    HasAndroidInjector, OAuthListener {

    @Inject
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var imDataSource: ImRepository

    /**
     * Assigned in onCreate before loginViewModel is first read by the observer, which matters
     * because the lazy factory below reads it when it builds the view model.
     */
    private lateinit var businessType: String
    /**
     * Kept between loginWithPlatform and onActivityResult, because the sign-in result arrives in a
     * separate callback.
     */
    private var refCode: String? = null

    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * The factory ignores modelClass and casts a ContainerViewModel to whatever type is requested.
     */
    private val loginViewModel: ContainerViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ContainerViewModel(businessType) as T
            }
        }
    }

    /**
     * The factory passes the injected repository, so this lazy property must only be read after
     * injection has filled imDataSource.
     */
    private val registerViewModel: BiometricLoginViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return BiometricLoginViewModel(imDataSource) as T
            }
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts. Only RESULT_OK
     * from the link-account screen is acted on; other results are ignored.
     */
    private val googleSignInLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                loginFragment.onLoginSucceed(true)
            }
        }

    /**
     * The adapter order makes login page 0 and register page 1, which the business-type observer
     * relies on.
     */
    private val loginFragment = LoginFragment()
    private val registerFragment = RegisterFragment()

    private var redirect: String? = null
    private var backTo: String? = null

    private val registeredTipsDialog: RegisteredTipsDialog by lazy { RegisteredTipsDialog() }

    override fun androidInjector(): AndroidInjector<Any> {
        return dispatchingAndroidInjector
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NavigationBarUtils.setNavigationBarColor(window, Color.WHITE)

        // A missing extra falls back to "LOGIN", which the observer maps to page 0.
        businessType = intent.getStringExtra(BUSINESS_TYPE_KEY) ?: "LOGIN"
        redirect = intent.getStringExtra(REDIRECT_KEY)
        backTo = intent.getStringExtra("backto")

        // With swiping disabled, pages change only through businessTypeLiveData.
        binding.viewPager.isUserInputEnabled = false
        // 这个设置viewPager缓存多
        binding.viewPager.offscreenPageLimit = OFFSCREEN_PAGE_LIMIT
        binding.viewPager.adapter =
            FragmentListAdapter(this, listOf(loginFragment, registerFragment))

        binding.backButton.setOnClickListener {
            finish()
        }

        binding.liveChatButton.setOnClickListener {
            EventTracker.track("live_chat")
            ActivityNavigator.start(this, ChatActivity::class.java)
        }

        // Any value other than "LOGIN" shows the register page. Passing false switches without
        // animation.
        loginViewModel.businessTypeLiveData.observe(this) {
            if (it == "LOGIN") {
                binding.viewPager.setCurrentItem(0, false)
            } else {
                binding.viewPager.setCurrentItem(1, false)
            }
        }

        // Created last in onCreate and used later by both loginWithPlatform and the signOut on
        // failure.
        googleSignInClient = SupportGoogleSignIn.getInstance().createClient(this)
    }

    /**
     * Only "Google" is handled; any other platform just stores refCode.
     */
    override fun loginWithPlatform(platform: String, refCode: String?) {
        this@LoginRegisterContainer.refCode = refCode
        when (platform) {
            "Google" -> {
                // The dialog is dismissed as soon as the sign-in screen is started, not when its
                // result comes back. A failure to start is logged and tracked with status 1, and
                // google_oauth_login is tracked either way.
                showLoadingDialog()
                try {
                    val signIntent = googleSignInClient.signInIntent
                    startActivityForResult(signIntent, GOOGLE_SIGN_IN_REQUEST_CODE)
                } catch (e: Exception) {
                    Logger.d("cc-account", e.localizedMessage)
                    EventTracker2.trackLogin(
                        1,
                        platform,
                        e.localizedMessage
                    )
                }
                dismissLoadingDialog()
                EventTracker.track("google_oauth_login")
            }
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 3 pairs this check with the startActivityForResult call. getResult throws
        // ApiException when sign-in fails. A null idToken skips the server login but is still
        // tracked with status 0.
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                account.idToken?.let {
                    oauthLogin(it, refCode, account.email)
                }
                EventTracker2.trackLogin(0, "Google")
            } catch (e: ApiException) {
                Logger.w("cc-account", "signInResult:failed code=" + e.statusCode)
                EventTracker2.trackLogin(1, "Google", e.localizedMessage)
            }
        }
    }

    /**
     * The IO call returns a Result. ensureActive in each branch throws if the lifecycle scope was
     * cancelled, so the UI is not touched after the activity is destroyed.
     */
    private fun oauthLogin(token: String, refCode: String? = null, email: String? = null) {
        lifecycleScope.launch {
            showLoadingDialog()
            withContext(Dispatchers.IO) {
                requestOAuthLogin(token, refCode, this@LoginRegisterContainer)
            }
                .onSuccess {
                    ensureActive()
                    dismissLoadingDialog()
                    withContext(Dispatchers.IO) {
                        // The profile is saved before the worker is queued and the fragment is
                        // notified.
                        LocalRepository.saveUserProfile(it)
                    }
                    SdkHelper.trackLogin()
                    // The worker is queued against the application context rather than this
                    // activity.
                    WorkManager.getInstance(ColaApplication.getApplication()).enqueue(
                        OneTimeWorkRequest.Builder(GetCouponsWorker::class.java).build()
                    )
                    loginFragment.onLoginSucceed(true)
                }
                .onFailure {
                    ensureActive()
                    dismissLoadingDialog()

                    // Runs on every failure, so the next attempt does not reuse the cached Google
                    // account.
                    googleSignInClient.signOut()
                    if (it is ApiResponseException) {
                        // For response code 1002, the path depends on whether Google returned an
                        // email.
                        if (it.getResponseCode() == 1002) {
                            if (email == null) {
                                // Dismissing first avoids showing a dialog fragment that is
                                // already added, which would throw.
                                if (registeredTipsDialog.isAdded) registeredTipsDialog.dismiss()
                                registeredTipsDialog.show(supportFragmentManager, "RegisteredTipsDialog")
                                EventTracker2.trackLogin(1, "Google", "email")
                            } else {
                                // Opens the linking screen with the email and token. Its RESULT_OK
                                // reaches onLoginSucceed through googleSignInLauncher.
                                googleSignInLauncher.launch(
                                    LinkAccountActivity.createIntent(
                                        this@LoginRegisterContainer,
                                        email,
                                        token
                                    )
                                )
                            }
                        } else {
                            // Other response codes, and any error that is not an
                            // ApiResponseException, just show the exception message.
                            showToast(it.message)
                        }
                    } else {
                        showToast(it.message)
                    }
                }
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            businessType: String,
            redirect: String? = null,
            backTo: String? = null
        ): Intent {
            // A null redirect or backTo adds no extra, so onCreate reads null for it. "backto"
            // matches the key read in onCreate.
            return Intent(context, LoginRegisterContainer::class.java)
                .putExtra(BUSINESS_TYPE_KEY, businessType)
                .apply {
                    redirect?.let {
                        putExtra(REDIRECT_KEY, it)
                    }
                    backTo?.let {
                        putExtra("backto", it)
                    }
                }
        }

        const val REDIRECT_KEY = "Redirect"
        private const val BUSINESS_TYPE_KEY = "BusinessType"
        private const val OFFSCREEN_PAGE_LIMIT = 2
        private const val GOOGLE_SIGN_IN_REQUEST_CODE = 3
    }
}
