package com.jalnevik.coincola.ui.account.kyc

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The pages of the KYC level-1 flow; a new list replaces the pages the flow had.
 */
class KycPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    private var fragments: List<Fragment> = emptyList()

    /** Each list gets ids of its own, so the pager drops the fragments of the list before. */
    private var generation = 0L

    @SuppressLint("NotifyDataSetChanged")
    fun setFragments(fragments: List<Fragment>) {
        this.fragments = fragments
        generation++
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]

    override fun getItemId(position: Int): Long = generation * 100 + position

    override fun containsItem(itemId: Long): Boolean = itemId / 100 == generation && itemId % 100 < fragments.size
}
