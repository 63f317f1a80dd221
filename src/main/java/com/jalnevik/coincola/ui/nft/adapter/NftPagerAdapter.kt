/*
 * Serves fragment instances that are created in advance, one per page, so the page count and order
 * follow the given list.
 */
package com.jalnevik.coincola.ui.nft.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.jalnevik.coincola.support.base.BaseBindingFragment

/**
 * The NFT hub's tabs, one fragment a page.
 */
class NftPagerAdapter(
    activity: FragmentActivity,
    private val fragments: List<BaseBindingFragment<*>>
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = fragments.size

    /**
     * Returns the existing instance for the position instead of creating a new one.
     */
    override fun createFragment(position: Int): Fragment = fragments[position]
}
