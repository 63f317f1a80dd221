/*
 * Lets the user bind an email address to their account, with optional two-factor and manual-review
 * steps. onCreate wires the email field and code view, and a code is requested only once
 * canSendCode accepts the address. Confirm sends the code in an X-EMAIL-CODE header through
 * bindEmail2. Error 1050 opens the two-factor screen, whose result either retries bindEmail2 with
 * the merged codes or, on result code 1, starts manual review. The needBack and reviewResults
 * fields are shared across these callbacks, and queryManualReview fills reviewResults at startup.
 */
package com.jalnevik.coincola.ui.account.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.ReviewResultsBean
import com.jalnevik.coincola.bean.security.VerificationBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.ResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.view.VerificationCodeView
import com.jalnevik.coincola.view.textChangeWithAfter

import com.trello.rxlifecycle3.android.ActivityEvent

import session.UserSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.jalnevik.coincola.databinding.ActivityInputReBindEmailBinding

class InputBindEmailActivity : BaseBindingActivity<ActivityInputReBindEmailBinding>() {

    companion object {

        private const val EXTRA_NEED_BACK = "need_back"
        /**
         * Callers choose whether a successful bind simply returns to them (true) or also opens the
         * security center (false).
         */
        fun createIntent(context: Context, needBack: Boolean): Intent =
            Intent(context, InputBindEmailActivity::class.java)
                .putExtra(EXTRA_NEED_BACK, needBack)
    }

    /**
     * The same business type goes to the code request, the manual-review query and both follow-up
     * screens, so the server links them to one flow.
     */
    private val bizType = "BINDING_EMAIL"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // needBack's initializer has already run at construction, so this only overrides it; a
        // missing extra leaves it false.
        needBack = intent.getBooleanExtra(EXTRA_NEED_BACK, false)


        binding.etEmailAddress.hint = getString(R.string.security_input_email)
        binding.verificationCodeView.setValidateCodeHint(getString(R.string.security_input_email_code))
        binding.titleBar.setTextCenter(getString(R.string.security_bind_email))

        // Re-check the submit button whenever the email input changes
        binding.etEmailAddress.textChangeWithAfter(lifecycleScope) {
            binding.btnConfirm.isEnabled = isFormValid()
        }
        // Both change listeners recompute the same rule, so confirm tracks whichever field the
        // user edits last.
        binding.verificationCodeView.registerLifecycle(this)

        binding.verificationCodeView.bindValidateCodeChanges(lifecycleScope) {
            binding.btnConfirm.isEnabled = isFormValid()
        }

        binding.verificationCodeView.onVerificationCodeSendListener = object : VerificationCodeView.OnVerificationCodeSendListener {
            override fun canSendCode(): Boolean {
                val email = binding.etEmailAddress.text.toString()
                val emailRegex = Regex("\\b[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*\\b")
                if (email.isEmpty() || !emailRegex.matches(email)) {
                    binding.etEmailAddress.requestFocus()
                    showToast(getString(R.string.help_input_valid_email))
                    return false
                }
                // The request is asynchronous and true is returned at once; if it later fails,
                // requestEmailCode cancels the view's countdown.
                requestEmailCode(email)
                return true
            }
        }
        binding.btnConfirm.setOnClickListener {
            // Mutable because bindEmail2 takes a MutableMap; the two-factor path reuses the same
            // parameter for its own map.
            val result = mutableMapOf(
                "X-EMAIL-CODE" to binding.verificationCodeView.validateCode,
            )
            bindEmail2(binding.etEmailAddress.text.toString(), result)
        }
        queryManualReview()
    }

    /**
     * Registered as a property initializer, which runs at construction and so precedes the
     * activity being started, as the result API requires.
     */
    private val twoFaLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The extra key is read exactly as spelled; the two-factor screen's codes arrive as a
            // map of header names to values.
            result.data?.getSerializableExtra("tow_fa_codes")
                ?.let {
                    @Suppress("UNCHECKED_CAST")
                    val result = it as HashMap<String, String>
                    // The email code is added to the same map so the retried bind carries both the
                    // two-factor headers and the email code.
                    result.put("X-EMAIL-CODE", binding.verificationCodeView.validateCode)
                    bindEmail2(binding.etEmailAddress.text.toString(), result)
                }
        } else if (result.resultCode == 1) {
            val intent = ManualMainlandFirstStepActivity.newIntent(this,
                bizType, binding.etEmailAddress.text.toString()
            )
            manualReviewLauncher.launch(intent)
        }
    }

    private val manualReviewLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing review_status_bean sets reviewResults to null, which renderReviewTrace
            // treats as "hide the panel".
            result.data?.let {
                reviewResults =
                    it.getParcelableExtra("review_status_bean")
                renderReviewTrace()
            }
        }
    }

     private fun bindEmail2(
        email: String, header: MutableMap<String, String>
    ) {
        // The dialog is dismissed in both callbacks; bindToLifecycle drops the callbacks if the
        // activity ends first.
        showLoadingDialog()
        RetrofitClient.instance
            .securityApi.bindEmail(email, header, false)
            .compose(RxSchedulers.applySingleAsync())
            .compose(bindToLifecycle<Response<VerificationBean>>())
            .subscribe(object : ApiCallback<VerificationBean, Response<VerificationBean>>() {
                override fun onResult(entity: VerificationBean) {
                    dismissLoadingDialog()

                    // The typed address and the server's display form are stored separately.
                    UserSession.getInstance().apply {
                        setEmail(email)
                        setDisplayEmail(entity.email)
                        saveValue("EMAIL_CODE", "ON")
                        setEmailBound(true)
                    }

                    // When needBack is false the security center is opened first; in both cases
                    // the caller gets RESULT_OK and this screen closes.
                    if (!needBack) {
                        startActivity(Intent(this@InputBindEmailActivity, SecurityCenterActivity::class.java))
                    }

                    setResult(Activity.RESULT_OK)
                    finish()
                }
                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                     if (e is ResponseException) {
                         // 1050: further two-factor verification is required
                         if (e.code == 1050) {
                             // For code 1050 the error body carries the required validations plus
                             // server-side mobile and email, passed on with the session's current
                             // contact data and any review status.
                             val resultData = e.response.data as VerificationBean
                             val session = UserSession.getInstance()
                             val nomalPhone = session.getCountryCode()
                             val globalPhone = session.getMobile()
                             val email = session.getEmail()
                             twoFaLauncher.launch(
                                SecurityBindTwoFAActivity.createIntent(
                                    this@InputBindEmailActivity,
                                    bizType,
                                    resultData.validations,
                                    nomalPhone,
                                    globalPhone,
                                    email,
                                    resultData.mobile,
                                    resultData.email,
                                    reviewResults
                                )
                            )
                            return
                        }
                    }
                    // Any other failure, including a ResponseException with a different code, only
                    // shows its message.
                    showToast(e.message)
                }
            })
    }

    /**
     * Example: any non-empty email with "123456" enables confirm, while "12345" keeps it disabled;
     * the address format is checked only in canSendCode.
     */
    private fun isFormValid(): Boolean {
        val emailCode = binding.verificationCodeView.validateCode
        return binding.etEmailAddress.text.toString().isNotEmpty() && emailCode.length == 6
    }

    private fun requestEmailCode(email: String) {
        RetrofitClient.instance.loginRegisterApi
            .post2faEmailCode(email, bizType)
            .compose(RxSchedulers.applySingleAsync())
            .compose(bindUntilEvent<Response<Void>>(ActivityEvent.DESTROY))
            .subscribe(object : ApiCallback<Void, Response<Void>>() {
                // Nothing to do on success; the code view keeps its countdown running.
                override fun onResult(entity: Void?) {}
                override fun onError(e: Throwable) {
                    showToast(e.message)
                    binding.verificationCodeView.cancelCountdown()
                }
            })
    }

    /**
     * Read only when a bind succeeds, to decide whether to open the security center.
     */
    private var needBack = false
    /**
     * Set by queryManualReview or the manual-review result, and forwarded to the two-factor
     * screen.
     */
    private var reviewResults: ReviewResultsBean? = null

    private fun queryManualReview() {
        showLoadingDialog()

        // The call runs off the main thread, with any exception captured into ex so UI updates can
        // be made from Main afterwards.
        lifecycleScope.launch(Dispatchers.Default) {
            var resp: Response<ReviewResultsBean?>? = null
            var ex: Exception? = null
            try {
                resp = RetrofitClient.instance.validateApi.queryManualReview(bizType)
            } catch (e: Exception) {
                ex = e
            }

            if (ex != null) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    showToast(ex.message)
                }
            }

            if (resp != null) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()

                    // resp is a var captured by the lambda, so Kotlin cannot smart-cast it and the
                    // !! operators are needed.
                    if (resp!!.success) {
                        reviewResults = resp!!.data
                        renderReviewTrace()
                    } else {
                        showToast(resp!!.message)
                    }
                }
            }
        }

    }

    private fun renderReviewTrace() {
        // The panel appears only for an unfinished or rejected review; no results, a blank status
        // or SUCCESS hides it.
        if (reviewResults == null || reviewResults!!.status.isNullOrEmpty() || reviewResults!!.status == "SUCCESS") {
            binding.securityReviewTrace.root.visibility = View.GONE
        } else {
            binding.securityReviewTrace.root.visibility = View.VISIBLE
            binding.securityReviewTrace.tvTitle.text = getString(R.string.security_manually_review_bind_records_title)

            binding.securityReviewTrace.tvTime.text = TimeUtil.format(reviewResults!!.created, "yyyy-MM-dd HH:mm")
            // PENDING and FAILURE get localized text, and any other status is shown as the raw
            // server value.
            if (reviewResults!!.status == "PENDING") {
                binding.securityReviewTrace.tvStatus.text = getString(R.string.security_manually_review_pending)
            } else if (reviewResults!!.status == "FAILURE") {
                binding.securityReviewTrace.tvStatus.text = getString(R.string.security_manually_review_failure)
            } else {
                binding.securityReviewTrace.tvStatus.text = reviewResults!!.status
            }

            // Example: a PENDING status with empty fail_reasons shows the pending text and hides
            // both reason views.
            if (reviewResults!!.fail_reasons.isNullOrEmpty()) {
                binding.securityReviewTrace.tvFailReasons.visibility = View.GONE
                binding.securityReviewTrace.tvFailReasonsValue.visibility = View.GONE
            } else {
                binding.securityReviewTrace.tvFailReasons.visibility = View.VISIBLE
                binding.securityReviewTrace.tvFailReasonsValue.visibility = View.VISIBLE
                binding.securityReviewTrace.tvFailReasonsValue.text = reviewResults!!.fail_reasons
            }
        }
    }

    private fun noOp() {
    }
}
