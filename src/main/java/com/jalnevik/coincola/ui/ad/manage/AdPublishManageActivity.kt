/*
 * Shows the user's own published ads in a tabbed pager, split by payment type ("GENERAL" or
 * "GIFT_CARD"), with three status pages per type ("ALL", "ACTIVE", "DISABLED"). initViews builds
 * six list fragments and two pager adapters, and a radio group swaps which adapter the pager
 * shows. Status changes, deletions and edit results arrive through listener callbacks, the delete
 * dialog or the edit launcher, and are pushed to every fragment of the matching type. The type and
 * currency come from the launch intent, and a new intent rebuilds everything with its values.
 */
package com.jalnevik.coincola.ui.ad.manage

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.ad.dialog.AdDeleteConfirmDialog
import com.jalnevik.coincola.ui.ad.publish.AdEditActivity
import com.jalnevik.coincola.ui.ad.publish.AdPublishContainerActivity
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter
import com.jalnevik.coincola.utils.NavigationBarUtils
import com.jalnevik.coincola.utils.NavigationHelper
import com.jalnevik.coincola.databinding.ActivityAdPublishManageBinding
import kotlinx.coroutines.launch

class AdPublishManageActivity : BaseBindingActivityKT<ActivityAdPublishManageBinding>(), OnAdStatusChangeListener,
    AdDeleteConfirmDialog.OnDeleteConfirmListener {

    /**
     * The extra keys are shared by newIntent, which writes them, and by onCreate and onNewIntent,
     * which read them.
     */
    companion object {
        private const val EXTRA_PAYMENT_TYPE = "payment_type"
        private const val EXTRA_CURRENCY = "currency"

        /**
         * 创建Intent启动广告管理页面
         * @param context 上下文
         * @param adPaymentType 广告支付类型：GENERAL或GIFT_CARD
         * @param currency 币种（可选）
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            adPaymentType: String? = null,
            currency: String? = null
        ): Intent {
            // An extra is put only when its argument is non-null. When it is absent, the reader
            // falls back to "GENERAL" for the payment type, and currency stays null.
            return Intent(context, AdPublishManageActivity::class.java).apply {
                adPaymentType?.let {
                    putExtra(EXTRA_PAYMENT_TYPE, it)
                }
                currency?.let {
                    putExtra(EXTRA_CURRENCY, it)
                }
            }
        }
    }

    /**
     * Holds the type currently selected. The radio listener keeps it up to date, and the publish
     * button and its tracking event read it at click time.
     */
    private lateinit var adPaymentType: String
    private var currency: String? = null
    /**
     * One title list is passed to both adapters. Its order (all, online, offline) must match the
     * insertion order of the fragment maps.
     */
    private val filterOptions = arrayListOf<String>()
    /**
     * Linked maps keep insertion order, so the values list gives pages in ALL, ACTIVE, DISABLED
     * order to line up with filterOptions.
     */
    private val generalFragments = linkedMapOf<String, AdPublishListFragment>()
    private val giftCardFragments = linkedMapOf<String, AdPublishListFragment>()
    private lateinit var generalAdapter: FragmentTitlePagerAdapter
    private lateinit var giftCardAdapter: FragmentTitlePagerAdapter
    /** How many pages initViews has built, the first item id of the next build's pages. */
    private var pagesBuilt = 0L

    /**
     * Only fragments of the adapter currently on the pager are refreshed. This assumes that
     * adapter is a FragmentTitlePagerAdapter holding AdPublishListFragment instances.
     */
    private val adEditLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            binding.viewPager.adapter?.let { adapter ->
                (adapter as FragmentTitlePagerAdapter).fragments.forEach {
                    (it as AdPublishListFragment).notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NavigationBarUtils.setNavigationBarColor(window, Color.WHITE)
        // A missing extra selects the general ads.
        adPaymentType = intent.getStringExtra(EXTRA_PAYMENT_TYPE) ?: "GENERAL"
        currency = intent.getStringExtra(EXTRA_CURRENCY)
        // After a turn the fragment manager brings the pages back; they give way to the pages that
        // initViews builds, which the switch, delete and batch reach.
        supportFragmentManager.beginTransaction().apply {
            supportFragmentManager.fragments.filterIsInstance<AdPublishListFragment>().forEach { remove(it) }
        }.commitNow()
        initViews()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        adPaymentType = intent.getStringExtra(EXTRA_PAYMENT_TYPE) ?: "GENERAL"
        currency = intent.getStringExtra(EXTRA_CURRENCY)
        // Rebuilds both fragment sets so they pick up the new intent's currency. Each rebuild
        // takes a fresh block of item ids.
        initViews()
    }

    private fun initViews() {
        // The listener reads the lateinit adapters. It is registered here but only fires on
        // check() below, which runs after both adapters are assigned.
        binding.paymentTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rb_general) {
                adPaymentType = "GENERAL"
                binding.viewPager.adapter = generalAdapter
            } else {
                adPaymentType = "GIFT_CARD"
                binding.viewPager.adapter = giftCardAdapter
            }
        }

        // initViews can run again from onNewIntent, so the titles and maps are emptied first
        // instead of growing to six or nine pages.
        filterOptions.clear()
        filterOptions += getString(R.string.otc_ad_filter_state_all)
        filterOptions += getString(R.string.otc_ad_filter_state_online)
        filterOptions += getString(R.string.otc_ad_filter_state_offline)

        generalFragments.clear()
        giftCardFragments.clear()

        generalFragments["ALL"] =
            AdPublishListFragment.newInstance("ALL", "GENERAL", currency)
        generalFragments["ACTIVE"] =
            AdPublishListFragment.newInstance("ACTIVE", "GENERAL", currency)
        generalFragments["DISABLED"] =
            AdPublishListFragment.newInstance("DISABLED", "GENERAL", currency)

        giftCardFragments["ALL"] =
            AdPublishListFragment.newInstance("ALL", "GIFT_CARD", currency)
        giftCardFragments["ACTIVE"] =
            AdPublishListFragment.newInstance("ACTIVE", "GIFT_CARD", currency)
        giftCardFragments["DISABLED"] =
            AdPublishListFragment.newInstance("DISABLED", "GIFT_CARD", currency)

        // The pager tags its pages' fragments by item id, so each page of each build has an id of
        // its own: the gift-card pages are not found as the general ones, nor the pages built
        // again from onNewIntent as the earlier ones.
        val firstItemId = pagesBuilt
        // Worked example: the first build has firstItemId 0, general pages get ids 0–2 and
        // gift-card pages 3–5, and pagesBuilt becomes 6. A second build then uses ids 6–8 and
        // 9–11.
        pagesBuilt += generalFragments.size + giftCardFragments.size
        generalAdapter = object : FragmentTitlePagerAdapter(
            supportFragmentManager,
            generalFragments.values.toList(),
            filterOptions
        ) {
            override fun getItemId(position: Int): Long = firstItemId + position
        }
        giftCardAdapter = object : FragmentTitlePagerAdapter(
            supportFragmentManager,
            giftCardFragments.values.toList(),
            filterOptions
        ) {
            override fun getItemId(position: Int): Long = firstItemId + generalFragments.size + position
        }

        // The adapter is set explicitly as well, because check() on an already-checked button does
        // not fire the listener. Any type other than "GIFT_CARD" shows the general pages.
        if (adPaymentType == "GIFT_CARD") {
            binding.paymentTypeGroup.check(R.id.rb_gift_card)
            binding.viewPager.adapter = giftCardAdapter
        } else {
            binding.paymentTypeGroup.check(R.id.rb_general)
            binding.viewPager.adapter = generalAdapter
        }
        // With three pages, a limit of 2 keeps every page of the shown type alive, so none are
        // destroyed while swiping between tabs.
        binding.viewPager.offscreenPageLimit = 2
        // The tabs take their titles from the pager adapter, so they follow whichever adapter the
        // radio group puts on the pager.
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        binding.back.setOnClickListener {
            finish()
        }
        // Opens the publish flow for the type selected at click time, with the remaining arguments
        // null. The analytics event name is then chosen by that same type.
        binding.publish.setOnClickListener {
            NavigationHelper.navigate(
                lifecycleScope,
                this,
                supportFragmentManager, AdPublishContainerActivity.createIntent(this, adPaymentType, null, null, null)
            )
            if (adPaymentType == "GIFT_CARD") {
                EventTracker.trackEvent("giftcardlist_ad_publish")
            } else {
                EventTracker.trackEvent("otclist_ad_publish")
            }
        }
    }

    /**
     * Every page of the ad's type is told about the change, so, for example, an ad taken offline
     * can update the ALL, ACTIVE and DISABLED lists together. Any advertisement_type other than
     * "GIFT_CARD" is routed to the general pages.
     */
    override fun onAdvertisementStatusChanged(status: String, advertisementItem: MyAdvertisementItemBean) {
        if (advertisementItem.advertisement_type == "GIFT_CARD") {
            giftCardFragments.values.forEach {
                it.onStatusChanged(status, advertisementItem)
            }
        } else {
            generalFragments.values.forEach {
                it.onStatusChanged(status, advertisementItem)
            }
        }
    }

    /**
     * Called from AdDeleteConfirmDialog once the user confirms. The request itself runs in
     * deleteAdvertisement.
     */
    override fun onDeleteConfirmed(advertisementItem: MyAdvertisementItemBean) {
        deleteAdvertisement(advertisementItem)
    }

    override fun onAdvertisementListStatusChanged(
        status: String,
        advertisementList: List<MyAdvertisementItemBean>,
    ) {
        // An empty list is ignored. Otherwise the first item's type decides which set of pages
        // receives the whole list.
        if (advertisementList.isNotEmpty()) {
            if (advertisementList.first().advertisement_type == "GIFT_CARD") {
                giftCardFragments.values.forEach {
                    it.onStatusChanged(status, advertisementList)
                }
            } else {
                generalFragments.values.forEach {
                    it.onStatusChanged(status, advertisementList)
                }
            }
        }
    }

    /**
     * Runs in lifecycleScope, so the coroutine is cancelled with the activity. The loading dialog
     * is shown before the request, and each result branch dismisses it before doing its own work.
     */
    private fun deleteAdvertisement(advertisement: MyAdvertisementItemBean) {
        lifecycleScope.launch {
            val loading = this@AdPublishManageActivity
            loading.showLoadingDialog()
            val resp = RetrofitClient.instance.request {
                deleteAdvertise(advertisement.id)
            }
            // On success the fragments receive the status "DELETE" rather than a server status.
            // The deletion is then recorded with the ad's id, types and currencies.
            resp?.onSuccess {
                loading.dismissLoadingDialog()
                if (advertisement.advertisement_type == "GIFT_CARD") {
                    giftCardFragments.values.forEach {
                        it.onStatusChanged("DELETE", advertisement)
                    }
                } else {
                    generalFragments.values.forEach {
                        it.onStatusChanged("DELETE", advertisement)
                    }
                }
                EventTracker2.trackEvent(
                    advertisement.id, advertisement.type, advertisement.advertisement_type,
                    advertisement.crypto_currency, advertisement.currency, "delete", null, null
                )
            }
            resp?.onFailure {
                loading.dismissLoadingDialog()
                // The failure's message is shown to the user as a toast.
                loading.showToast(it.message)
            }
        }
    }

    /**
     * Launching through adEditLauncher is what makes a RESULT_OK from the edit screen refresh the
     * pages currently on the pager. The "ad_manage" argument is passed to AdEditActivity.newIntent
     * along with the ad.
     */
    fun editAdvertisement(advertisement: AdvertiseDetailBean) {
        val intent = AdEditActivity.newIntent(this, advertisement, "ad_manage")
        adEditLauncher.launch(intent)
    }
}
