/*
 * Profile screen for another user, with block and trust toggles and a pager of two tabs: published
 * ads and transaction history. onCreate creates a main-thread handler and then wires the views. A
 * toggle tap flips its checked state and sends the new value to the view model. The blockStatus
 * and trustStatus observers write the state and label back onto the button. A trust change also
 * schedules a profile reload through the handler. onResume shows the toggles only while the
 * session is logged in.
 */
package com.jalnevik.coincola.ui.personal

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.response.user.OtherUserProfileResponse
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import com.jalnevik.coincola.databinding.OtherPersonalBinding
import javax.inject.Inject
import session.UserSession

class OtherPersonalActivity : PersonalActivity<OtherPersonalBinding>(), HasAndroidInjector {

    /**
     * Returned by androidInjector, so Dagger can inject fragments hosted here from this activity's
     * injector.
     */
    @Inject
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    /**
     * lateinit, created in onCreate after super.onCreate. A trust status delivered before then
     * would throw when it reaches postDelayed.
     */
    private lateinit var handler: Handler

    private fun setupViews() {
        binding.collapsingToolbar.setContentScrim(ColorDrawable(Color.TRANSPARENT))
        binding.backButton.setOnClickListener { finish() }
        binding.shareButton.visibility = View.INVISIBLE

        binding.profileHeader.blockButton.setOnClickListener { 
            // The checked state is flipped by hand before it is sent, so an unchecked button
            // becomes checked and setBlock(true) is called. The label changes only when
            // blockStatus emits.
            val isChecked = binding.profileHeader.blockButton.isChecked
            binding.profileHeader.blockButton.isChecked = !isChecked
            viewModel.setBlock(binding.profileHeader.blockButton.isChecked)
        }

        binding.profileHeader.trustButton.setOnClickListener {
            val isChecked = binding.profileHeader.trustButton.isChecked
            binding.profileHeader.trustButton.isChecked = !isChecked
            viewModel.setTrust(binding.profileHeader.trustButton.isChecked)
        }

        // setupWithViewPager later rebuilds the tabs from the adapter's titles.
        binding.tabLayout.addTab(binding.tabLayout.newTab())
        binding.tabLayout.addTab(binding.tabLayout.newTab())
    }

    /**
     * Kept so that setupContent can tell whether the pager already holds live fragments.
     */
    private var userAdsFragment: UserAdvertisementFragment? = null
    private var transactionFragment: TransactionHistoryFragment? = null

    override fun androidInjector(): AndroidInjector<Any> {
        return dispatchingAndroidInjector
    }

    override fun setupContent(userProfileResponse: OtherUserProfileResponse) {
        // When both fragments exist and are added, a repeated call leaves the pager untouched.
        // Otherwise both fragments are recreated together.
        if (userAdsFragment == null || !userAdsFragment!!.isAdded || transactionFragment == null || !transactionFragment!!.isAdded) {
            userAdsFragment = UserAdvertisementFragment.newInstance(userId!!, userProfileResponse.user)
            transactionFragment = TransactionHistoryFragment.newInstance(userId!!)

            // This order sets the tab positions: index 1 is transaction history, the tab
            // TradesTabListener reports.
            val fragments = listOf(userAdsFragment!!, transactionFragment!!)

            val titles = listOf(getString(R.string.personal_published_ad), getString(R.string.personal_business_transaction))

            val pagerAdapter = FragmentTitlePagerAdapter(
                supportFragmentManager,
                fragments,
                titles
            )

            binding.viewPager.adapter = pagerAdapter
            binding.tabLayout.setupWithViewPager(binding.viewPager)
            binding.tabLayout.addOnTabSelectedListener(TradesTabListener())
        }
    }

    override fun bindProfile(userProfileResponse: OtherUserProfileResponse) {
        super.bindProfile(userProfileResponse)
        // Checked state and label follow the same rule as the status observers below, so the
        // initial bind and later changes look the same.
        binding.profileHeader.blockButton.isChecked = userProfileResponse.block
        binding.profileHeader.blockButton.text = if(userProfileResponse.block) getString(R.string.block) else getString(R.string.to_block)

        binding.profileHeader.trustButton.isChecked = userProfileResponse.trust
        binding.profileHeader.trustButton.text = if(userProfileResponse.trust) getString(R.string.trust) else getString(R.string.to_trust)
    }

    override fun observeViewModel() {
        super.observeViewModel()
        viewModel.blockStatus.observe(this) {
            val block: Boolean = it
            binding.profileHeader.blockButton.isChecked = block
            binding.profileHeader.blockButton.text = if(block) getString(R.string.block) else getString(R.string.to_block)
        }
        viewModel.trustStatus.observe(this) {
            val trust: Boolean = it
            binding.profileHeader.trustButton.isChecked = trust
            binding.profileHeader.trustButton.text = if(trust) getString(R.string.trust) else getString(R.string.to_trust)
            // Reload the profile a second after the trust state changed
            handler.postDelayed({
                // userId!! is read when the posted task runs, a second later. Each trust change
                // posts its own refresh.
                viewModel.refreshProfile(userId!!)
            }, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler(Looper.getMainLooper())
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the toggles appear or hide after the login state changes
        // while the screen is in the background.
        if (UserSession.getInstance().isLoggedIn) {
            binding.profileHeader.blockButton.visibility = View.VISIBLE
            binding.profileHeader.trustButton.visibility = View.VISIBLE
        } else {
            binding.profileHeader.blockButton.visibility = View.GONE
            binding.profileHeader.trustButton.visibility = View.GONE
        }
    }
}
