/*
 * Runs the last step of publishing a gift card ad, where the user writes the ad message, chooses
 * whether to be notified and submits. All input lives in an activity-scoped
 * GiftCardPublishViewModel shared with the earlier steps, so going back and forth keeps it. The
 * publish button stays disabled until the message is non-empty. A successful publish shows a
 * notice, then after a short delay opens the next screen and finishes the activity.
 */
package com.jalnevik.coincola.ui.ad.publish.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdPublishResponse
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.ui.ad.publish.vm.GiftCardPublishViewModel
import com.jalnevik.coincola.utils.AdPublishNavigator
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.GiftCardAdMessageSettingBinding

class GiftCardAdMessageSettingFragment : BasePublishFragment<GiftCardAdMessageSettingBinding>() {
    /**
     * Scoped to the activity rather than this fragment, so every step fragment in the same
     * activity reads and writes one shared instance.
     */
    private val giftCardPublishViewModel by lazy {
        ViewModelProvider(
            requireActivity()
        ).get(GiftCardPublishViewModel::class.java)
    }

    override fun getAdPaymentType(): String = "GIFT_CARD"

    /**
     * Assumes an earlier step has already set the advertisement type; a null value throws here.
     */
    override fun getAdvertisementPaymentType(): String = giftCardPublishViewModel.advertisementType.value!!

    override fun getCryptoCurrency(): String? = giftCardPublishViewModel.cryptoCurrency.value

    override fun getWarningTextView(): TextView = binding.tvWarning

    override fun canBack(): Boolean = true

    override fun onResume() {
        super.onResume()
        // The message or the balance may have changed while this step was away, so both are rechecked.
        updateWarningView()
        checkInputCompletion()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.stepsView.setSteps(
            listOf(
                getString(R.string.otc_ad_publish_step_set_type),
                getString(R.string.otc_ad_publish_step_set_price),
                getString(R.string.otc_ad_publish_step_set_message)
            )
        )
        binding.btnBack.setOnClickListener {
            publishContainerViewModel.let {
                // Steps back one place, for example from step 2 to step 1; currentStep must
                // already hold a value.
                it.setStep(it.currentStep.value!! - 1)
            }
        }
        binding.btnPublish.setOnClickListener {
            giftCardPublishViewModel.publishAd().observe(
                this@GiftCardAdMessageSettingFragment,
                object : RequestCallback<AdPublishResponse> {
                    override fun onSuccess(data: AdPublishResponse) {
                        show(getString(R.string.published))
                        // The 800 ms delay lets the published notice be seen before leaving;
                        // isAdded is checked because the fragment may be detached by then, and
                        // requireContext would throw.
                        view.postDelayed({
                            if (!isAdded) return@postDelayed
                            AdPublishNavigator.navigate(
                                requireContext(),
                                false,
                                giftCardPublishViewModel.advertisementType.value,
                                giftCardPublishViewModel.cryptoCurrency.value,
                            )
                            requireActivity().finish()
                        }, 800)
                        // Fires right away on success, not after the delayed navigation.
                        EventTracker.trackStep("GIFT_CARD", "ad_publish_step4", 0)
                    }

                    override fun onFailure(code: Int, msg: String, data: AdPublishResponse?) {
                        show(msg)
                    }

                    override fun onCancel() {
                    }

                    override fun onError(e: Throwable) {
                        // Falls back to a generic connection-failure text when the throwable
                        // carries no message.
                        show(if (e.message != null) e.message!! else getString(R.string.chat_connection_failure))
                        Logger.w("GiftCardAdMessageSettingFragment", e.message)
                    }

                    override fun onFinish() {
                        // Closes the loading dialog opened in onStart once the request ends,
                        // whatever its outcome.
                        dismissLoadingDialog()
                    }

                    override fun onStart() {
                        showLoadingDialog()
                    }
                })
        }
        // The saved value is applied before the listener is attached, so restoring it does not
        // trigger a write back to the view model.
        binding.checkBox.isChecked = giftCardPublishViewModel.allowNotify
        binding.checkBox.setOnCheckedChangeListener { _, isChecked ->
            giftCardPublishViewModel.allowNotify = isChecked
        }

        if (giftCardPublishViewModel.adMessage != null) {
            binding.etAdMessage.setText(giftCardPublishViewModel.adMessage)
        }
        binding.etAdMessage.textChangeWithAfter(viewLifecycleOwner.lifecycleScope) {
            // A null edit is ignored, so adMessage keeps its last value and the button state is
            // left unchanged.
            if (it != null) {
                giftCardPublishViewModel.adMessage = it.toString()
                checkInputCompletion()
            }
        }

        // The warning depends on both ad type and currency, so a change to either refreshes it.
        giftCardPublishViewModel.advertisementType.observe(viewLifecycleOwner) {
            updateWarningView()
        }
        giftCardPublishViewModel.cryptoCurrency.observe(viewLifecycleOwner) {
            updateWarningView()
        }
    }

    private fun checkInputCompletion() {
        // Null or "" disables the button, while "a" enables it; whitespace-only text counts as
        // non-empty.
        binding.btnPublish.isEnabled = giftCardPublishViewModel.adMessage?.isNotEmpty() == true
    }
}
