/*
 * Collects the second-factor codes a user must enter before binding or rebinding a phone number or
 * email, then returns them to the caller as an activity result. The caller passes the action type,
 * the required verification kinds and the contact details through createIntent. onCreate reads
 * these extras, shows only the inputs for the listed kinds, and wires each input to
 * updateSubmitButton, so submit is enabled only when every listed kind has text. The SMS and email
 * code views call the send methods, which choose a logged-in or logged-out endpoint. A review
 * trace block shows the state of any manual review, and the manual-verification link can finish
 * with result code 1 instead of returning codes.
 */
package com.jalnevik.coincola.ui.account.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.ReviewResultsBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.LoginRegisterApi
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.view.VerificationCodeView
import com.jalnevik.coincola.ui.account.kyc.KycNavigator
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.view.dialog.ConfirmBottomSheet
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.jalnevik.coincola.databinding.ActivitySecurityBindTwoFaBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession

/**
 * 绑定手机号或邮箱时的两步验证中间页
 */
class SecurityBindTwoFAActivity : BaseBindingActivity<ActivitySecurityBindTwoFaBinding>() {

    /**
     * Read in onCreate with toString() on a nullable extra, so a missing extra becomes the text
     * "null" rather than failing; it decides the title, the review trace title and the endpoint
     * branches.
     */
    private lateinit var actionType: String

    private var countryCode: String? = null

    private var mobile: String? = null

    private var email: String? = null

    private var displayMobile: String? = null

    private var displayEmail: String? = null

    private var reviewResults: ReviewResultsBean? = null

    /**
     * Kinds of verification the user must complete, for example GOOGLE_AUTH, EMAIL_CODE or
     * SMS_CODE; it stays empty when the extra is absent.
     */
    private var verifications: Array<String> = emptyArray()

    /**
     * The API is taken from RetrofitClient only on first use, through the delegated loginApi
     * property below.
     */
    private val loginApiLazy = lazy { RetrofitClient.instance.loginRegisterApi }

    /**
     * Counts only the listed kinds whose input is non-empty. With ["EMAIL_CODE","SMS_CODE"] and
     * only the email filled, the count is 1 of 2, so the button stays disabled. An empty list
     * gives 0 == 0 and enables it, and an unrecognised kind is never counted, so the button can
     * never enable.
     */
    private fun updateSubmitButton() {
        var validCount = 0
        verifications.forEach {
            when (it) {
                "GOOGLE_AUTH" -> if (binding.etGoogleCode.text.isNotEmpty()) validCount++
                "EMAIL_CODE" -> if (binding.emailCode.validateCode.isNotEmpty()) validCount++
                "SMS_CODE" -> if (binding.smsCode.validateCode.isNotEmpty()) validCount++
            }
        }

        binding.btnSubmit.isEnabled = validCount == verifications.size
    }

    private val loginApi: LoginRegisterApi by loginApiLazy

    /**
     * Hides the trace when there is no review, when its status is null or empty, or when it is
     * SUCCESS. Any other status shows the block.
     */
    private fun refreshReviewTrace() {
        val review = reviewResults
        if (review == null || review.status.isNullOrEmpty() || review.status == "SUCCESS") {
            binding.securityReviewTrace.root.visibility = View.GONE
        } else {
            binding.securityReviewTrace.root.visibility = View.VISIBLE
            // BINDING_EMAIL gets the bind title, and every other action type, BINDING_MOBILE
            // included, gets the rebind title.
            if (actionType == "BINDING_EMAIL") {
                binding.securityReviewTrace.tvTitle.text =
                    getString(R.string.security_manually_review_bind_records_title)
            } else {
                binding.securityReviewTrace.tvTitle.text =
                    getString(R.string.security_manually_review_rebind_records_title)
            }
            binding.securityReviewTrace.tvTime.text = TimeUtil.format(review.created, "yyyy-MM-dd HH:mm")
            // PENDING and FAILURE map to localised text, and any other status string is shown as
            // received.
            when (review.status) {
                "PENDING" ->
                    binding.securityReviewTrace.tvStatus.text =
                        getString(R.string.security_manually_review_pending)

                "FAILURE" ->
                    binding.securityReviewTrace.tvStatus.text =
                        getString(R.string.security_manually_review_failure)

                else -> binding.securityReviewTrace.tvStatus.text = review.status
            }
            // The label and the value are shown or hidden together, so a label never appears
            // without a reason.
            if (review.fail_reasons.isNullOrEmpty()) {
                binding.securityReviewTrace.tvFailReasons.visibility = View.GONE
                binding.securityReviewTrace.tvFailReasonsValue.visibility = View.GONE
            } else {
                binding.securityReviewTrace.tvFailReasons.visibility = View.VISIBLE
                binding.securityReviewTrace.tvFailReasonsValue.visibility = View.VISIBLE
                binding.securityReviewTrace.tvFailReasonsValue.text = review.fail_reasons
            }
        }
    }

    /**
     * The request runs on the IO dispatcher, and every UI change is switched to Main. The loading
     * dialog is dismissed on the exception path and on the response path. When an exception is
     * thrown, response stays null, so the second block is skipped.
     */
    private fun queryManualReview() {
        showLoadingDialog()
        lifecycleScope.launch(Dispatchers.IO) {
            var response: Response<ReviewResultsBean?>? = null
            try {
                response = RetrofitClient.instance.validateApi.queryManualReview(actionType)
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    showToast(ex.message)
                }
            }
            if (response != null) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    if (response.success) {
                        // A successful response replaces reviewResults, even with null data, and
                        // redraws the trace, so the block can appear after onCreate has already
                        // hidden it.
                        reviewResults = response.data
                        refreshReviewTrace()
                    } else {
                        showToast(response.message)
                    }
                }
            }
        }
    }

    /**
     * Manual review is offered only after identity checks: non-CN KYC needs a VERIFIED document,
     * and CN needs a VERIFIED face check. Otherwise the not-KYC sheet is shown.
     */
    private fun onManualVerificationClick(view: View) {
        val bean = UserSession.getInstance().kycVerification
        if ((bean.country_code != "CN" && bean.document.verification_stage == "VERIFIED") ||
            (bean.country_code == "CN" && bean.face.verification_stage == "VERIFIED")
        ) {
            // While a review is still PENDING, the user gets a snackbar and stays here instead of
            // starting another review.
            if (reviewResults?.status == "PENDING") {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.security_manually_review_pending_toast),
                    Snackbar.LENGTH_LONG
                ).show()
            } else {
                // Result code 1 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the
                // caller can tell a manual-review request from submitted codes.
                setResult(1)
                finish()
            }
        } else {
            showNotKycSheet()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * When logged in, the email is sent only for BINDING_EMAIL, and other actions pass null. When
     * logged out, an empty email sends through the generic logged-out endpoint with the MOBILE
     * channel and the phone details; otherwise the email-specific endpoint is used.
     */
    private fun sendEmailVerificationCode() {
        val isVerify = UserSession.getInstance().isLoggedIn
        var single = if (isVerify) {
            if (actionType == "BINDING_EMAIL") {
                loginApi.post2faEmailCode(email, actionType)
            } else {
                loginApi.post2faEmailCode(null, actionType)
            }
        } else {
            if (TextUtils.isEmpty(email)) {
                loginApi.post2faCodeByLogout(actionType, "MOBILE", countryCode, mobile, null)
            } else {
                loginApi.post2faEmailCodeByLogout(email, actionType)
            }
        }
        // The Single is composed with the app's async schedulers and bound to this activity's
        // lifecycle. Success needs no handling, since the code view already accepted the send.
        single.compose(RxSchedulers.applySingleAsync()).compose(bindToLifecycle<Response<Void>>())
            .subscribe(object : ApiCallback<Void, Response<Void>>() {
                override fun onResult(response: Void?) {
                }

                override fun onError(e: Throwable) {
                    e.message?.also {
                        showToast(it)
                    }
                    // The email code view's countdown is cancelled when sending fails.
                    binding.emailCode.cancelCountdown()
                }
            })
    }

    /**
     * Mirrors sendEmailVerificationCode. When logged out with no mobile, the request goes to the
     * generic endpoint with the EMAIL channel and the email address.
     */
    private fun sendSmsVerificationCode() {
        val isVerify = UserSession.getInstance().isLoggedIn
        var single = if (isVerify) {
            loginApi.post2faSmsCode(countryCode, mobile, actionType)
        } else {
            if (TextUtils.isEmpty(mobile)) {
                loginApi.post2faCodeByLogout(actionType, "EMAIL", null, null, email)
            } else {
                loginApi.post2faSmsCodeByLogout(countryCode, mobile, actionType)
            }
        }
        single.compose(RxSchedulers.applySingleAsync()).compose(bindToLifecycle<Response<Void>>())
            .subscribe(object : ApiCallback<Void, Response<Void>>() {
                override fun onResult(response: Void?) {
                }

                override fun onError(e: Throwable) {
                    e.message?.also {
                        showToast(it)
                    }
                    // The SMS code view's countdown is cancelled when sending fails.
                    binding.smsCode.cancelCountdown()
                }
            })
    }

    /**
     * Builds a map of the listed kinds only, keyed by the header names the caller forwards:
     * X-Totp-Password, X-EMAIL-CODE and X-SMS-CODE. The map goes back as a HashMap extra under
     * EXTRA_TOW_FA_CODES with RESULT_OK.
     */
    private fun onSubmitClick(view: View) {
        SystemUtils.closeSoftKeyBoard(view)
        val map = HashMap<String, String>()
        verifications.forEach {
            when (it) {
                "GOOGLE_AUTH" -> map["X-Totp-Password"] =
                    binding.etGoogleCode.text.toString()

                "EMAIL_CODE" -> map["X-EMAIL-CODE"] =
                    binding.emailCode.validateCode

                "SMS_CODE" -> map["X-SMS-CODE"] =
                    binding.smsCode.validateCode
            }
        }
        setResult(Activity.RESULT_OK, Intent().also {
            it.putExtra(EXTRA_TOW_FA_CODES, map)
        })
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun showNotKycSheet() {
        // The tag check stops repeated taps from stacking several copies of the sheet.
        if (supportFragmentManager.findFragmentByTag("NotKYCBottomSheet") is DialogFragment) {
            return
        }
        val bottomSheet = ConfirmBottomSheet.newInstance(
            getString(R.string.security_not_kyc),
            getString(R.string.security_not_kyc_desc)
        )
        bottomSheet.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        bottomSheet.setPositiveButton(
            getString(R.string.goto_verify)
        ) { dialog, _ ->
            dialog.dismiss()
            // The activity finishes without setting a result, so the caller receives
            // RESULT_CANCELED while KYC verification opens.
            KycNavigator.startKycVerification(this)
            finish()
        }
        bottomSheet.show(supportFragmentManager, "NotKYCBottomSheet")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.apply {
            actionType = getStringExtra(EXTRA_ACTION_TYPE).toString()

            getStringArrayExtra(EXTRA_VERIFICATIONS)?.also {
                verifications = it
            }

            countryCode = getStringExtra(EXTRA_COUNTRY_CODE)

            mobile = getStringExtra(EXTRA_MOBILE)

            email = getStringExtra(EXTRA_EMAIL)

            displayMobile = getStringExtra(EXTRA_DISPLAY_MOBILE)

            displayEmail = getStringExtra(EXTRA_DISPLAY_EMAIL)

            reviewResults = getParcelableExtra(EXTRA_REVIEW_RESULTS)
        }

        if (actionType == "BINDING_EMAIL") {
            binding.titleBar.setTextCenter(getString(R.string.security_bind_email))
        } else if (actionType == "BINDING_MOBILE") {
            binding.titleBar.setTextCenter(getString(R.string.security_bind_phone))
        } else {
            binding.titleBar.setTextCenter("")
        }

        binding.tvManualVerification.text = HtmlCompat.fromHtml(
            getString(R.string.security_manual_verification_entrance),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        binding.tvManualVerification.setOnClickListener { onManualVerificationClick(it) }

        // Order matters for the manual-verification link. GOOGLE_AUTH hides it, but a later
        // EMAIL_CODE or SMS_CODE shows it again. For ["GOOGLE_AUTH","SMS_CODE"] it ends visible,
        // and for ["GOOGLE_AUTH"] alone it ends hidden.
        verifications.forEach {
            when (it) {
                "GOOGLE_AUTH" -> {
                    binding.tvManualVerification.isVisible = false
                    // googleTipBox
                    binding.tvGoogle.isVisible = true
                    // googleInput
                    binding.etGoogleCode.isVisible = true
                }

                "EMAIL_CODE" -> {
                    binding.tvManualVerification.isVisible = true
                    // emailTipBox
                    binding.tvEmail.isVisible = true
                    // emailCodeInput
                    binding.emailCode.isVisible = true
                    // The masked display values are shown here, while the raw email and mobile
                    // fields are only sent to the API.
                    binding.tvEmail.text = getString(
                        R.string.security_current_email, displayEmail
                    )
                    binding.tvManualVerification.isVisible = true
                }

                "SMS_CODE" -> {
                    binding.tvManualVerification.isVisible = true
                    // smsTipBox
                    binding.tvMobile.isVisible = true
                    // smsCodeInput
                    binding.smsCode.isVisible = true
                    binding.tvMobile.text = getString(R.string.current_phone_number, displayMobile)
                    binding.tvManualVerification.isVisible = true
                }
            }
        }

        // 非大陆用户隐藏人工审核入口
        if (UserSession.getInstance().countryCode != "CN") {
            // This runs after the loop, so the country check on the session overrides whatever the
            // verification kinds decided.
            binding.tvManualVerification.isVisible = false
        }

        binding.smsCode.registerLifecycle(this)
        binding.smsCode.onVerificationCodeSendListener = object :
            VerificationCodeView.OnVerificationCodeSendListener {
            // The request is sent asynchronously, and true is returned at once. A failure is
            // handled later in onError.
            override fun canSendCode(): Boolean {
                sendSmsVerificationCode()
                return true
            }
        }
        // Each input change re-evaluates the submit button, using collectors tied to
        // lifecycleScope.
        binding.smsCode.bindValidateCodeChanges(lifecycleScope) {
            updateSubmitButton()
        }
        binding.emailCode.registerLifecycle(this)
        binding.emailCode.onVerificationCodeSendListener = object :
            VerificationCodeView.OnVerificationCodeSendListener {
            override fun canSendCode(): Boolean {
                sendEmailVerificationCode()
                return true
            }
        }
        binding.emailCode.bindValidateCodeChanges(lifecycleScope) {
            updateSubmitButton()
        }
        binding.etGoogleCode.textChangeWithAfter(lifecycleScope) {
            updateSubmitButton()
        }
        binding.btnSubmit.setOnClickListener() { onSubmitClick(it) }

        // The server is queried only when the caller supplied no review. refreshReviewTrace then
        // runs at once with the current value and runs again when the query returns.
        if (reviewResults == null) {
            queryManualReview()
        }
        refreshReviewTrace()
    }

    companion object {

        /**
         * Public because callers read the returned code map under this key. The other keys are
         * used only between createIntent and onCreate.
         */
        const val EXTRA_TOW_FA_CODES = "tow_fa_codes"
        private const val EXTRA_ACTION_TYPE = "action_type"
        private const val EXTRA_VERIFICATIONS = "verifications"
        private const val EXTRA_COUNTRY_CODE = "country_code"
        private const val EXTRA_MOBILE = "mobile"
        private const val EXTRA_EMAIL = "email"
        private const val EXTRA_DISPLAY_MOBILE = "display_mobile"
        private const val EXTRA_DISPLAY_EMAIL = "display_email"
        private const val EXTRA_REVIEW_RESULTS = "review_results"

        /**
         * reviewResults defaults to null, which makes onCreate fetch the review state itself. Each
         * extra here must match what onCreate reads.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            actionType: String,
            verifications: Array<String>,
            countryCode: String?,
            mobile: String?,
            email: String?,
            displayMobile: String?,
            displayEmail: String?,
            reviewResults: ReviewResultsBean? = null
        ): Intent =
            Intent(context, SecurityBindTwoFAActivity::class.java).also {
                it.putExtra(EXTRA_ACTION_TYPE, actionType)
                it.putExtra(EXTRA_VERIFICATIONS, verifications)
                it.putExtra(EXTRA_COUNTRY_CODE, countryCode)
                it.putExtra(EXTRA_MOBILE, mobile)
                it.putExtra(EXTRA_EMAIL, email)
                it.putExtra(EXTRA_DISPLAY_MOBILE, displayMobile)
                it.putExtra(EXTRA_DISPLAY_EMAIL, displayEmail)
                it.putExtra(EXTRA_REVIEW_RESULTS, reviewResults)
            }

    }
}
