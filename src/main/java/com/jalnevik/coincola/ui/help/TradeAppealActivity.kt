/*
 * Shows a trade appeal screen whose content is chosen from the trade's stage and raw stage, both
 * read from the intent that buildIntent creates. Only a buyer-paid trade whose raw stage is also
 * buyer-paid gets the appeal form; other states get a pending message, a non-payment reminder, a
 * help-center link, or just a toast. The form loads complaint reasons from the server into a list.
 * It keeps the commit button tied to isCommitValid, which needs a chosen reason, a finished
 * countdown to the trade's complaint limit timestamp, and a comment when the reason is OTHER.
 * Submitting posts the reason as multipart form data and finishes with RESULT_OK when the server
 * reports success.
 */
package com.jalnevik.coincola.ui.help

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.ComplainReason
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.trade.TradeComplainResponse
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.zendesk.HelpCenterActivity
import com.jalnevik.coincola.utils.CountdownTimers
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.ActivityTradeAppealBinding
import com.jalnevik.coincola.databinding.CommitBinding
import com.jalnevik.coincola.databinding.HelpCenterBinding
import com.jalnevik.coincola.databinding.NonPaymentBinding
import com.jalnevik.coincola.databinding.StageMessageBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody

class TradeAppealActivity : BaseBindingActivity<ActivityTradeAppealBinding>() {
    private lateinit var role: String
    private lateinit var tradeBean: AdvertiseTradeBean

    /**
     * Stays null until the user taps a reason, which keeps isCommitValid false.
     */
    private var complainReason: ComplainReason? = null
    /**
     * Milliseconds left before a complaint may be sent. The countdown ticks update it and the
     * delayed callback zeroes it; zero or below means the wait is over.
     */
    private var remainingMillis = 0L

    private var commentEdit: EditText? = null
    private var reasonAdapter: ReasonAdapter? = null

    /**
     * Returns true only when a reason is chosen, the wait is over, and, for OTHER, the comment is
     * non-empty. For example, OTHER with remainingMillis 0 and an empty comment gives false.
     */
    private fun isCommitValid(): Boolean {
        complainReason?.let {
            if (remainingMillis <= 0) {
                if (it.reason == OTHER_REASON) {
                    // Relies on commentEdit having been assigned in setupCommitView.
                    return commentEdit!!.text.length > 0
                }
                return true
            }
        }

        return false
    }

    /**
     * The request runs on the IO dispatcher inside runCatching. A thrown error becomes a toast, a
     * server-side failure shows the server's message, and success closes the screen with
     * RESULT_OK.
     */
    private fun commit() {
        lifecycleScope.launch {
            showLoadingDialog()
            var response: ApiResponse<TradeComplainResponse>? = null
            withContext(Dispatchers.IO) {
                kotlin.runCatching {
                    // Assumes a reason has already been chosen.
                    complainReason!!.let {
                        val comment = if (it.reason == OTHER_REASON) {
                            commentEdit?.text?.toString()
                        } else {
                            null
                        }
                        val builder = MultipartBody.Builder()
                        builder.addFormDataPart("reason", it.reason)
                        // Only OTHER sends a comment; text typed for any other reason is dropped.
                        if (comment != null) {
                            builder.addFormDataPart("comment", comment)
                        }
                        val multipartBody = builder.build()
                        RetrofitClient.instance.tradeKTApi.complainTrade(
                            tradeBean.id,
                            multipartBody
                        )
                    }
                }
            }.also {
                // On failure getOrNull yields null, so response stays null and the block below is
                // skipped, but the dialog is still dismissed.
                val result = it.getOrNull()
                if (result != null) {
                    response = result
                }
            }.onFailure {
                showToast(it.message)
                it.printStackTrace()
            }

            response?.let {
                if (it.success) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    showToast(it.message)
                }
            }
            dismissLoadingDialog()
        }
        showLoadingDialog()
    }

    /**
     * Reasons are requested for this trade's advertisement type, the caller's role and the trade
     * currency.
     */
    private fun loadComplainReasons() {
        lifecycleScope.launch {
            showLoadingDialog()
            var response: ApiResponse<List<ComplainReason>>? = null
            withContext(Dispatchers.IO) {
                kotlin.runCatching {
                    RetrofitClient.instance
                        .tradeKTApi
                        .getComplainReasons(
                            tradeBean.advertisement_type,
                            role,
                            tradeBean.currency
                        )
                }
            }.also {
                val result = it.getOrNull()
                if (result != null) {
                    response = result
                }
            }.onFailure {
                showToast(it.message)
            }

            response?.let {
                if (it.success) {
                    // Assumes a successful response always carries data.
                    reasonAdapter?.setItems(it.data!!)
                } else {
                    showToast(it.message)
                }
            }
            dismissLoadingDialog()
        }
    }

    private fun setupCommitView() {
        val commitBinding = CommitBinding.inflate(layoutInflater, binding.root, false)
        // The deadline comes from the trade, compared against the device clock. If it has already
        // passed, no countdown starts and the button state is set only by later validation.
        remainingMillis = tradeBean.complaint_limit_timestamp - System.currentTimeMillis()
        if (remainingMillis > 0) {
            // Tick callback: 125000 ms left becomes 125 s, shown as 2 minutes and 5 seconds on the
            // button.
            CountdownTimers.start(remainingMillis, {
                remainingMillis = it
                if (it >= 0) {
                    val seconds = it / 1000
                    val minute = seconds / 60
                    val second = seconds % 60
                    commitBinding.btnCommit.text =
                        getString(R.string.otc_trade_appeal_commit_left_count, minute, second)
                }
            }, {
                // When the timer ends, the deadline is checked again against the clock. If time
                // still remains, a one-shot wait zeroes remainingMillis and then revalidates;
                // otherwise validation happens at once.
                remainingMillis = tradeBean.complaint_limit_timestamp - System.currentTimeMillis()
                if (remainingMillis > 0) {
                    CountdownTimers.schedule(remainingMillis, {
                        remainingMillis = 0L
                        commitBinding.btnCommit.isEnabled = isCommitValid()
                    }, lifecycleScope)
                } else {
                    commitBinding.btnCommit.isEnabled = isCommitValid()
                }
                // Restores the plain commit label after the countdown text.
                commitBinding.btnCommit.text = getString(R.string.commit)
            }, lifecycleScope)
        }
        commentEdit = commitBinding.etComment
        // Every edit of the comment revalidates, so the button follows the OTHER comment rule.
        commitBinding.etComment.textChangeWithAfter(lifecycleScope) {
            // Validate immediately
            commitBinding.btnCommit.isEnabled = isCommitValid()
        }

        commitBinding.btnCommit.setOnClickListener {
            commit()
        }
        // Selecting a reason stores it and shows the comment field and its marker only for OTHER,
        // then revalidates.
        reasonAdapter = ReasonAdapter {
            complainReason = reasonAdapter!!.getItem(it)
            if (complainReason!!.reason == OTHER_REASON) {
                commitBinding.etComment.visibility = View.VISIBLE
                commitBinding.tvXing.visibility = View.VISIBLE
            } else {
                commitBinding.etComment.visibility = View.GONE
                commitBinding.tvXing.visibility = View.GONE
            }
            commitBinding.btnCommit.isEnabled = isCommitValid()
        }
        commitBinding.rvReasons.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        commitBinding.rvReasons.adapter = reasonAdapter

        // The form is attached before the reasons load, so the list fills in once the request
        // returns.
        binding.contentContainer.addView(commitBinding.root)

        loadComplainReasons()
    }

    private fun setupHelpCenterView() {
        val helpCenterBinding = HelpCenterBinding.inflate(layoutInflater, binding.root, false)
        helpCenterBinding.btnHelp.setOnClickListener {
            val intent = Intent(this, HelpCenterActivity::class.java)
            startActivity(intent)
        }
        binding.contentContainer.addView(helpCenterBinding.root)
    }

    /**
     * Shows the given stage text plus a button to the help center.
     */
    private fun showStageMessageView(stageMsg: String) {
        val stageMessageBinding = StageMessageBinding.inflate(layoutInflater, binding.root, false)
        stageMessageBinding.tvMessage.text = stageMsg
        stageMessageBinding.btnHelp.setOnClickListener {
            val intent = Intent(this, HelpCenterActivity::class.java)
            startActivity(intent)
        }

        binding.contentContainer.addView(stageMessageBinding.root)
    }

    private fun showNonPaymentView() {
        val nonPaymentBinding = NonPaymentBinding.inflate(layoutInflater, binding.root, false)
        nonPaymentBinding.tvRemind.text = getString(R.string.appeal_remind_non_payment)
        binding.contentContainer.addView(nonPaymentBinding.root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras are required, and a missing one throws here, so the screen must be launched
        // with buildIntent.
        role = intent.getStringExtra(EXTRA_ROLE)!!
        tradeBean = intent.getParcelableExtra(EXTRA_TRADE_BEAN)!!

        // Stage BUYER_PAID branches again on raw_stage. Only raw BUYER_PAID gets the form, and the
        // two complaining raw stages show which side's appeal is pending.
        when (tradeBean.stage) {
            Stage.BUYER_PAID -> {
                when (tradeBean.raw_stage) {
                    RawStage.BUYER_PAID -> {
                        setupCommitView()
                    }
                    RawStage.NOT_PAID_COMPLAINING -> {
                        showStageMessageView(getString(R.string.otc_trade_appeal_pending_seller))
                    }
                    RawStage.IDLE_SELLER_COMPLAINING -> {
                        showStageMessageView(getString(R.string.otc_trade_appeal_pending_buyer))
                    }
                    else -> {
                        // Any other raw stage leaves the content container empty and only shows a
                        // toast.
                        showToast("Can't complain in raw state: ${tradeBean.raw_stage}")
                    }
                }
            }
            // PLACED_ORDER shows the non-payment reminder, and every other stage falls through to
            // the help-center view.
            Stage.PLACED_ORDER -> {
                showNonPaymentView()
            }
            else -> {
                setupHelpCenterView()
            }
        }
    }

    companion object {
        /**
         * Matched against ComplainReason.reason to decide whether a comment is shown, required and
         * sent.
         */
        private const val OTHER_REASON = "OTHER"
        private const val EXTRA_ROLE = "role"
        private const val EXTRA_TRADE_BEAN = "trade_bean"

        /**
         * Builds the intent carrying the two extras that onCreate requires.
         */
        @JvmStatic
        fun buildIntent(context: Context, role: String, advertiseTradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, TradeAppealActivity::class.java)
            intent.putExtra(EXTRA_ROLE, role)
            intent.putExtra(EXTRA_TRADE_BEAN, advertiseTradeBean)
            return intent
        }
    }
}
