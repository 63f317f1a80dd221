/*
 * Lists orders for one business type, EXCHANGE or MARGIN, in tabs backed by EntrustListFragment
 * pages. Tapping the title or the arrow toggles a dropdown for choosing the type, and choosing a
 * new one rebuilds the tabs and the pager. popupWindow is the shared state: it is non-null while a
 * popup exists and is cleared on dismiss, and the arrow turns on open and turns back on dismiss.
 * Opening the popup or selecting a tab calls closeChildMenus. onCreate must set
 * currentBusinessType before initViews, because setupTabs reads it.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import androidx.fragment.app.Fragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.ExchangeEntrustBinding
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.support.ViewAnimUtils
import com.jalnevik.coincola.support.base.BaseBindingActivityKT3
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter

class EntrustActivity : BaseBindingActivityKT3<ExchangeEntrustBinding>() {
    /**
     * Set from the intent in onCreate; reading it before then throws.
     */
    private lateinit var currentBusinessType: String
    /**
     * Null whenever no popup exists; toggleBusinessPopup checks this before opening a new one.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * A single shared instance lets setupTabs remove and re-add it, so repeated rebuilds never
     * register it twice.
     */
    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            closeChildMenus()
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    override val bindingInflater: (LayoutInflater) -> ExchangeEntrustBinding
        get() = ExchangeEntrustBinding::inflate

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        binding!!.arrowIcon.setOnClickListener {
            toggleBusinessPopup()
        }
        binding!!.tvTitleText.setOnClickListener {
            toggleBusinessPopup()
        }
        setupTabs(currentBusinessType)
    }

    private fun showBusinessPopup(anchor: View) {
        val popupView = layoutInflater.inflate(R.layout.dialog_exchange_business_list, null)
        // Bottom edge of the anchor, from its Y position within its parent plus its height.
        val anchorBottom = anchor.getY().toInt() + anchor.getHeight()
        val screenHeight = SystemUtils.getScreenDisplay(this)[1]
        val statusBarHeight = SystemUtils.getStatusBarHeight(this)
        // the popup fills the screen below the anchor
        val leftHeight = screenHeight - anchorBottom - statusBarHeight
        // Worked example: a screen height of 1920, an anchor bottom of 150 and a status bar of 60
        // give a popup height of 1710.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, leftHeight, true)
        val listView = popupView.findViewById<ListView>(R.id.content_list)
        // mapOf keeps insertion order, so the keys list and the values list line up by position: a
        // click at position 1 selects MARGIN.
        val businessTypeMap = mapOf(
                "EXCHANGE" to getString(R.string.entrust_title, getString(R.string.exchange_trade)),
                "MARGIN" to getString(R.string.entrust_title, getString(R.string.margin_trade))
        )
        listView.adapter = ArrayAdapter(
                this,
                R.layout.item_exchange_business_type,
                R.id.tv_content,
                businessTypeMap.values.toList()
        )
        listView.setOnItemClickListener { parent, view, position, id ->
            val type = businessTypeMap.keys.toList()[position]
            // Choosing the type already shown only closes the popup, without rebuilding the tabs.
            if (type != currentBusinessType) {
                currentBusinessType = type
                setupTabs(currentBusinessType)
            }
            popupWindow!!.dismiss()
        }
        popupView.findViewById<View>(R.id.view_dismiss).setOnClickListener { popupWindow!!.dismiss() }
        // Runs on every dismiss path (item click, the dismiss view, an outside touch or a second
        // tap on the title). It turns the arrow back and clears popupWindow so the next toggle
        // opens a new popup.
        popupWindow!!.setOnDismissListener {
            ViewAnimUtils.rotate(binding!!.arrowIcon, 180f, 0f)
            popupWindow = null
        }
        popupWindow!!.isOutsideTouchable = true
        popupWindow!!.isTouchable = true
        popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow!!.showAsDropDown(anchor)
        closeChildMenus()
    }

    private fun toggleBusinessPopup() {
        // A tap while the popup is showing only dismisses it; the dismiss listener then turns the
        // arrow back.
        if (popupWindow != null && popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
            return
        }
        // Turns the arrow 0 to 180 degrees; the dismiss listener reverses this from 180 to 0.
        ViewAnimUtils.rotate(binding!!.arrowIcon, 0f, 180f)
        showBusinessPopup(binding!!.tvTitleText)
    }

    private fun setupTabs(businessType: String) {
        // The title follows currentBusinessType rather than the parameter; every caller passes
        // that same value.
        binding?.tvTitleText?.text = if (currentBusinessType == "MARGIN") getString(R.string.entrust_title, getString(R.string.margin_trade)) else getString(R.string.entrust_title, getString(R.string.exchange_trade))
        val titles = ArrayList<String>()
        val fragments = ArrayList<Fragment>()
        if ("MARGIN" == businessType) {
            titles.add(getString(R.string.exchange_current_entrust))
            titles.add(getString(R.string.entrust_history))
            titles.add(getString(R.string.liquidation_history))
            fragments.add(EntrustListFragment.newInstance(businessType, "CURRENT"))
            fragments.add(EntrustListFragment.newInstance(businessType, "HISTORY"))
            fragments.add(EntrustListFragment.newInstance(businessType, "LIQUIDATION_HISTORY"))
        } else {
            titles.add(getString(R.string.exchange_current_entrust))
            titles.add(getString(R.string.entrust_history))
            fragments.add(EntrustListFragment.newInstance(businessType, "CURRENT"))
            fragments.add(EntrustListFragment.newInstance(businessType, "HISTORY"))
        }
        for (title in titles) {
            binding?.tabLayout?.addTab(binding!!.tabLayout.newTab().setText(title))
        }
        // A new adapter with new fragments is built on each switch; titles and fragments are added
        // in the same order so each tab matches its page.
        val adapter = FragmentTitlePagerAdapter(supportFragmentManager, fragments, titles)
        // The page count (2 for EXCHANGE, 3 for MARGIN) as the offscreen limit keeps every page
        // alive.
        binding?.viewPager?.setOffscreenPageLimit(adapter.getCount())
        binding?.viewPager?.setAdapter(adapter)
        binding?.tabLayout?.setupWithViewPager(binding!!.viewPager)
        // Removing before adding keeps exactly one registration across repeated setupTabs calls.
        binding?.tabLayout?.removeOnTabSelectedListener(tabSelectedListener)
        binding?.tabLayout?.addOnTabSelectedListener(tabSelectedListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the activity was started without the extra that newIntent puts in.
        currentBusinessType = intent.getStringExtra(EXTRA_BUSINESS_TYPE)!!
        initViews()
    }

    fun closeChildMenus() {
        // Every fragment the manager holds is cast to EntrustListFragment; any other fragment type
        // there would throw ClassCastException.
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            (fragment as EntrustListFragment).closeMenu()
        }
    }

    companion object {
        private const val EXTRA_BUSINESS_TYPE = "business_type"
        @JvmStatic
        fun newIntent(context: Context, businessType: String): Intent {
            // Carries the business type that onCreate reads back under EXTRA_BUSINESS_TYPE.
            val intent = Intent(context, EntrustActivity::class.java)
            intent.putExtra(EXTRA_BUSINESS_TYPE, businessType)
            return intent
        }
    }
}
