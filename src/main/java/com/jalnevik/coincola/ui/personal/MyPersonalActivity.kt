/*
 * Profile screen variant that hides the block and trust toggles and shows share and ad-management
 * buttons. onCreate wires the buttons. setupContent places an ads fragment for the profile. The
 * adsResult observer runs onAdsLoaded, which keeps a short list of ads. The share button hands
 * that list, with the profile, to the share screen.
 */
package com.jalnevik.coincola.ui.personal

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.model.network.retrofit.response.user.OtherUserProfileResponse
import com.jalnevik.coincola.support.base.Resource
import com.jalnevik.coincola.ui.ad.manage.AdPublishManageActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.databinding.MyPersonalBinding

class MyPersonalActivity : PersonalActivity<MyPersonalBinding>() {

    /**
     * Set from the first collected ad, so it stays null when neither side has any ads.
     */
    private var cryptoCurrency: String? = null
    /**
     * Null until the first Success result arrives, and replaced on each later one.
     */
    private var advertisements: ArrayList<MyAdvertisementItemBean>? = null

    private fun initViews() {
        binding.collapsingToolbar.setContentScrim(ColorDrawable(Color.TRANSPARENT))
        binding.shareButton.visibility = View.VISIBLE
        binding.profileHeader.blockButton.visibility = View.GONE
        binding.profileHeader.trustButton.visibility = View.GONE

        binding.backButton.setOnClickListener { 
            finish()
        }
        binding.shareButton.setOnClickListener { 
            // If ads have not loaded yet, advertisements is still null when passed here.
            val intent = PersonalShareActivity.createIntent(this, profile, advertisements)
            ActivityNavigator.start(this, intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        binding.adManageButton.setOnClickListener { 
            val intent = AdPublishManageActivity.newIntent(this)
            ActivityNavigator.start(this, intent)
        }
    }

    private fun onAdsLoaded(resource: Resource<*>) {
        when (resource) {
            is Resource.Success -> {
                // A fresh list on each Success, so repeated results never pile up. For example, 5
                // SELL and 2 BUY ads give 3 sells followed by 2 buys, 5 items.
                advertisements = ArrayList()
                // At most three ads of each side are kept
                val sellAds = (resource.data as Map<String, List<MyAdvertisementItemBean>>).get("SELL")

                // take(3) returns the whole list when it is shorter. A missing SELL key gives null
                // and skips this block.
                sellAds?.let { list ->
                    list.take(3).let { sublist ->
                        advertisements!!.addAll(sublist)
                    }
                }

                // BUY ads are appended after the SELL ones, so sells always come first in the
                // list.
                val buyAds = (resource.data as Map<String, List<MyAdvertisementItemBean>>).get("BUY")
                buyAds?.let { list ->
                    list.take(3).let { sublist ->
                        advertisements!!.addAll(sublist)
                    }
                }
                
                // This is the first kept SELL ad if there is one, otherwise the first BUY ad.
                cryptoCurrency = advertisements?.firstOrNull()?.crypto_currency
            }
            else -> {
            }
        }
    }

    override fun setupContent(userProfileResponse: OtherUserProfileResponse) {
        // userId!! throws if the base class has not set userId by the time the content is built.
        val fragment = UserAdvertisementFragment.newInstance(userId!!, userProfileResponse.user)

        supportFragmentManager.beginTransaction().apply {
            // Uses add rather than replace, so each call puts another fragment into flContent.
            add(R.id.flContent, fragment, "MyPersonalActivity")
            commit()
        }
    }

    override fun observeViewModel() {
        super.observeViewModel()
        // Results other than Success fall to the empty branch and leave the previous list as it
        // was.
        viewModel.adsResult.observe(this) { onAdsLoaded(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }
}
