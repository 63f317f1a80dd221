/*
 * Lets the user enter a new email address and a six-digit email code, then hands both to
 * RebindEmailActivity for the rebind step. On start it queries any manual review for the
 * REBINDING_EMAIL type and shows a review trace panel when that review has not succeeded. The
 * email field and the code view both drive the confirm button through isFormValid. The code view
 * asks canSendCode before requesting a code, and that check posts the code request itself. The
 * child activity's result either closes this screen or replaces reviewResult and redraws the
 * trace.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.ReviewResultsBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.view.VerificationCodeView
import com.jalnevik.coincola.view.textChangeWithAfter
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.trello.rxlifecycle3.android.ActivityEvent
import com.jalnevik.coincola.databinding.ActivityInputReBindEmailBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedHashMap

class InputReBindEmailActivity : BaseBindingActivity<ActivityInputReBindEmailBinding>() {

    /**
     * Holds the latest review, from loadManualReview or from a REVIEW_RESULT returned by the child
     * activity; null hides the trace panel and is also what gets passed on to RebindEmailActivity.
     */
    private var reviewResult: ReviewResultsBean? = null
    /**
     * The same type string is sent when requesting an email code and when querying the manual
     * review.
     */
    private val bindType = "REBINDING_EMAIL"

    /**
     * Registered as a field initializer so registration happens while the activity is being
     * constructed, before it is started, which the Activity Result API requires.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onRebindResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.etEmailAddress.hint = getString(R.string.security_input_new_email)
        binding.titleBar.setTextCenter(getString(R.string.security_modify_email))
        binding.verificationCodeView.setValidateCodeHint(getString(R.string.security_input_new_email_code))
        // Both this listener and the code listener below recompute the button state, so it tracks
        // whichever field changed last.
        binding.etEmailAddress.textChangeWithAfter(lifecycleScope) {
            binding.btnConfirm.isEnabled = isFormValid()
        }
        binding.verificationCodeView.registerLifecycle(this)
        binding.verificationCodeView.bindValidateCodeChanges(lifecycleScope) {
            binding.btnConfirm.isEnabled = isFormValid()
        }
        binding.verificationCodeView.onVerificationCodeSendListener = object :
            VerificationCodeView.OnVerificationCodeSendListener {
            override fun canSendCode(): Boolean {
                val emailAddress: String = binding.etEmailAddress.text.toString()
                // The empty check runs first, and the pattern must match the whole text, so "a@b"
                // passes while "a@" or a bare "@" fails.
                val emailCheckBoolean: Boolean = emailAddress.isNotEmpty() && emailAddress
                        .matches(Regex("\\b[a-zA-Z0-9.!#\$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*\\b"))
                if (!emailCheckBoolean) {
                    binding.etEmailAddress.requestFocus()
                    showToast(getString(R.string.help_input_valid_email))
                    return false
                }
                // The request is only posted here; the method returns true without waiting, and a
                // later failure is handled in sendEmailCode's onError.
                sendEmailCode(emailAddress)
                return true
            }
        }

        binding.btnConfirm.setOnClickListener(View.OnClickListener { view: View? ->
            onRebindClicked(view)
        })

        loadManualReview()
    }

    /**
     * Hides the panel for a null review, a null or empty status, or "SUCCESS". Otherwise it maps
     * "PENDING" and "FAILURE" to localized text and shows any other status as is. For example,
     * status "FAILURE" with fail_reasons "x" shows the failure label and both reason rows.
     */
    private fun showReviewTrace() {
        if (reviewResult == null || reviewResult!!.status.isNullOrEmpty() ||
            reviewResult!!.status == "SUCCESS"
        ) {
            binding.securityReviewTrace.root.visibility =  View.GONE
            return
        }
        binding.securityReviewTrace.root.visibility = View.VISIBLE
        binding.securityReviewTrace.tvTitle.text =
            getString(R.string.security_manually_review_rebind_records_title)
        binding.securityReviewTrace.tvTime.text =
            TimeUtil.format(reviewResult!!.created, "yyyy-MM-dd HH:mm")
        if (reviewResult!!.status == "PENDING") {
            binding.securityReviewTrace.tvStatus.text =
                getString(R.string.security_manually_review_pending)
        } else if (reviewResult!!.status == "FAILURE") {
            binding.securityReviewTrace.tvStatus.text =
                getString(R.string.security_manually_review_failure)
        } else {
            binding.securityReviewTrace.tvStatus.text = reviewResult!!.status
        }
        if (reviewResult!!.fail_reasons.isNullOrEmpty()) {
            binding.securityReviewTrace.tvFailReasons.visibility =  View.GONE
            binding.securityReviewTrace.tvFailReasonsValue.visibility =  View.GONE
        } else {
            binding.securityReviewTrace.tvFailReasons.visibility = View.VISIBLE
            binding.securityReviewTrace.tvFailReasonsValue.visibility = View.VISIBLE
            binding.securityReviewTrace.tvFailReasonsValue.text = reviewResult!!.fail_reasons
        }
    }

    /**
     * Only checks that the email is non-empty and the code is exactly 6 characters, so "a" with
     * "123456" enables the button; the email pattern is enforced only when a code is requested.
     */
    private fun isFormValid(): Boolean {
        val verificationCode: String = binding.verificationCodeView.validateCode
        return binding.etEmailAddress.text.toString().isNotEmpty() && verificationCode.length == 6
    }

    @SensorsDataInstrumented
    private fun onRebindClicked(view: View?) {
        val map: MutableMap<String, String> = LinkedHashMap()
        map["X-EMAIL-CODE"] = binding.verificationCodeView.validateCode
        // The current reviewResult, possibly null, travels with the email and code to the rebind
        // screen.
        val intent: Intent = RebindEmailActivity.buildIntent(
            this, binding.etEmailAddress.text.toString(),
            binding.verificationCodeView.validateCode, reviewResult
        )
        resultLauncher.launch(intent)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun sendEmailCode(emailAddress: String) {
        // The call is made async first and then bound to DESTROY, so no callback runs on a
        // destroyed activity; success needs no action.
        RetrofitClient.instance.loginRegisterApi.post2faEmailCode(emailAddress, bindType)
            .compose(RxSchedulers.applySingleAsync())
            .compose(bindUntilEvent<Response<Void>>(ActivityEvent.DESTROY))
            .subscribe(object :
                ApiCallback<Void, Response<Void>>() {
                override fun onResult(response: Void?) {
                }

                override fun onError(throwable: Throwable) {
                    showToast(throwable.message)
                    // Stops the code view's countdown after a failed send.
                    binding.verificationCodeView.cancelCountdown()
                }
            })
    }

    private fun loadManualReview() {
        showLoadingDialog()
        // The network call runs on IO. If it throws, the dialog is dismissed and a toast is shown
        // there, response stays null and the second block is skipped, so the dialog is dismissed
        // exactly once on either path.
        lifecycleScope.launch(Dispatchers.IO) {
            var response: Response<ReviewResultsBean?>? = null
            try {
                response = RetrofitClient.instance.validateApi.queryManualReview(bindType)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    showToast(e.message)
                }
            }
            if (response != null) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    if (response.success) {
                        // A successful response with null data clears reviewResult, which hides
                        // the trace.
                        reviewResult = response.data
                        showReviewTrace()
                    } else {
                        showToast(response.message)
                    }
                }
            }
        }
    }

    private fun onRebindResult(result: ActivityResult) {
        // RESULT_OK passes the child's result and data up and closes this screen. REVIEW_RESULT
        // reads the updated review from the "review_status_bean" extra. Any other code, or
        // REVIEW_RESULT without data, leaves the screen unchanged.
        if (result.resultCode == RESULT_OK) {
            setResult(result.resultCode, result.data)
            this.finish()
        } else if (result.resultCode == REVIEW_RESULT) {
            val data: Intent? = result.data
            if (data != null) {
                reviewResult = data.getParcelableExtra("review_status_bean")
                showReviewTrace()
            }
        }
    }

    companion object {
        /**
         * Value 1 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the branches in
         * onRebindResult cannot overlap.
         */
        private const val REVIEW_RESULT: Int = 1
    }
}
