/*
 * Shows a two-level KYC screen in which each level's panel reflects its verification status and
 * its trade and withdraw limits, all read from KycViewModel LiveData that onCreate observes. Every
 * onResume of a logged-in user fetches the KYC state through KycRepository and passes it to the
 * view model, which the observers then render. Level 1 verification first fetches a task state and
 * then opens KycLevel1Activity, while level 2 opens KycLevel2Activity directly. When either child
 * returns RESULT_OK and this screen was started with a "backto" extra, that extra is returned in
 * the result and the screen closes.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.model.repository.kyc.KycRepository
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel
import com.jalnevik.coincola.databinding.ActivityKycContainerBinding
import session.UserSession

class KycContainerActivity : BaseBindingActivity<ActivityKycContainerBinding>() {

    companion object {

        /**
         * 入口
         */
        fun createIntent(context: Context, backTo: String?): Intent {
            return Intent(context, KycContainerActivity::class.java).apply {
                backTo?.let {
                    putExtra("backto", it)
                }
            }
        }

    }

    private val viewModel: KycViewModel by viewModels()
    /**
     * This is registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. On RESULT_OK with a "backto" extra, it copies that extra into
     * this screen's result and finishes. Otherwise the screen stays, and the onResume that follows
     * refreshes the state.
     */
    private val level1Launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            val backTo = intent.getStringExtra("backto")
            backTo?.let { targetBackTo ->
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("backto", targetBackTo)
                })
                finish()
            }
        }
    }
    /**
     * This works the same way as level1Launcher but receives results from KycLevel2Activity.
     * Keeping two launchers lets each flow be told apart, even though both handle the result the
     * same way.
     */
    private val level2Launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            val backTo = intent.getStringExtra("backto")
            backTo?.let { targetBackTo ->
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("backto", targetBackTo)
                })
                finish()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化Level1界面
        binding.laLevel1.laState.root.visibility = GONE
        binding.laLevel1.ivOtcPermissionsRight.visibility = GONE
        binding.laLevel1.ivCryptoLimitsRight.visibility = GONE
        // Tapping the status row restarts verification only for FAILED or PENDING. A SUCCESS, NONE
        // or not-yet-loaded (null) status does nothing.
        binding.laLevel1.laState.root.setOnClickListener {
            when (viewModel.level1State().value?.status) {
                "FAILED", "PENDING" -> {
                    // 重新验证
                    observeVerifyTask()
                }
                else -> {}
            }
        }
        binding.laLevel1.btnVerify.setOnClickListener {
            // 验证
            observeVerifyTask()
        }
        // The button stays hidden until level1State emits "NONE", so it is never shown before the
        // first fetch.
        binding.laLevel1.btnVerify.visibility = GONE
        // Each branch sets every view's visibility, so any switch from one status to another
        // leaves nothing visible from the previous status. An unrecognised status leaves the
        // current layout unchanged.
        viewModel.level1State().observe(this) { state ->
            when (state.status) {
                "NONE" -> {
                    binding.laLevel1.laState.root.visibility = GONE
                    binding.laLevel1.ivOtcPermissionsRight.visibility = GONE
                    binding.laLevel1.ivCryptoLimitsRight.visibility = GONE
                    binding.laLevel1.btnVerify.visibility = VISIBLE
                }
                "PENDING" -> {
                    // 待审核
                    binding.laLevel1.laState.root.visibility = VISIBLE
                    binding.laLevel1.laState.tvUnderReview.visibility = VISIBLE
                    binding.laLevel1.laState.laCompleted.visibility = GONE
                    binding.laLevel1.laState.tvVerificationFailed.visibility = GONE
                    binding.laLevel1.ivOtcPermissionsRight.visibility = GONE
                    binding.laLevel1.ivCryptoLimitsRight.visibility = GONE
                    binding.laLevel1.btnVerify.visibility = GONE
                }
                "SUCCESS" -> {
                    binding.laLevel1.laState.root.visibility = VISIBLE
                    binding.laLevel1.laState.laCompleted.visibility = VISIBLE
                    binding.laLevel1.laState.tvVerificationFailed.visibility = GONE
                    binding.laLevel1.laState.tvUnderReview.visibility = GONE
                    binding.laLevel1.ivOtcPermissionsRight.visibility = VISIBLE
                    binding.laLevel1.ivCryptoLimitsRight.visibility = VISIBLE
                    binding.laLevel1.btnVerify.visibility = GONE
                }
                "FAILED" -> {
                    binding.laLevel1.laState.root.visibility = VISIBLE
                    binding.laLevel1.laState.tvVerificationFailed.visibility = VISIBLE
                    binding.laLevel1.laState.laCompleted.visibility = GONE
                    binding.laLevel1.laState.tvUnderReview.visibility = GONE
                    binding.laLevel1.ivOtcPermissionsRight.visibility = GONE
                    binding.laLevel1.ivCryptoLimitsRight.visibility = GONE
                    binding.laLevel1.btnVerify.visibility = GONE
                }
                else -> {}
            }
        }
        // Only the OTC_TRADE and WITHDRAW scenes are rendered, and other scenes are ignored. If
        // two entries share a scene, the later one in the list overwrites the text.
        viewModel.level1Equities().observe(this) {
            for (equity in it) {
                when (equity.scene) {
                    "OTC_TRADE" -> {
                        // 法币交易
                        if (equity.limited) {
                            // For example, quantity "50000", currency "USDT" and time_level "DAY"
                            // give "50K USDT " followed by the daily label. An unlimited equity
                            // shows the kyc_unlimited string instead.
                            binding.laLevel1.tvOtcTradeLimit.text = "${formatQuantity(equity.quantity)} ${equity.currency} ${formatTimeLevel(equity.time_level)}"
                        } else {
                            binding.laLevel1.tvOtcTradeLimit.text = getString(R.string.kyc_unlimited)
                        }
                    }
                    "WITHDRAW" -> {
                        // 提币
                        if (equity.limited) {
                            binding.laLevel1.tvWithdrawLimit.text = "${formatQuantity(equity.quantity)} ${equity.currency} ${formatTimeLevel(equity.time_level)}"
                        } else {
                            binding.laLevel1.tvWithdrawLimit.text = getString(R.string.kyc_unlimited)
                        }
                    }
                }
            }
        }

        // 初始化Level2界面
        binding.laLevel2.laState.root.visibility = GONE
        binding.laLevel2.ivOtcPermissionsRight.visibility = GONE
        binding.laLevel2.ivCryptoLimitsRight.visibility = GONE
        binding.laLevel2.btnVerify.visibility = GONE
        // A fresh level 2 attempt launches without a state. A retry from the status row below
        // passes the current level2State instead.
        binding.laLevel2.btnVerify.setOnClickListener {
            // 验证
            // 进入二级验证页面
            level2Launcher.launch(KycLevel2Activity.createIntent(this))
        }
        binding.laLevel2.laState.root.setOnClickListener {
            // The branch matches only when the status is non-null, so the value read with !!
            // inside it is present.
            when (viewModel.level2State().value?.status) {
                "FAILED", "PENDING" -> {
                    // 进入二级验证页面
                    level2Launcher.launch(KycLevel2Activity.createIntent(this, viewModel.level2State().value!!))
                }
                else -> {}
            }
        }
        viewModel.level2State().observe(this) { state ->
            when (state.status) {
                "NONE" -> {
                    binding.laLevel2.laState.root.visibility = GONE
                    binding.laLevel2.ivOtcPermissionsRight.visibility = GONE
                    binding.laLevel2.ivCryptoLimitsRight.visibility = GONE
                    binding.laLevel2.btnVerify.visibility = VISIBLE
                    // Level 2 can be started only after level 1 has succeeded. The level 1 status
                    // is read once per level 2 emission, at the moment level 2 reports "NONE".
                    binding.laLevel2.btnVerify.isEnabled = viewModel.level1State().value?.status == "SUCCESS"
                }
                "PENDING" -> {
                    // 待审核
                    binding.laLevel2.laState.root.visibility = VISIBLE
                    binding.laLevel2.laState.tvUnderReview.visibility = VISIBLE
                    binding.laLevel2.laState.laCompleted.visibility = GONE
                    binding.laLevel2.laState.tvVerificationFailed.visibility = GONE
                    binding.laLevel2.btnVerify.visibility = GONE
                    binding.laLevel2.ivOtcPermissionsRight.visibility = GONE
                    binding.laLevel2.ivCryptoLimitsRight.visibility = GONE
                }
                "SUCCESS" -> {
                    binding.laLevel2.laState.root.visibility = VISIBLE
                    binding.laLevel2.laState.laCompleted.visibility = VISIBLE
                    binding.laLevel2.laState.tvVerificationFailed.visibility = GONE
                    binding.laLevel2.laState.tvUnderReview.visibility = GONE
                    binding.laLevel2.btnVerify.visibility = GONE
                    binding.laLevel2.ivOtcPermissionsRight.visibility = VISIBLE
                    binding.laLevel2.ivCryptoLimitsRight.visibility = VISIBLE
                }
                "FAILED" -> {
                    binding.laLevel2.laState.root.visibility = VISIBLE
                    binding.laLevel2.laState.tvVerificationFailed.visibility = VISIBLE
                    binding.laLevel2.laState.laCompleted.visibility = GONE
                    binding.laLevel2.laState.tvUnderReview.visibility = GONE
                    binding.laLevel2.btnVerify.visibility = GONE
                    binding.laLevel2.ivOtcPermissionsRight.visibility = GONE
                    binding.laLevel2.ivCryptoLimitsRight.visibility = GONE
                }
                else -> {}
            }
        }
        viewModel.level2Equities().observe(this) {
            for (equity in it) {
                when (equity.scene) {
                    "OTC_TRADE" -> {
                        // 法币交易
                        if (equity.limited) {
                            binding.laLevel2.tvOtcTradeLimit.text = "${formatQuantity(equity.quantity)} ${equity.currency} ${formatTimeLevel(equity.time_level)}"
                        } else {
                            binding.laLevel2.tvOtcTradeLimit.text = getString(R.string.kyc_unlimited)
                        }
                    }
                    "WITHDRAW" -> {
                        // 提币
                        if (equity.limited) {
                            binding.laLevel2.tvWithdrawLimit.text = "${formatQuantity(equity.quantity)} ${equity.currency} ${formatTimeLevel(equity.time_level)}"
                        } else {
                            binding.laLevel2.tvWithdrawLimit.text = getString(R.string.kyc_unlimited)
                        }
                    }
                }
            }
        }

    }

    /**
     * This runs on first display and again after every return from a child activity. The loading
     * dialog appears only while the view model has not loaded yet, so later refreshes happen
     * without it. A logged-out user is sent out of the screen immediately.
     */
    override fun onResume() {
        super.onResume()

        if (UserSession.getInstance().isLoggedIn()) {
            observeKycState(!viewModel.isLoaded())
        } else {
            finish()
        }

    }

    /**
     * 格式化数量
     */
    private fun formatQuantity(quantity: String?): String {
        // Whole numbers are abbreviated using integer division: 999 stays "999", 1000 becomes
        // "1K", and 2500 becomes "2K". Strings that are not whole numbers, such as "1.5", fail
        // toLongOrNull and are returned unchanged.
        quantity?.toLongOrNull()?.let {
            return if (it < 1000) {
                quantity
            } else {
                (it / 1000).toInt().toString().plus("K")
            }
        }
        // A null quantity gives an empty string, which leaves a leading space in the limit text
        // built above.
        return quantity ?: ""
    }

    /**
     * 格式化时间级别
     */
    private fun formatTimeLevel(timeLevel: String?): String {
        // A null or unknown time level maps to an empty string. The limit text then ends with the
        // currency followed by a trailing space.
        return when (timeLevel) {
            "HOUR" -> getString(R.string.kyc_time_level_hour)
            "DAY" -> getString(R.string.kyc_time_level_daily)
            "MONTH" -> getString(R.string.kyc_time_level_month)
            "YEAR" -> getString(R.string.kyc_time_level_year)
            "FOREVER" -> getString(R.string.kyc_time_level_forever)
            else -> ""
        }
    }

    /**
     * 监听KYC状态
     */
    private fun observeKycState(isShowLoading: Boolean = true) {
        // The repository call is observed with this activity as lifecycle owner. Its callbacks
        // update the view model or show a toast but never touch the views directly. The panels
        // change only through the LiveData observed in onCreate.
        KycRepository.getKycState().observe(this, object : RequestCallback<List<KycStateResponse>> {

            override fun onStart() {
                // The dialog is shown only when requested, but onFinish below always calls
                // dismissLoadingDialog, whether or not a dialog was shown.
                if (isShowLoading) {
                    showLoadingDialog()
                }
            }

            override fun onSuccess(data: List<KycStateResponse>) {
                // The full list is handed over unchanged. Splitting it into level 1 and level 2
                // state and equities happens in the view model.
                viewModel.update(data)
            }

            override fun onFailure(code: Int, message: String, data: List<KycStateResponse>?) {
                showToast(message)
            }

            override fun onCancel() {
            }

            override fun onError(e: Throwable) {
                // A throwable with no message falls back to the shared connection-failure string.
                showToast(e.message ?: getString(R.string.chat_connection_failure))
            }

            override fun onFinish() {
                dismissLoadingDialog()
            }

        })
    }

    /**
     * 监听资料验证任务
     */
    private fun observeVerifyTask() {
        // A fresh task state is fetched on every verification attempt, and a loading dialog is
        // shown while the request runs. KycLevel1Activity opens only on success. A failure or
        // error shows a toast and leaves the screen as it was.
        KycRepository.getKycTaskState().observe(this, object : RequestCallback<KycTaskStateResponse> {

            override fun onStart() {
                showLoadingDialog()
            }

            override fun onSuccess(data: KycTaskStateResponse) {
                // 进入一级验证页面
                level1Launcher.launch(KycLevel1Activity.createIntent(this@KycContainerActivity, viewModel.level1State().value!!, data))
            }

            override fun onFailure(code: Int, message: String, data: KycTaskStateResponse?) {
                showToast(message)
            }

            override fun onCancel() {
            }

            override fun onError(e: Throwable) {
                // Network errors use the same message fallback as observeKycState.
                showToast(e.message ?: getString(R.string.chat_connection_failure))
            }

            override fun onFinish() {
                // This always runs after the request ends, so the dialog shown in onStart is
                // closed even when the callback failed or errored.
                dismissLoadingDialog()
            }

        })
    }

}
