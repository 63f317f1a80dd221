/*
 * Runs the final step of a three-step general ad publishing flow, with the step labels set to
 * type, price and message. The ad message and an option switch are mirrored into the
 * activity-scoped GeneralPublishViewModel, which also supplies the advertisement type and crypto
 * currency. The warning is refreshed on every resume and whenever either of those two values
 * changes. Publishing shows a loading dialog for the request's duration and, on success, waits 800
 * ms before navigating onward and finishing the activity.
 */
package com.jalnevik.coincola.ui.ad.publish.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdPublishResponse
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.ui.ad.publish.vm.GeneralPublishViewModel
import com.jalnevik.coincola.utils.AdPublishNavigator
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.FragmentGeneralAdMessageSettingBinding

class GeneralAdMessageSettingFragment : BasePublishFragment<FragmentGeneralAdMessageSettingBinding>() {

    /**
     * Scoped to the activity rather than this fragment, so its state is shared with anything else
     * obtaining it from the same activity's provider.
     */
    private val generalPublishViewModel by lazy {
        ViewModelProvider(requireActivity()).get(GeneralPublishViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        updateWarningView()
    }

    override fun canBack(): Boolean {
        return true
    }

    override fun getAdPaymentType(): String {
        return "GENERAL"
    }

    override fun getAdvertisementPaymentType(): String {
        // The !! throws if no advertisement type has been set yet.
        return generalPublishViewModel.advertisementType.value!!
    }

    override fun getCryptoCurrency(): String? {
        return generalPublishViewModel.cryptoCurrency.value
    }

    override fun getWarningTextView(): TextView {
        return binding.tvWarning
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.stepView.setSteps(mutableListOf(
                getString(R.string.otc_ad_publish_step_set_type),
                getString(R.string.otc_ad_publish_step_set_price),
                getString(R.string.otc_ad_publish_step_set_message)
        ))
        binding.btnPrevious.setOnClickListener {
            // Moves back one step, for example from step 3 to step 2. A null currentStep throws
            // here.
            val step = publishContainerViewModel.currentStep.value
            publishContainerViewModel.setStep(step!!.toInt() - 1)
        }
        // Covers text already present when the view is created; the text watcher below keeps the
        // button state in sync afterwards.
        binding.btnPublish.isEnabled = binding.etAdMessage.text?.isNotEmpty() ?: false
        binding.btnPublish.setOnClickListener {
            // Each tap observes a fresh publishAd result, using the fragment as lifecycle owner.
            generalPublishViewModel.publishAd().observe(this, object : RequestCallback<AdPublishResponse> {
                override fun onStart() {
                    showLoadingDialog()
                }

                override fun onSuccess(data: AdPublishResponse) {
                    show(getString(R.string.published))
                    it.postDelayed({
                        // The fragment may be detached during the 800 ms delay, and requireContext
                        // or requireActivity would then throw.
                        if (!isAdded) return@postDelayed
                        AdPublishNavigator.navigate(requireContext(), false, generalPublishViewModel.advertisementType.value, generalPublishViewModel.cryptoCurrency.value)
                        requireActivity().finish()
                    }, 800L)
                    EventTracker.trackStep("GENERAL", "ad_publish_step4", 0)
                }

                override fun onFailure(code: Int, message: String, data: AdPublishResponse?) {
                    show(message)
                }

                override fun onError(e: Throwable) {
                    // Falls back to a generic connection-failure text when the exception carries
                    // no message.
                    show(if (e.message != null) e.message!! else getString(R.string.chat_connection_failure))
                }

                // An empty result shows nothing; onFinish still dismisses the loading dialog.
                override fun onEmpty() {
                }

                override fun onFinish() {
                    dismissLoadingDialog()
                }

            })
        }
        binding.switchOption.isChecked = generalPublishViewModel.isOptionEnabled()
        binding.switchOption.setOnCheckedChangeListener { _, isChecked ->
            generalPublishViewModel.setOptionEnabled(isChecked)
        }
        // Keep the ad message in the view model and enable publishing only when it is not empty
        binding.etAdMessage.textChangeWithAfter(viewLifecycleOwner.lifecycleScope) {
            // Null text changes neither the stored message nor the button, while an empty string
            // stores "" and disables publishing.
            val msg = it?.toString()
            msg?.let { m ->
                generalPublishViewModel.setAdMessage(msg)
                binding.btnPublish.isEnabled = m.isNotEmpty()
            }
        }

        // The warning depends on both the type and the currency, so a change to either refreshes
        // it.
        generalPublishViewModel.advertisementType.observe(viewLifecycleOwner) {
            updateWarningView()
        }

        generalPublishViewModel.cryptoCurrency.observe(viewLifecycleOwner) {
            updateWarningView()
        }

    }

}
