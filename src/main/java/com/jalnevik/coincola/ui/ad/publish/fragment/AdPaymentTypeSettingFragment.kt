/*
 * Handles the first step of publishing an ad, where the user picks a general or gift card payment
 * type. Both choice buttons check login first, then whether a payment password is set. If a check
 * fails, the button shows a tip, opens the login or password screen, tracks the step with a code
 * and stops. If both pass, it stores the type in a view model shared with the host activity and
 * moves the step forward by one. Two guide links open web pages and log a click event.
 */
package com.jalnevik.coincola.ui.ad.publish.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingFragment
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.account.security.SetPaymentPasswordActivity
import com.jalnevik.coincola.ui.ad.publish.vm.PublishContainerViewModel
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.databinding.AdPaymentTypeSettingBinding
import session.UserSession

class AdPaymentTypeSettingFragment : BaseBindingFragment<AdPaymentTypeSettingBinding>(),
    AdPublishSteps {

    /**
     * Scoped to the activity, so this fragment shares one instance with the publish container and
     * the other steps. The first access must happen while the fragment is attached, because
     * requireActivity throws otherwise.
     */
    private val publishViewModel by lazy {
        ViewModelProvider(requireActivity()).get(PublishContainerViewModel::class.java)
    }

    /**
     * Always reports false, whatever the state.
     */
    override fun canBack(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the title is set again after returning from the login, password
        // or guide screens.
        publishViewModel.setTitle(getString(R.string.otc_ad_publish))
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Step codes: 400001 = not logged in, 400003 = no payment password set
        binding.btnGeneral.setOnClickListener {
            // A failed check leaves the step unchanged, so the user has to tap again after
            // returning.
            if (!UserSession.getInstance().isLoggedIn()) {
                show(getString(R.string.account_publish_tip))
                ActivityNavigator.start(requireContext(), LoginRegisterContainer.createIntent(requireContext(), "LOGIN"))
                EventTracker.trackStep("GENERAL","ad_publish_step1",400001)
                return@setOnClickListener
            }
            if(!UserSession.getInstance().hasPaymentPassword()){
                show(getString(R.string.account_publish_tip2))
                ActivityNavigator.start(requireContext(),SetPaymentPasswordActivity.buildIntent(requireContext()))
                EventTracker.trackStep("GENERAL","ad_publish_step1",400003)
                return@setOnClickListener
            }
            publishViewModel.setAdPaymentType("GENERAL")
            // Throws if currentStep holds no value. If it does, a step of 0 becomes 1.
            publishViewModel.setStep(publishViewModel.currentStep.value!! + 1)
        }
        // Same checks as the general button. Only the type string given to the tracker and the
        // view model differs.
        binding.btnGiftCard.setOnClickListener {
            if (!UserSession.getInstance().isLoggedIn()) {
                show(getString(R.string.account_publish_tip))
                ActivityNavigator.start(requireContext(), LoginRegisterContainer.createIntent(requireContext(), "LOGIN"))
                EventTracker.trackStep("GIFT_CARD","ad_publish_step1",400001)
                return@setOnClickListener
            }
            if(!UserSession.getInstance().hasPaymentPassword()){
                show(getString(R.string.account_publish_tip2))
                ActivityNavigator.start(requireContext(),SetPaymentPasswordActivity.buildIntent(requireContext()))
                EventTracker.trackStep("GIFT_CARD","ad_publish_step1",400003)
                return@setOnClickListener
            }
            publishViewModel.setAdPaymentType("GIFT_CARD")
            publishViewModel.setStep(publishViewModel.currentStep.value!! + 1)
        }
        binding.tvGeneralGuide.setOnClickListener {
            // The appended path has no leading slash, so the joined address relies on baseUrl()
            // ending with one.
            ActivityNavigator.start(requireActivity(),WebActivity.newIntent(requireContext(),"",ActivityContentHelper.baseUrl()+"w/user-guide/how-to-post-an-otc-offer"))
            EventTracker.trackEvent("publish_ad_page_ad_course_click")
        }
        binding.tvGiftCardGuide.setOnClickListener {
            ActivityNavigator.start(requireActivity(),WebActivity.newIntent(requireContext(),"",ActivityContentHelper.baseUrl()+"w/user-guide/how-to-post-a-giftcard-offer"))
            EventTracker.trackEvent("publish_ad_giftcard_guide_click")
        }
    }
}
