/*
 * Runs a multi-step identity-verification flow whose pages sit in a ViewPager2. onCreate takes the
 * KYC and task state from the view model, or from the launching Intent the first time, and picks
 * an ordered fragment list from the task status. The view model's currentStep LiveData then moves
 * the pager. Fragments call back through KycActions to start SDK captures, uploads or question
 * pages. Capture results return through onActivityResult and become request objects stored in the
 * view model; observers registered in onCreate submit them on coroutines, update taskState and
 * advance the step. The fragments field must match the adapter's list, because back handling and
 * result handling index into it by currentStep.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.CertTypeRequired
import com.jalnevik.coincola.bean.kyc.DocumentSubmitResponse
import com.jalnevik.coincola.bean.kyc.KycMultiValidate
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.bean.kyc.LivenessSubmitResponse
import com.jalnevik.coincola.bean.kyc.IxsafenTokenResponse
import com.jalnevik.coincola.model.cache.CacheManager
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.model.repository.kyc.LivenessRequest
import com.jalnevik.coincola.model.repository.kyc.SDKUploadDocumentRequest
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivityKT2
import com.jalnevik.coincola.support.hybird.HybridModuleManager
import com.jalnevik.coincola.ui.account.kyc.dialog.GuideBindingDialog
import com.jalnevik.coincola.ui.account.kyc.fragment.AdditionalFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.CertSelectStepsFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.DocLearningStartFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.DocUploadSummaryFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.BackControl
import com.jalnevik.coincola.ui.account.kyc.fragment.KycSuccessFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.LivingDescriptionFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.ProfileStepsFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.TaskStateStepsFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.UploadSelectStepsFragment
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel
import com.jalnevik.coincola.databinding.KycLevel1Binding
import com.ixsafen.android.sdk.capture.ExitCode
import com.ixsafen.android.sdk.capture.Ixsafen
import com.ixsafen.android.sdk.capture.IxsafenConfig
import com.ixsafen.android.sdk.capture.IxsafenFactory
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.ixsafen.android.sdk.capture.ui.options.stepbuilder.DocumentCaptureStepBuilder
import com.ixsafen.android.sdk.capture.upload.Captures
import com.ixsafen.android.sdk.capture.utils.CountryCode
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession
import retrofit2.HttpException

/**
 * KYC 一级验证主界面.
 *
 * 采用 ViewPager2 管理多步骤 Fragment 流程：
 * - 证件类型选择
 * - 文档上传（通过 Ixsafen SDK 或手动上传）
 * - 人脸识别
 * - 个人资料填写
 * - 任务状态展示
 *
 * 流程控制由 [KycViewModel] 驱动，Activity 负责：
 * 1. 路由到正确的起始步骤
 * 2. 拦截 Fragment 级别的导航事件
 * 3. 协调 Ixsafen SDK 启动
 * 4. 管理辅助对话框（绑定邮箱/手机引导、IP 限制）
 */
class KycLevel1Activity : BaseBindingActivityKT2<KycLevel1Binding>(), KycActions {

    /**
     * Intent extra keys: createIntent writes these and onCreate reads them back, so the two must
     * stay identical.
     */
    companion object {
        private const val KYC_STATE_KEY = "kyc_state"
        private const val KYC_TASK_STATE_KEY = "kyc_task_state"

        /**
         * 构建启动此 Activity 的 Intent.
         *
         * @param context 上下文
         * @param state KYC 状态
         * @param taskState KYC 任务状态
         * @return 配置好的 Intent
         */
        fun createIntent(
            context: Context,
            state: KycStateResponse,
            taskState: KycTaskStateResponse
        ): Intent {
            // onCreate reads both extras with getParcelableExtra, so both response types must be
            // Parcelable, and both must be present on first launch.
            return Intent(context, KycLevel1Activity::class.java).apply {
                putExtra(KYC_STATE_KEY, state)
                putExtra(KYC_TASK_STATE_KEY, taskState)
            }
        }
    }

    // -- 状态持有（由 onCreate 初始化）--
    private lateinit var kycState: KycStateResponse
    /**
     * Both are assigned at the start of onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var kycTaskState: KycTaskStateResponse

    // -- ViewPager Fragment 列表（替换后自动切换到 currentStep）--
    private var fragments: List<Fragment> = ArrayList() // 空列表占位，onCreate 中首次赋值

    // -- ViewModel & 辅助实例 --
    private val viewModelLazy: Lazy<KycViewModel> = viewModels()
    /**
     * The adapter owns the pages the pager shows; applyFragments swaps its list whenever the flow
     * is rebuilt.
     */
    private val pagerAdapter = KycPagerAdapter(this)
    /**
     * The SDK client is created on the first getIxsafenClient call. The same instance both starts
     * the capture screens and later decodes their results in onActivityResult.
     */
    private val ixsafenLazy: Lazy<Ixsafen> = lazy { IxsafenFactory.create(this).client }

    // -- 当前显示的辅助对话框 / 网络任务引用（用于取消）--
    private var guideDialog: DialogFragment? = null
    /**
     * Each reference is kept so onDestroy can cancel a submission still in flight; a new submit
     * overwrites the previous reference.
     */
    private var livenessJob: Job? = null
    private var documentJob: Job? = null

    // -- Activity Result Launchers --
    private val bindEmailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // The guide dialog is closed only after a successful bind result; guideDialog is set
            // by showBindDialog.
            guideDialog?.dismiss()
        }
    }

    /**
     * Same handling as bindEmailLauncher, for the phone-binding screen.
     */
    private val bindMobileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            guideDialog?.dismiss()
        }
    }

    /**
     * A null task state leaves the flow where it is. A non-null one is stored in the view model
     * before the step advances, so the next page sees the new status.
     */
    private val uploadLauncher = registerForActivityResult(TaskStateContract()) { taskState ->
        if (taskState != null) {
            getViewModel().updateTaskState(taskState)
            getViewModel().nextStep()
        }
    }

    // ========== Lifecycle ==========

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.AppTheme_WHITE)
        super.onCreate(savedInstanceState)

        // 从 Intent 或 ViewModel 获取 KYC 状态
        val intentKycState = intent.getParcelableExtra<KycStateResponse>(KYC_STATE_KEY)
        // The view model outlives configuration changes, so its copy wins over the Intent extras,
        // which only hold the launch values. On the first creation the Intent value is copied into
        // the view model, and a missing extra fails at the !! operator.
        if (getViewModel().kycState != null) {
            kycState = getViewModel().kycState!!
        } else {
            kycState = intentKycState!!
            getViewModel().kycState = intentKycState
        }

        // Task state follows the same rule: the view model first, otherwise the Intent extra,
        // copied into the view model.
        val intentTaskState = intent.getParcelableExtra<KycTaskStateResponse>(KYC_TASK_STATE_KEY)
        if (getViewModel().taskState != null) {
            kycTaskState = getViewModel().taskState!!
        } else {
            kycTaskState = intentTaskState!!
            getViewModel().taskState = intentTaskState
        }

        // 根据当前状态构建 Fragment 流程
        if (kycState.status == "SUCCESS") {
            // KYC 已完成 —— 直接显示成功页面，无需走完整流程
            fragments = mutableListOf<Fragment>(KycSuccessFragment())
            // When the KYC status is "SUCCESS", only the success page is shown and the task status
            // is not consulted.
            applyFragments(fragments)
        } else {
            // 根据当前任务状态决定起始步骤
            val taskStatus = getViewModel().taskState!!.task_status
            // The view model's taskState is non-null here, because the block above just filled it.
            fragments = buildFragments(taskStatus)
            applyFragments(fragments)
        }

        // 配置 ViewPager
        binding!!.viewPager.offscreenPageLimit = 3
        // Every step change moves the pager. Because the observer is bound to the lifecycle, it
        // also receives the current value when it starts, which restores the position after the
        // Activity is recreated.
        getViewModel().currentStep.observe(this) { index ->
            val pager = binding?.viewPager
            if (pager != null) {
                pager.setCurrentItem(index)
            }
        }
        // With swiping off, steps change only through setCurrentStep calls on the view model.
        binding!!.viewPager.isUserInputEnabled = false // 禁止手势滑动
        // applyFragments has already filled the adapter, so the first page is available as soon as
        // the adapter is attached.
        binding!!.viewPager.adapter = pagerAdapter

        // The title bar's back button goes through the same step-back logic as the system back
        // key.
        binding!!.titleView.setOnBackClickListener { v -> onBackClicked(v) }

        // 观察人脸识别 / 证件提交请求
        getViewModel().livenessRequest.observe(this) { request ->
            if (request != null) submitLiveness(request)
        }
        // Either observer fires whenever the view model holds a non-null request. A successful
        // submit sets the request back to null, so a later re-observation does not send it again.
        getViewModel().documentRequest.observe(this) { request ->
            if (request != null) submitDocumentCapture(request)
        }
    }

    override fun onDestroy() {
        // Pending submissions are cancelled and the shared CacheManager is cleared before the base
        // class tears down.
        livenessJob?.cancel()
        documentJob?.cancel()
        CacheManager.instance.clear()
        super.onDestroy()
    }

    /**
     * The login check runs on every return to the foreground, so logging out elsewhere closes this
     * screen the next time it resumes.
     */
    override fun onResume() {
        super.onResume()
        // 用户未登录时直接关闭
        if (!UserSession.getInstance().isLoggedIn()) {
            finish()
        }
    }

    // ========== Back Navigation ==========

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 若当前 Fragment 支持"返回上一步"，优先由 Fragment 处理
        val startIndex = getViewModel().currentStep.value
        // A null step or step 0 falls through to the default exit. Otherwise, the fragment at the
        // current index is cast to BackControl, so every fragment that can sit above index 0 must
        // implement it. Example: at step 3, if canBack() returns true, the step becomes 2 and the
        // Activity stays open.
        if (startIndex != null && startIndex > 0) {
            val currentFragment = fragments[getViewModel().currentStep.value!!]
            if ((currentFragment as BackControl).canBack()) {
                getViewModel().setCurrentStep(getViewModel().currentStep.value!! - 1)
                return
            }
        }
        // Reached at the first step, or when the current fragment refuses to go back.
        super.onBackPressed() // 默认退出 Activity
    }

    @SensorsDataInstrumented
    private fun onBackClicked(view: View) {
        onBackPressed()
        // The click is reported to analytics after the back navigation has run.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    // ========== 流程切换 ==========

    /** 重置 KYC 流程（返回到第一步） */
    fun resetFlow() {
        // Status "NONE" with task "INIT" is the same state that buildFragments("INIT") starts
        // from, and the list below is that same full eight-page flow.
        getViewModel().kycState = KycStateResponse("NONE")
        getViewModel().taskState = KycTaskStateResponse("INIT")
        fragments = mutableListOf<Fragment>(
            CertSelectStepsFragment(),
            DocLearningStartFragment(),
            DocUploadSummaryFragment(),
            UploadSelectStepsFragment(),
            ProfileStepsFragment(),
            AdditionalFragment(),
            LivingDescriptionFragment(),
            TaskStateStepsFragment()
        )
        // The step is reset before applyFragments, because applyFragments reads currentStep to
        // pick the page to show.
        getViewModel().setCurrentStep(0)
        applyFragments(fragments)
    }

    /** 跳过已完成的步骤，直接进入人脸识别步骤 */
    fun switchToAdditionalSteps() {
        // copy keeps every other field of the stored states and changes only the status values.
        getViewModel().kycState = getViewModel().kycState!!.copy(status = "NONE")
        getViewModel().taskState = getViewModel().taskState!!.copy(task_status = "ADDITIONAL_SUBMITTED")
        // This is the same two-page tail that buildFragments returns for "ADDITIONAL_SUBMITTED".
        fragments = mutableListOf<Fragment>(
            LivingDescriptionFragment(),
            TaskStateStepsFragment()
        )
        getViewModel().setCurrentStep(0)
        applyFragments(fragments)
    }

    /** 显示 IP 限制提示对话框，确认后关闭页面 */
    fun showIpLimitDialog() {
        // The only action in this dialog closes it and finishes the Activity, so acknowledging the
        // IP restriction always leaves the screen.
        val title = getString(R.string.warm_tips)
        val message = getString(R.string.kyc_ip_limit_desc)
        val dialog = GuideBindingDialog.create(
            title, message, getString(R.string.common_i_got_it)
        ) { d: DialogFragment, _: View ->
            d.dismiss()
            finish()
        }
        dialog.show(supportFragmentManager, "IpLimitDialog")
    }

    // ========== Ixsafen SDK 流程 ==========

    /**
     * 观察 Ixsafen Token 请求结果，获取成功后启动 SDK 进行人脸识别.
     *
     * @param flowSteps 需要执行的 Ixsafen 流程步骤
     */
    override fun startIxsafenFlow(flowSteps: Array<FlowStep>) {
        // Fetches an SDK token through the view model's ixsafenToken LiveData. On success it
        // launches the SDK with the caller's flow steps under request code 1003, which
        // onActivityResult handles as a liveness result. Each outcome is tracked under
        // "start_verification_submit", with the country code and the sub-type key or type key.
        getViewModel().ixsafenToken.observe(this, object : RequestCallback<IxsafenTokenResponse> {
            override fun onStart() {
                showLoadingDialog()
            }

            override fun onFinish() {
                dismissLoadingDialog()
            }

            override fun onSuccess(data: IxsafenTokenResponse) {
                val token = data
                dismissLoadingDialog()
                // The config combines the fetched token, the requested steps and the app's current
                // locale; the SDK screen is set to close when the app goes to the background.
                val config = IxsafenConfig.builder(this@KycLevel1Activity)
                    .withSDKToken(token.sdk_token)
                    .withCustomFlow(flowSteps)
                    .withLocale(LocaleUtils.getLocale(this@KycLevel1Activity))
                    .exitWhenSentToBackground()
                    .build()

                // 启动 Ixsafen SDK 界面（结果通过 onActivityResult 回调）
                getIxsafenClient().startActivityForResult(
                    this@KycLevel1Activity, 1003, config
                )
                // A successful start is tracked with no error code or message.
                EventTracker.track(
                    "start_verification_submit",
                    getViewModel().selectedCountry.value!!.code,
                    getCertSubTypeKeyValue(),
                    true,
                    null,
                    null
                )
            }

            // A server-side failure shows the returned message and tracks the numeric code as a
            // string.
            override fun onFailure(code: Int, message: String, data: IxsafenTokenResponse?) {
                dismissLoadingDialog()
                showToast(message)
                EventTracker.track(
                    "start_verification_submit",
                    getViewModel().selectedCountry.value!!.code,
                    getCertSubTypeKeyValue(),
                    false,
                    code.toString(),
                    message
                )
            }

            // A thrown error is tracked with code "-1" and the exception message.
            override fun onError(throwable: Throwable) {
                dismissLoadingDialog()
                showToast(throwable.message)
                EventTracker.track(
                    "start_verification_submit",
                    getViewModel().selectedCountry.value!!.code,
                    getCertSubTypeKeyValue(),
                    false,
                    "-1",
                    throwable.message
                )
            }

            // An empty result only tracks code "-2"; no loading dialog is shown or dismissed here.
            override fun onEmpty() {
                EventTracker.track(
                    "start_verification_submit",
                    getViewModel().selectedCountry.value!!.code,
                    getCertSubTypeKeyValue(),
                    false,
                    "-2",
                    null
                )
            }
        })
    }

    // ========== 证件扫描 ==========

    override fun startDocumentScan() {
        // Maps the selected cert type key to one SDK document step. Every type except "PASSPORT"
        // is tied to the selected country's code. Example: "DRIVERS_LICENSE" maps to
        // forDrivingLicence(); a null or unlisted key falls back to forGenericDocument().
        EventTracker.trackEvent("scan_document")
        val certKey = getViewModel().selectedCertType.value?.key
        val steps = when (certKey) {
            "ID_CARD" -> arrayOf<FlowStep>(
                DocumentCaptureStepBuilder.forNationalIdentity()
                    .withCountry(CountryCode.valueOf(getViewModel().selectedCountry.value!!.code)).build()
            )
            "RESIDENT_PERMIT" -> arrayOf<FlowStep>(
                DocumentCaptureStepBuilder.forResidencePermit()
                    .withCountry(CountryCode.valueOf(getViewModel().selectedCountry.value!!.code)).build()
            )
            "DRIVERS_LICENSE" -> arrayOf<FlowStep>(
                DocumentCaptureStepBuilder.forDrivingLicence()
                    .withCountry(CountryCode.valueOf(getViewModel().selectedCountry.value!!.code)).build()
            )
            "WORK_PERMIT" -> arrayOf<FlowStep>(
                DocumentCaptureStepBuilder.forWorkPermit()
                    .withCountry(CountryCode.valueOf(getViewModel().selectedCountry.value!!.code)).build()
            )
            "PASSPORT" -> arrayOf<FlowStep>(
                DocumentCaptureStepBuilder.forPassport().build()
            )
            else -> arrayOf<FlowStep>(
                DocumentCaptureStepBuilder.forGenericDocument()
                    .withCountry(CountryCode.valueOf(getViewModel().selectedCountry.value!!.code)).build()
            )
        }
        // After the token arrives, the scan starts under request code 1001, which onActivityResult
        // routes to the document-result branch.
        getViewModel().ixsafenToken.observe(this, object : RequestCallback<IxsafenTokenResponse> {
            override fun onStart() {
                showLoadingDialog()
            }

            override fun onFinish() {
                dismissLoadingDialog()
            }

            override fun onSuccess(data: IxsafenTokenResponse) {
                val token = data
                dismissLoadingDialog()
                val config = IxsafenConfig.builder(this@KycLevel1Activity)
                    .withSDKToken(token.sdk_token)
                    .withCustomFlow(steps)
                    .withLocale(LocaleUtils.getLocale(this@KycLevel1Activity))
                    .exitWhenSentToBackground()
                    .build()

                // 启动 Ixsafen 证件扫描（结果通过 onActivityResult 回调）
                getIxsafenClient().startActivityForResult(
                    this@KycLevel1Activity, 1001, config
                )
            }

            override fun onFailure(code: Int, message: String, data: IxsafenTokenResponse?) {
                dismissLoadingDialog()
                showToast(message)
            }

            override fun onError(throwable: Throwable) {
                dismissLoadingDialog()
                showToast(throwable.message)
            }

            // An empty token result is ignored.
            override fun onEmpty() {}
        })
    }

    // ========== 活体检测 ==========

    override fun submitLiveness(request: LivenessRequest) {
        // Launched in lifecycleScope, so the job ends with the Activity. The loading dialog is
        // shown on the main thread before the request.
        livenessJob = lifecycleScope.launch {
            showLoadingDialog()
            if (!isActive) return@launch

            // 网络请求在 IO 线程执行，结果返回主线程处理
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any thrown exception into a failed Result. The request runs on
                // the IO dispatcher, and the code after withContext resumes on the main thread.
                runCatching { requestLivenessSubmit(request) }
            }

            result.onSuccess { response ->
                dismissLoadingDialog()
                // On success the stored request is cleared first, so the onCreate observer will
                // not resubmit it. The new task_status and face_verify_result come from the
                // response data, which must be a LivenessSubmitResponse.
                if (response.success) {
                    getViewModel().setLivenessRequest(null)
                    getViewModel().updateTaskState(
                        getViewModel().taskState!!.copy(
                            task_status = (response.data!! as LivenessSubmitResponse).task_status,
                            face_verify_result = (response.data!! as LivenessSubmitResponse).result
                        )
                    )
                    // Only a request built from a completed capture advances the step; one built
                    // from an SDK error is reported but keeps the user on the same page.
                    if (request.livenessVerifyResult == "SUCCESS") {
                        getViewModel().setCurrentStep(getViewModel().currentStep.value!! + 1)
                        EventTracker.track(
                            request.liveType,
                            getViewModel().selectedCountry.value!!.code,
                            getViewModel().selectedCertType.value!!.key,
                            true,
                            null,
                            null
                        )
                    }
                } else {
                    // The server's message is shown, and only requests from completed captures are
                    // tracked as failures.
                    showToast(response.message)
                    if (request.livenessVerifyResult == "SUCCESS") {
                        EventTracker.track(
                            request.liveType,
                            getViewModel().selectedCountry.value!!.code,
                            getViewModel().selectedCertType.value!!.key,
                            false,
                            response.code.toString(),
                            response.message
                        )
                    }
                }
            }

            result.onFailure { throwable ->
                dismissLoadingDialog()
                // For an HTTP error, the response's status message is preferred, falling back to
                // the exception message; other errors use their message, or toString when the
                // message is null.
                val error = when (throwable) {
                    is HttpException -> throwable.response()?.message() ?: throwable.message
                    else -> throwable.message ?: throwable.toString()
                }
                showToast(error)
                if (request.livenessVerifyResult == "SUCCESS") {
                    EventTracker.track(
                        request.liveType,
                        getViewModel().selectedCountry.value!!.code,
                        getCertSubTypeKeyValue(),
                        false,
                        "-1",
                        error
                    )
                }
            }
        }
    }

    // ========== Document Upload ==========

    override fun submitDocumentCapture(request: SDKUploadDocumentRequest) {
        // Follows the same launch, IO and main-thread pattern as submitLiveness, for document
        // capture results; the request is given this Activity as its context.
        documentJob = lifecycleScope.launch {
            showLoadingDialog()
            if (!isActive) return@launch

            // 网络请求在 IO 线程执行，结果返回主线程处理
            val result = withContext(Dispatchers.IO) {
                runCatching { requestDocumentUpload(request, this@KycLevel1Activity) }
            }

            result.onSuccess { response ->
                dismissLoadingDialog()
                if (response.success) {
                    // Clearing the stored request first keeps the observer from submitting it
                    // again after the Activity is recreated.
                    getViewModel().setDocumentRequest(null)
                    getViewModel().updateTaskState(
                        getViewModel().taskState!!.copy(
                            task_status = (response.data!! as DocumentSubmitResponse).task_status
                        )
                    )
                    // Only a request built from a completed scan advances to the next step on
                    // success.
                    if (request.verifyResult == "SUCCESS") {
                        getViewModel().setCurrentStep(getViewModel().currentStep.value!! + 1)
                        EventTracker.track(
                            "camera_scan_submit",
                            getViewModel().selectedCountry.value!!.code,
                            getCertSubTypeKeyValue(),
                            true,
                            null,
                            null
                        )
                    }
                } else {
                    showToast(response.message)
                    getViewModel().setCurrentStep(getViewModel().currentStep.value!! + 1)
                    EventTracker.track(
                        "camera_scan_submit",
                        getViewModel().selectedCountry.value!!.code,
                        getCertSubTypeKeyValue(),
                        false,
                        response.code.toString(),
                        response.message
                    )
                }
            }

            // Network or parsing errors are shown, and are tracked with code "-1" only for
            // requests from completed scans.
            result.onFailure { throwable ->
                dismissLoadingDialog()
                val error = when (throwable) {
                    is HttpException -> throwable.response()?.message() ?: throwable.message
                    else -> throwable.message ?: throwable.toString()
                }
                showToast(error)
                if (request.verifyResult == "SUCCESS") {
                    EventTracker.track(
                        "camera_scan_submit",
                        getViewModel().selectedCountry.value!!.code,
                        getCertSubTypeKeyValue(),
                        false,
                        "-1",
                        error
                    )
                }
            }
        }
    }

    /**
     * Starts the manual upload screen with the server's country, style and method requirements,
     * but with the user's selected cert type. Both certTypeRequired and selectedCertType must be
     * set. The result returns through uploadLauncher.
     */
    override fun launchDocumentUpload() {
        EventTracker.trackEvent("upload_document")
        val required = getViewModel().certTypeRequired.value!!
        uploadLauncher.launch(
            UploadFrontActivity.createIntent(
                this,
                CertTypeRequired(
                    required.country_code,
                    getViewModel().selectedCertType.value!!,
                    required.cert_style_required,
                    required.methods
                )
            )
        )
    }

    // ========== Navigation ==========

    override fun openHybridQuestions() {
        // Builds a question-page path from the current selections. Example: country code "DE",
        // type "PASSPORT" and no sub-type give
        // "...country_code=DE&type=PASSPORT&subtype=&type_name=" followed by the cert type's
        // value. A null country or type is inserted as the text "null". Request code 1002 sends
        // the result to the matching onActivityResult branch.
        val country = getViewModel().selectedCountry.value
        val certType = getViewModel().selectedCertType.value
        val subType = getViewModel().selectedCertType.value?.sub_type?.key ?: ""
        val typeName = getViewModel().selectedCertType.value?.sub_type?.value
            ?: getViewModel().selectedCertType.value?.value

        val url = "/questions/kyc-document?country_code=${country?.code}&type=${certType?.key}&subtype=$subType&type_name=$typeName"
        HybridModuleManager.instance.openPage(this, "hybrid", url, 1002)
    }

    // ========== Title ==========

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        // Mirrors each Activity title change into the centre of the custom title bar.
        super.onTitleChanged(title, color)
        binding?.titleView?.setTextCenter(title)
    }

    // ========== fragments helper ==========

    /**
     * 用新的 Fragment 列表更新 Adapter 并跳转到当前步骤.
     *
     * @param newFragments 新的 Fragment 列表
     */
    private fun applyFragments(newFragments: List<Fragment>) {
        // Callers also assign the same list to the fragments field, so indexes used by back
        // handling and result handling match what the pager shows. If no step has been set yet,
        // the pager keeps its position.
        pagerAdapter.setFragments(newFragments)
        val step = getViewModel().currentStep.value
        if (step != null) {
            binding?.viewPager?.setCurrentItem(step)
        }
    }

    // ========== Ixsafen result handling ==========

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dispatches on the request codes used when starting screens: 1002 for the question page,
        // 1001 for the document scan and 1003 for the liveness check.
        when (requestCode) {
            1002 -> {
                // 问题页返回成功后进入下一步（证件上传汇总页除外）
                if (resultCode != android.app.Activity.RESULT_OK) return
                val currentStep = getViewModel().currentStep.value!!
                if (fragments[currentStep] is DocUploadSummaryFragment) return
                getViewModel().setCurrentStep(getViewModel().currentStep.value!! + 1)
            }
            1001 -> {
                // 文档扫描结果回调
                getIxsafenClient().handleActivityResult(resultCode, data, object : Ixsafen.IxsafenResultListener {
                    override fun onError(exception: IxsafenException) {
                        val countryCode = getViewModel().selectedCountry.value!!.code
                        val certTypeKey = getViewModel().selectedCertType.value!!.key
                        val subTypeKey = getViewModel().selectedCertType.value?.sub_type?.key
                        val errorMsg = exception.message
                        // An SDK error becomes a "FAILURE" upload request with no image ids,
                        // carrying the exception message, so the server is told about the failed
                        // attempt.
                        getViewModel().setDocumentRequest(
                            SDKUploadDocumentRequest("FAILURE", countryCode, certTypeKey, subTypeKey, null, null, errorMsg)
                        )
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }

                    override fun userCompleted(captures: Captures) {
                        val countryCode = getViewModel().selectedCountry.value!!.code
                        val certTypeKey = getViewModel().selectedCertType.value!!.key
                        val subTypeKey = getViewModel().selectedCertType.value?.sub_type?.key
                        // Either id is null when the captures hold no document or no image for
                        // that side.
                        val frontId = captures.document?.front?.id
                        val backId = captures.document?.back?.id
                        getViewModel().setDocumentRequest(
                            SDKUploadDocumentRequest("SUCCESS", countryCode, certTypeKey, subTypeKey, frontId, backId)
                        )
                    }

                    // Exiting the SDK is only logged; no request is stored, so nothing is
                    // submitted and the step stays the same.
                    override fun userExited(exitCode: ExitCode) {
                        FirebaseCrashlytics.getInstance().log("Document Capture user exited ${exitCode.name}")
                    }
                })
            }
            1003 -> {
                // 活体检测结果回调
                getIxsafenClient().handleActivityResult(resultCode, data, object : Ixsafen.IxsafenResultListener {
                    override fun onError(exception: IxsafenException) {
                        // livenessId must already be set in the view model, otherwise !! throws
                        // here.
                        val livenessId = getViewModel().livenessId!!
                        getViewModel().setLivenessRequest(
                            LivenessRequest("FAILURE", livenessId, null, exception.message)
                        )
                        FirebaseCrashlytics.getInstance().recordException(exception)
                        // The liveness id is used as the event name, and "-2" marks an SDK error
                        // in this branch.
                        EventTracker.track(
                            getViewModel().livenessId!!,
                            getViewModel().selectedCountry.value!!.code,
                            getViewModel().selectedCertType.value!!.key,
                            false,
                            "-2",
                            exception.message
                        )
                    }

                    override fun userCompleted(captures: Captures) {
                        // The live type comes from the view model's resolveFaceVariant, which is
                        // passed the captured face variant, together with the capture id.
                        getViewModel().setLivenessRequest(
                            LivenessRequest(
                                "SUCCESS",
                                getViewModel().resolveFaceVariant(captures.face?.variant),
                                captures.face?.id,
                                null
                            )
                        )
                    }

                    override fun userExited(exitCode: ExitCode) {
                        FirebaseCrashlytics.getInstance().log("Living user exited ${exitCode.name}")
                        // Exiting the liveness screen is logged and tracked with "-3"; no request
                        // is stored.
                        EventTracker.track(
                            getViewModel().livenessId!!,
                            getViewModel().selectedCountry.value!!.code,
                            getViewModel().selectedCertType.value!!.key,
                            false,
                            "-3",
                            null
                        )
                    }
                })
            }
        }
    }

    /** 返回证件子类型的 key，没有时返回证件类型的 key */
    private fun getCertSubTypeKeyValue(): String? {
        // Returns the sub-type key when one exists, otherwise the cert type's key. Example:
        // "ID_CARD" with no sub_type returns "ID_CARD". selectedCertType must be set, or !!
        // throws.
        val subKey = getViewModel().selectedCertType.value?.sub_type?.key
        if (subKey != null) {
            return subKey
        }
        return getViewModel().selectedCertType.value!!.key
    }

    // ========== Private helpers ==========

    /** Ixsafen SDK 实例（延迟初始化） */
    private fun getIxsafenClient(): Ixsafen = ixsafenLazy.value

    /** KycViewModel 实例（延迟初始化） */
    private fun getViewModel(): KycViewModel = viewModelLazy.value

    /**
     * 根据任务状态构建 Fragment 流程列表.
     *
     * 不同状态对应不同的起始步骤，跳过已完成的步骤以避免重复操作。
     *
     * @param taskStatus KYC 任务状态字符串
     * @return 有序的 Fragment 列表
     */
    private fun buildFragments(taskStatus: String): List<Fragment> {
        // Each known status returns a tail of the full "INIT" list, skipping steps already done.
        // Example: "DOCUMENT_UPLOADED" starts at ProfileStepsFragment, and
        // "USER_PROFILE_SUBMITTED" starts at AdditionalFragment. "SUCCEED" shows only the success
        // page, while "LIVENESS_VERIFY_FAILED" and any unlisted status show only the task-state
        // page. Note that "SUCCEED" here is a task status and differs from the "SUCCESS" KYC
        // status checked in onCreate.
        when (taskStatus) {
            "INIT" -> return mutableListOf<Fragment>(
                CertSelectStepsFragment(),
                DocLearningStartFragment(),
                DocUploadSummaryFragment(),
                UploadSelectStepsFragment(),
                ProfileStepsFragment(),
                AdditionalFragment(),
                LivingDescriptionFragment(),
                TaskStateStepsFragment()
            )
            "USER_PROFILE_SUBMITTED" -> return mutableListOf<Fragment>(
                AdditionalFragment(),
                LivingDescriptionFragment(),
                TaskStateStepsFragment()
            )
            "DOCUMENT_UPLOADED" -> return mutableListOf<Fragment>(
                ProfileStepsFragment(),
                AdditionalFragment(),
                LivingDescriptionFragment(),
                TaskStateStepsFragment()
            )
            "ADDITIONAL_SUBMITTED" -> return mutableListOf<Fragment>(
                LivingDescriptionFragment(),
                TaskStateStepsFragment()
            )
            "LIVENESS_VERIFY_FAILED" -> return mutableListOf<Fragment>(
                TaskStateStepsFragment()
            )
            "SUCCEED" -> {
                // binding is accessed with safe calls, so the title is set only when the view
                // binding already exists.
                binding?.titleView?.setTextCenter(getString(R.string.kyc_result_title))
                return mutableListOf<Fragment>(KycSuccessFragment())
            }
            else -> return mutableListOf<Fragment>(TaskStateStepsFragment())
        }
    }

    /**
     * 显示绑定邮箱/手机的引导对话框.
     *
     * @param validateType 验证类型 "EMAIL" 或 "MOBILE"
     */
    private fun showBindDialog(validateType: String) {
        // Any type other than "EMAIL" or "MOBILE" leaves the title and message empty.
        var title = ""
        var message = ""
        when (validateType) {
            "EMAIL" -> {
                title = getString(R.string.kyc_guid_bind_email_title)
                message = getString(R.string.kyc_guid_bind_email_desc)
            }
            "MOBILE" -> {
                title = getString(R.string.kyc_guid_bind_phone_title)
                message = getString(R.string.kyc_guid_bind_phone_desc)
            }
        }

        val dialog = GuideBindingDialog.create(
            title, message, getString(R.string.security_to_bind)
        ) { _: DialogFragment, _: View -> }

        // The dialog is kept so the bind launchers can dismiss it once binding succeeds.
        guideDialog = dialog
        dialog.show(supportFragmentManager, "GuidBindVerificationDialog")
    }

    // ========== LiveData Observers ==========

    /**
     * 观察多验证结果，若需要绑定邮箱/手机则显示引导对话框.
     */
    fun observeMultiValidate() {
        // Only the success callback acts. It walks the required types in order and shows a dialog
        // for the first one the session has not bound, then returns, so a single result opens at
        // most one dialog. Example: for ["MOBILE", "EMAIL"] with the phone bound and the email
        // not, the email dialog is shown.
        getViewModel().multiValidate.observe(this, object : RequestCallback<KycMultiValidate> {
            override fun onStart() {}
            override fun onFinish() {}
            override fun onFailure(code: Int, message: String, data: KycMultiValidate?) {}
            override fun onError(throwable: Throwable) {}
            override fun onEmpty() {}
            override fun onSuccess(data: KycMultiValidate) {
                val requiredList = data.multi_validate_required
                if (requiredList != null) {
                    for (validateType in requiredList) {
                        if (validateType == "EMAIL" &&
                            !UserSession.getInstance().isEmailBound()) {
                            showBindDialog(validateType)
                            return
                        } else if (validateType == "MOBILE" &&
                            !UserSession.getInstance().isPhoneBound()) {
                            showBindDialog(validateType)
                            return
                        }
                    }
                }
            }
        })
    }
}
