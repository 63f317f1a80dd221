package com.jalnevik.coincola.ui.ad

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.FragmentAdContainerBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.ad.viewmodel.AdContainerViewModel
import session.UserSession

/**
 * MainActivity's OTC tab: the fiat (GENERAL) and gift-card (GIFT_CARD) ad pages, one shown at a
 * time as the pages' own switch picks. Intents sent to the tab are handed to the pages.
 */
class AdContainerFragment : ViewPagerBindingFragmentKT<FragmentAdContainerBinding>() {

    private val adContainerViewModel: AdContainerViewModel by activityViewModels()

    private var loggedIn = UserSession.getInstance().isLoggedIn()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentAdContainerBinding
        get() = FragmentAdContainerBinding::inflate

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        adContainerViewModel.paymentType.observe(viewLifecycleOwner) { showPage(it) }
    }

    override fun onResume() {
        super.onResume()
        // A sign-in made while the tab was away (its pages missed the broadcast).
        val now = UserSession.getInstance().isLoggedIn()
        if (now != loggedIn) {
            loggedIn = now
            if (now) adContainerViewModel.notifyLogin()
        }
    }

    private fun showPage(paymentType: String) {
        val tag = if (paymentType == "GIFT_CARD") "GIFT_CARD" else "GENERAL"
        val fm = childFragmentManager
        val transaction = fm.beginTransaction()
        for (other in listOf("GENERAL", "GIFT_CARD") - tag) {
            fm.findFragmentByTag(other)?.let { transaction.hide(it) }
        }
        val page = fm.findFragmentByTag(tag)
        if (page == null) {
            val created: Fragment = if (tag == "GIFT_CARD") GiftCardAdListFragment() else GeneralAdListFragment()
            transaction.add(R.id.ad_container, created, tag)
        } else {
            transaction.show(page)
        }
        transaction.commitNow()
    }

    /**
     * Resets the gift-card page's filters (MainActivity does so when it goes to the background).
     */
    fun clearGiftCardFilters() {
        (childFragmentManager.findFragmentByTag("GIFT_CARD") as? GiftCardAdListFragment)?.clearGiftCardFilters()
    }

    /**
     * Shows the page the intent's ad_payment_type names (GENERAL when none) and hands its extras
     * (coin, fiat, side, country, amount, quantity, gift_card_args) to the pages.
     */
    fun handleNewIntent(intent: Intent) {
        val extras = intent.extras ?: return
        adContainerViewModel.switchPaymentType(extras.getString("ad_payment_type", "GENERAL"))
        adContainerViewModel.setIntentBundle(extras)
    }
}
