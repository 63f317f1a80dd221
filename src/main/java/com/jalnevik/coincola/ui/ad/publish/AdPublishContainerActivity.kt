/*
 * Runs the ad-publishing wizard. Intent extras seed the setting view model and the container view
 * model, and the container's LiveData then drive the screen. Its currentStep picks the visible
 * page, and its adType chooses between the gift-card and general step fragments, replacing the
 * adapter's pages on each change. Back presses walk one step backwards when the current step
 * allows it, and the title bar shows the container's title.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.ui.ad.publish.adapter.AdPublishPagerAdapter
import com.jalnevik.coincola.ui.ad.publish.fragment.AdPaymentTypeSettingFragment
import com.jalnevik.coincola.ui.ad.publish.fragment.AdPublishSteps
import com.jalnevik.coincola.ui.ad.publish.fragment.BasePublishFragment
import com.jalnevik.coincola.ui.ad.publish.fragment.GeneralAdMessageSettingFragment
import com.jalnevik.coincola.ui.ad.publish.fragment.GeneralAdPriceSettingFragment
import com.jalnevik.coincola.ui.ad.publish.fragment.GeneralAdTypeSettingFragment
import com.jalnevik.coincola.ui.ad.publish.fragment.GiftCardAdMessageSettingFragment
import com.jalnevik.coincola.ui.ad.publish.fragment.GiftCardAdPriceSettingFragment
import com.jalnevik.coincola.ui.ad.publish.fragment.GiftCardAdTypeSettingFragment
import com.jalnevik.coincola.ui.ad.publish.vm.GeneralPublishViewModel
import com.jalnevik.coincola.ui.ad.publish.vm.PublishContainerViewModel
import com.jalnevik.coincola.databinding.ActivityAdPublishContainerBinding

class AdPublishContainerActivity : BasePublishActivity<ActivityAdPublishContainerBinding>() {

    /**
     * Both view models come from ViewModelProvider(this), so they are scoped to this activity and
     * survive configuration changes. Lazy delays creating them until they are first used after the
     * activity exists.
     */
    private val containerViewModel by lazy { ViewModelProvider(this).get(PublishContainerViewModel::class.java) }
    private val settingViewModel by lazy { ViewModelProvider(this).get(GeneralPublishViewModel::class.java) }

    private lateinit var adapter: AdPublishPagerAdapter

    override fun getPublishViewModel(): PublishContainerViewModel {
        return containerViewModel
    }

    override fun getPublishTitle(): String {
        return containerViewModel.adType.getValue()!!
    }

    override fun isPublishRestricted(): Boolean = false

    /**
     * These three helpers only forward intent values to the setting view model, and onCreate calls
     * them before any page is shown.
     */
    private fun applyAdRoleType(adRoleType: String) {
        settingViewModel.setAdvertisementType(adRoleType)
    }

    private fun applyCryptoCurrency(cryptoCurrency: String) {
        settingViewModel.setCryptoCurrency(cryptoCurrency)
    }

    private fun applyCurrency(currency: String) {
        settingViewModel.setCurrency(currency)
    }

    /**
     * Example: on step 2, when the fragment's canBack returns true, the step becomes 1 and the
     * currentStep observer moves the pager there. On step 0, or when canBack is false, the
     * superclass handling runs instead.
     */
    override fun onBackPressed() {
        if (containerViewModel.currentStep.getValue() != null) {
            val step = containerViewModel.currentStep.getValue()!!
            if (step > 0) {
                val fragment = adapter.getFragment(step)
                // Every fragment the adapter returns here must implement AdPublishSteps, or this
                // cast throws.
                if ((fragment as AdPublishSteps).canBack()) {
                    containerViewModel.setStep(containerViewModel.currentStep.getValue()!! - 1)
                    return
                }
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra reads back as null and leaves the view model untouched.
        intent.getStringExtra(CRYPTO_CURRENCY_EXTRA)?.let {
            applyCryptoCurrency(it)
        }
        intent.getStringExtra(CURRENCY_EXTRA)?.let {
            applyCurrency(it)
        }
        intent.getStringExtra(AD_TYPE_EXTRA)?.let {
            applyAdRoleType(it)
        }
        // Without the extra, the payment type falls back to "GENERAL".
        val adPaymentType = intent.getStringExtra(AD_PAYMENT_TYPE_EXTRA) ?: "GENERAL"
        containerViewModel.setAdPaymentType(adPaymentType)

        // Swiping is disabled on the next line, so pages change only through currentStep.
        binding.viewPager.offscreenPageLimit = 5
        binding.viewPager.isUserInputEnabled = false
        // Until adType emits, the pager holds just the payment-type page.
        adapter = AdPublishPagerAdapter(this).also { adapter ->
            binding.viewPager.adapter = adapter

            adapter.setFragments(listOf(AdPaymentTypeSettingFragment()))
        }
        // A null step is ignored, so the pager keeps its current page.
        containerViewModel.currentStep.observe(this) {
            it?.let {
                binding.viewPager.currentItem = it
            }
        }

        // The title-bar back button finishes the activity directly and skips the step-by-step
        // handling in onBackPressed.
        binding.titleBar.setOnBackClickListener { finish() }
        binding.titleBar.titleRightText.setOnClickListener { showAdPublishExplainDialog() }
        containerViewModel.title.observe(this) {
            binding.titleBar.setTextCenter(it)
        }

        // Swap the step pages according to the chosen payment type
        containerViewModel.adType.observe(this) {
            // Only the exact value "GIFT_CARD" selects the gift-card pages. Any other value, null
            // included, gets the general set of three pages.
            if (it == "GIFT_CARD") {
                adapter.clearFragments()
                adapter.replaceFragments(
                    listOf<BasePublishFragment<*>>(
                        GiftCardAdTypeSettingFragment(),
                        GiftCardAdPriceSettingFragment(),
                        GiftCardAdMessageSettingFragment()
                    )
                )
            } else {
                adapter.clearFragments()
                adapter.replaceFragments(
                    listOf<BasePublishFragment<*>>(
                        GeneralAdTypeSettingFragment(),
                        GeneralAdPriceSettingFragment(),
                        GeneralAdMessageSettingFragment()
                    )
                )
            }
        }

        EventTracker.trackEvent("ad_publish")
    }

    companion object {

        private const val CRYPTO_CURRENCY_EXTRA = "crypto_currency"
        private const val CURRENCY_EXTRA = "currency"
        private const val AD_TYPE_EXTRA = "ad_type"
        private const val AD_PAYMENT_TYPE_EXTRA = "ad_payment_type"

        /**
         * Any argument may be null. The matching extra then reads back as absent in onCreate, so
         * that setting is skipped or, for the payment type, defaulted.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            adPaymentType: String?,
            advertisementType: String?,
            cryptoCurrency: String?,
            currency: String?
        ): Intent = Intent(context, AdPublishContainerActivity::class.java).apply {
            putExtra(AD_PAYMENT_TYPE_EXTRA, adPaymentType)
            putExtra(AD_TYPE_EXTRA, advertisementType)
            putExtra(CRYPTO_CURRENCY_EXTRA, cryptoCurrency)
            putExtra(CURRENCY_EXTRA, currency)
        }
    }
}
