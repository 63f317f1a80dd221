/*
 * Bottom sheet offering identity verification, a customer-service link and a close button. Tapping
 * verify runs checkKycState in the fragment's lifecycle scope. It shows the host activity's
 * loading dialog, fetches the KYC state and the KYC task state from CacheManager in parallel, then
 * chooses between the level-1 screen and the container screen. The loading dialog is dismissed and
 * the sheet closes on every exit path, success or failure.
 */
package com.jalnevik.coincola.view.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.model.cache.CacheManager
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.account.kyc.KycContainerActivity
import com.jalnevik.coincola.ui.account.kyc.KycLevel1Activity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.databinding.KycGuideDialogBinding
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class KycGuideDialog : BaseBottomDialogFragment<KycGuideDialogBinding>() {

    override fun getPeekHeight(): Int {
        return -1
    }

    override fun getLayoutViewBinding(inflater: LayoutInflater, container: ViewGroup?): KycGuideDialogBinding {
        return KycGuideDialogBinding.inflate(inflater, container, false)
    }

    override fun initView(binding: KycGuideDialogBinding) {


        binding.verifyButton.setOnClickListener {
            checkKycState()
        }
        binding.contactServiceButton.setOnClickListener {
            dismiss()
            UrlRouter.open(context, "cc://exchange.example/customerService")
        }
        binding.closeButton.setOnClickListener {
            dismiss()
        }
    }


    private fun checkKycState() {
        lifecycleScope.launch {
            // The safe cast means a host that is not a BaseActivity gets no loading dialog and no
            // toast, but navigation still runs.
            val baseActivity = (activity as? BaseActivity)
            baseActivity?.showLoadingDialog()
            try {
                // each request returns its exception instead of throwing, so both are awaited
                val kycLevel1Task =
                    async {
                        try {
                            CacheManager.instance.getKycState()
                        } catch (ce: Exception) {
                            ce
                        }
                    }
                val kycLevel1TaskState =
                    async {
                        try {
                            CacheManager.instance.getKycTaskState()
                        } catch (ce: Exception) {
                            ce
                        }
                    }

                // awaitAll keeps list order, so first() is always the state result and last() the
                // task-state result.
                val result1 = listOf(kycLevel1Task, kycLevel1TaskState).awaitAll()

                // The state error is checked first, so when both requests fail only the state
                // exception's message reaches the toast.
                if (result1.first() is Exception) {
                    throw result1.first() as Exception
                }
                // The safe cast turns any value that is not a KycStateResponse into null, which
                // skips the first two branches and lands in else.
                val kycLevel1TaskResult = result1.first() as? KycStateResponse

                if (result1.last() is Exception) {
                    throw result1.last() as Exception
                }
                val kycLevel1TaskStateResult = result1.last() as? KycTaskStateResponse

                when {

                    //没有信息
                    kycLevel1TaskResult?.status == "NONE" -> {
                        // With status NONE, a null task_status or one equal to "INIT" opens
                        // KycContainerActivity with a null argument; any other task_status opens
                        // the level-1 screen with both responses.
                        if ((kycLevel1TaskStateResult?.task_status!=null) && kycLevel1TaskStateResult.task_status!="INIT"){ //任务已开始，返回level1页面
                            activity?.apply {
                                startActivity(
                                    KycLevel1Activity.createIntent(
                                        requireActivity(),
                                        kycLevel1TaskResult,
                                        kycLevel1TaskStateResult
                                    )
                                )
                            }
                        }
                        else{//其他情况打开KycContainerActivity
                            ActivityNavigator.start(requireContext(),
                                KycContainerActivity.createIntent(requireContext(), null))
                        }
                    }

                    ((kycLevel1TaskResult != null) && (kycLevel1TaskStateResult != null)) -> {
                        // Any status other than "NONE" with both responses present opens the same
                        // level-1 screen as a started task.
                        activity?.apply {
                            startActivity(
                                KycLevel1Activity.createIntent(requireActivity(),
                                    kycLevel1TaskResult,
                                    kycLevel1TaskStateResult
                                )
                            )
                        }
                    }
                    else -> {
                        // Reached when either response is null, for example after a failed cast
                        // above.
                        ActivityNavigator.start(requireContext(),
                            KycContainerActivity.createIntent(requireContext(), null))
                    }
                }

            } catch (e: Exception) {
                // Exceptions rethrown above, and any thrown while starting an activity, only
                // surface as this toast.
                baseActivity?.showToast(e.message)

            } finally {
                baseActivity?.dismissLoadingDialog()
                // Dismissal sits in finally, so the sheet closes after navigation, after a
                // failure, or both.
                dismiss()
            }
        }


    }

}
