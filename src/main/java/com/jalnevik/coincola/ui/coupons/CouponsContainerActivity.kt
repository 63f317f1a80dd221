/*
 * Shows three coupon lists in tabs, one CouponsFragment per stage (ACTIVE, INACTIVE, USED), each
 * paired by position with a localized tab title. It hands both lists to a pager adapter, links the
 * tab strip to the pager, then records a tracking event.
 */
package com.jalnevik.coincola.ui.coupons

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.ActivityCouponsContainerBinding
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter

class CouponsContainerActivity : BaseBindingActivity<ActivityCouponsContainerBinding>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val list = arrayOf<Fragment>(
                CouponsFragment.newInstance("ACTIVE"),
                CouponsFragment.newInstance("INACTIVE"),
                CouponsFragment.newInstance("USED")
        ).toList()

        val titles = arrayOf(
                getString(R.string.coupon_state_unused),
                getString(R.string.coupon_state_invalid),
                getString(R.string.coupon_state_used)
        ).toList()

        val pageAdapter = FragmentTitlePagerAdapter(supportFragmentManager, list, titles)
        binding.viewPager.adapter = pageAdapter
        // An offscreen limit equal to the page count (3) keeps every page alive once created, so
        // switching tabs does not reload a list.
        binding.viewPager.offscreenPageLimit = titles.size
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        EventTracker.track("my_welfare")
    }
}
