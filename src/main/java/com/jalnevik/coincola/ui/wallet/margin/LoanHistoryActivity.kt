/*
 * Shows the user's loans in two swipeable tabs, lending and repaid. Each tab is a LoanListFragment
 * built with its status string. createIntent stores the wanted status under the state extra.
 * onCreate reads that extra back, wires the pager adapter and tab layout, and opens the repaid tab
 * only when the extra equals REPAID.
 */
package com.jalnevik.coincola.ui.wallet.margin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter
import com.jalnevik.coincola.ui.wallet.fragment.LoanListFragment
import com.jalnevik.coincola.databinding.LoanHistoryBinding

class LoanHistoryActivity : BaseBindingActivityKT<LoanHistoryBinding>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null when the activity is started without createIntent.
        val state = intent.getStringExtra(STATE_EXTRA_KEY)

        val fragmentList = mutableListOf<Fragment>()
        fragmentList.add(LoanListFragment.newInstance("LENDING"))
        fragmentList.add(LoanListFragment.newInstance("REPAID"))
        val titleList = mutableListOf<String>()
        titleList.add(getString(R.string.wallet_loan_lending))
        titleList.add(getString(R.string.wallet_repaid))
        val adapter =
            FragmentTitlePagerAdapter(supportFragmentManager, fragmentList, titleList)


        binding!!.viewPager.adapter = adapter
        // The adapter count is 2, so both pages stay loaded and switching tabs does not rebuild
        // either list.
        binding!!.viewPager.offscreenPageLimit = adapter.count
        // Index 1 is the REPAID fragment because it is added second. Any other state, including
        // null, falls back to index 0, the lending tab.
        if (TextUtils.equals(state, "REPAID")) {
            binding!!.viewPager.setCurrentItem(1)
        } else {
            binding!!.viewPager.setCurrentItem(0)
        }
        binding!!.tabLayout.setupWithViewPager(binding!!.viewPager)
    }


    companion object {

        private const val STATE_EXTRA_KEY = "state"

        fun createIntent(context: Context, state: String): Intent {
            val intent = Intent(context, LoanHistoryActivity::class.java)
            intent.putExtra(STATE_EXTRA_KEY, state)
            return intent
        }
    }
}
