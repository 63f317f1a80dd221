/*
 * Runs the last step of changing the account email. The user enters a code sent to the current
 * email, and the activity posts it together with the new email and its code, which arrive as
 * intent extras. On startup it shows a manual-review trace panel, using the review bean passed in
 * or one it queries. A successful rebind updates UserSession and returns RESULT_OK with the
 * display email. If no code arrives, a bottom sheet can lead through a KYC check to a
 * manual-verification activity, whose RESULT_OK is passed back to this activity's caller.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.ReviewResultsBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.view.VerificationCodeView
import com.jalnevik.coincola.ui.account.kyc.KycNavigator
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.ConfirmBottomSheet
import com.jalnevik.coincola.view.dialog.HyperlinkBottomSheet
import com.jalnevik.coincola.databinding.ActivityRebindEmailBinding
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession

class RebindEmailActivity : BaseBindingActivity<ActivityRebindEmailBinding>() {

    /**
     * Filled in onCreate from extras. It is sent unchanged to the rebind call, to the manual flow
     * and to UserSession.
     */
    private lateinit var newEmail: String
    private lateinit var newEmailCode: String
    /**
     * The same tag goes to queryManualReview and to ManualMainlandFirstStepActivity, so both refer
     * to one review flow.
     */
    private val flowTag = "REBINDING_EMAIL"
    /**
     * Null until passed in or fetched. A null bean, or a blank or "SUCCESS" status, keeps the
     * trace panel hidden.
     */
    private var reviewResults: ReviewResultsBean? = null
    private val loginRegisterApi by lazy { RetrofitClient.instance.loginRegisterApi }
    private val validateApi by lazy { RetrofitClient.instance.validateApi }
    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * AndroidX requires. Only RESULT_OK from the manual flow is forwarded. Any other result leaves
     * this screen open.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            setResult(1, result.data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra is null, and Kotlin's null.toString() gives the text "null", which would
        // then be posted as the email.
        newEmail = intent.getStringExtra(KEY_NEW_EMAIL).toString()
        newEmailCode = intent.getStringExtra(KEY_NEW_EMAIL_CODE).toString()
        reviewResults = intent.getParcelableExtra(KEY_REVIEW_RESULTS)

        binding.oldEmailText.text = getString(
            R.string.security_rebind_email_old,
            UserSession.getInstance().email
        )

        binding.verificationCodeView.registerLifecycle(this)
        binding.verificationCodeView.onVerificationCodeSendListener = object :
            VerificationCodeView.OnVerificationCodeSendListener {
            // Starts the resend and returns true at once, so the countdown starts before the
            // request finishes. resendEmailCode stops it again if the request fails.
            override fun canSendCode(): Boolean {
                resendEmailCode()
                return true
            }
        }
        // The button is enabled only while the code field is non-empty, so a tap never posts an
        // empty code.
        binding.verificationCodeView.bindValidateCodeChanges(lifecycleScope) {
            binding.rebindButton.isEnabled = it.isNotEmpty()
        }
        binding.rebindButton.setOnClickListener { rebindEmail() }
        binding.noCodeView.setOnClickListener { showManualVerificationPrompt() }

        // Queries only when the caller gave no bean. refreshReviewTrace still runs right away and
        // runs again when the query returns.
        if (reviewResults == null) queryManualReview()
        refreshReviewTrace()
    }

    private fun refreshReviewTrace() {
        // The panel is shown only for a non-empty status other than "SUCCESS". A null bean gives a
        // null status and is hidden, so reviewResults is non-null in the else branch.
        if (reviewResults?.status.isNullOrEmpty() || reviewResults?.status == "SUCCESS") {
            binding.securityReviewTrace.root.visibility = View.GONE
        } else {
            binding.securityReviewTrace.root.visibility = View.VISIBLE
            binding.securityReviewTrace.tvTitle.text = getString(R.string.security_manually_review_rebind_records_title)
            binding.securityReviewTrace.tvTime.text = TimeUtil.format(reviewResults!!.created, "yyyy-MM-dd HH:mm")
            // Only "PENDING" and "FAILURE" have localized labels. Any other status, for example
            // "REJECTED", is shown as the raw server text.
            when (reviewResults?.status) {
                "PENDING" -> binding.securityReviewTrace.tvStatus.text =
                    getString(R.string.security_manually_review_pending)

                "FAILURE" -> binding.securityReviewTrace.tvStatus.text =
                    getString(R.string.security_manually_review_failure)

                else -> binding.securityReviewTrace.tvStatus.text = reviewResults?.status
            }
            // The fail-reason label and its value are shown or hidden together.
            if (reviewResults?.fail_reasons.isNullOrEmpty()) {
                binding.securityReviewTrace.tvFailReasons.visibility = View.GONE
                binding.securityReviewTrace.tvFailReasonsValue.visibility = View.GONE
            } else {
                binding.securityReviewTrace.tvFailReasons.visibility = View.VISIBLE
                binding.securityReviewTrace.tvFailReasonsValue.visibility = View.VISIBLE
                binding.securityReviewTrace.tvFailReasonsValue.text = reviewResults?.fail_reasons
            }
        }
    }

    private fun queryManualReview() {
        showLoadingDialog()
        // Runs the request on IO and switches to Main for every UI change. The loading dialog is
        // closed on both the failure path and the response path.
        lifecycleScope.launch(Dispatchers.IO) {
            val res = try {
                RetrofitClient.instance.validateApi.queryManualReview(flowTag)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    showToast(e.message)
                }
                // Returning null makes the res?.let block below skip, so an exception shows only
                // its toast.
                null
            }
            res?.let { result ->
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()

                    // Only a successful response replaces reviewResults and redraws the panel. On
                    // failure the panel stays as it was.
                    if (result.success) {
                        reviewResults = result.data
                        refreshReviewTrace()
                    } else {
                        showToast(result.message)
                    }
                }
            }
        }
    }

    private fun rebindEmail() {
        showLoadingDialog()
        lifecycleScope.launch(Dispatchers.IO) {
            val res = try {
                // Sends the new email, the new email's code and the code typed for the current
                // email, in that order.
                validateApi.rebindEmail(
                    newEmail,
                    newEmailCode,
                    binding.verificationCodeView.validateCode,
                )
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    showToast(e.message)
                }
                null
            }
            res?.let { result ->
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()

                    if (result.success) {
                        val userSession = UserSession.getInstance()
                        // The session keeps the display form returned by the server and,
                        // separately, the raw new email.
                        userSession.setDisplayEmail(result.data?.email)
                        userSession.setEmail(newEmail)

                        val intent = Intent()
                        // The caller reads the display email under KEY_DISPLAY_EMAIL.
                        intent.putExtra(KEY_DISPLAY_EMAIL, result.data?.email)
                        setResult(RESULT_OK, intent)
                        finish()
                    } else {
                        showToast(result.message)
                    }
                }
            }
        }
    }

    private fun resendEmailCode() {
        // Bound to the activity lifecycle, so the subscription ends with the screen. A successful
        // send needs no UI change because the countdown is already running.
        loginRegisterApi.post2faEmailCode(null, "UNBINDING_EMAIL")
            .compose(RxSchedulers.applySingleAsync())
            .compose(bindToLifecycle<Response<Void>>())
            .subscribe(object : ApiCallback<Void, Response<Void>>() {
                override fun onResult(result: Void?) {}

                override fun onError(throwable: Throwable) {
                    throwable.message?.let { showToast(it) }
                    // Stopping the countdown lets the user ask for another code right away.
                    binding.verificationCodeView.cancelCountdown()
                }
            })
    }

    //no code, manual verification
    private fun showManualVerificationPrompt() {
        // A sheet already showing under this tag blocks a second one after repeated taps.
        if (supportFragmentManager.findFragmentByTag("ManualVerificationPrompt") is DialogFragment) return

        val message = getString(R.string.security_not_received_email_code_desc)
        val action = getString(R.string.common_et_email_whitelist)
        val title = getString(R.string.security_rebind_email_no_code)
        val sheet = HyperlinkBottomSheet.newInstance(title, message, action)
        // The manual verification option is offered only when the session country code is
        // mainland China's calling code.
        if (UserSession.getInstance().countryCode == "86") {
            sheet.setNegativeButton(
                getString(R.string.security_manual_verification),
                ::onManualVerificationClick
            )
        }
        sheet.setPositiveButton(getString(R.string.common_i_know), ::onDismissClick)
        // Closes the sheet before opening the help page, so returning from the page does not show
        // it again.
        sheet.spanClickListener = { dialog, _ ->
            dialog.dismiss()
            UrlRouter.open(
                this,
                ActivityContentHelper.getWebBaseUrl() + "w/email-verification-code-not-received"
            )
        }
        sheet.show(supportFragmentManager, "ManualVerificationPrompt")
    }

    private fun onDismissClick(dialog: DialogFragment, view: View) {
        dialog.dismiss()
    }

    private fun onManualVerificationClick(dialog: DialogFragment, view: View) {
        dialog.dismiss()
        // For example, country "US" with document stage "VERIFIED" counts as verified. Country
        // "CN" with only the document verified does not.
        val kyc = UserSession.getInstance().kycVerification
        // Mainland users need face verification, others document verification
        val kycVerified =
            (kyc.country_code != "CN" && kyc.document.verification_stage == "VERIFIED") ||
                (kyc.country_code == "CN" && kyc.face.verification_stage == "VERIFIED")
        if (!kycVerified) {
            showNotKycSheet()
        } else {
            // A review that is already pending gives a snackbar instead of starting a second
            // manual flow.
            if (reviewResults?.status == "PENDING") {
                val rootView = findViewById<View>(android.R.id.content)
                Snackbar.make(
                    rootView,
                    getString(R.string.security_manually_review_pending_toast),
                    Snackbar.LENGTH_LONG
                ).show()
            } else {
                // Launched through resultLauncher, so that flow's RESULT_OK closes this activity
                // as well.
                resultLauncher.launch(
                    ManualMainlandFirstStepActivity.newIntent(
                        this,
                        flowTag,
                        newEmail
                    )
                )
            }
        }
    }

    private fun showNotKycSheet() {
        // Same duplicate guard as the manual-verification sheet, under its own tag.
        if (supportFragmentManager.findFragmentByTag("NotKYCBottomSheet") is DialogFragment) return

        val title = getString(R.string.security_not_kyc)
        val message = getString(R.string.security_not_kyc_desc)
        val sheet = ConfirmBottomSheet.newInstance(title, message)
        sheet.setNegativeButton(getString(R.string.cancel), ::onCancelClick)
        sheet.setPositiveButton(
            getString(R.string.goto_verify),
            ::onGoToClick
        )
        sheet.show(supportFragmentManager, "NotKYCBottomSheet")
    }

    private fun onCancelClick(dialog: DialogFragment, view: View) {
        dialog.dismiss()
    }

    private fun onGoToClick(dialog: DialogFragment, view: View) {
        dialog.dismiss()
        KycNavigator.start(this)
        // This screen closes after starting KYC, so the user does not come back to it with the
        // check still unmet.
        finish()
    }

    companion object {
        private const val KEY_NEW_EMAIL = "new_email"
        private const val KEY_NEW_EMAIL_CODE = "new_email_code"
        private const val KEY_REVIEW_RESULTS = "review_results"
        const val KEY_DISPLAY_EMAIL = "display_email"

        /**
         * reviewResults may be null. In that case onCreate fetches the review state itself.
         */
        @JvmStatic
        fun buildIntent(
            context: Context,
            newEmail: String,
            newEmailCode: String,
            reviewResults: ReviewResultsBean?
        ): Intent {
            val intent = Intent(context, RebindEmailActivity::class.java)
            intent.putExtra(KEY_NEW_EMAIL, newEmail)
            intent.putExtra(KEY_NEW_EMAIL_CODE, newEmailCode)
            intent.putExtra(KEY_REVIEW_RESULTS, reviewResults)
            return intent
        }
    }
}
