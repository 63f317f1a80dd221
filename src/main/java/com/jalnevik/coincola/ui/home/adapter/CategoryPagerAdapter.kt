/*
 * Keys each page by its fragment's identity hash. After setFragments, a fragment that is still
 * present keeps its id and state, while dropped ones are removed.
 */
package com.jalnevik.coincola.ui.home.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The home screen's ticker category pages; setFragments replaces them, a page kept keeps its
 * fragment.
 */
class CategoryPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private var fragments: List<Fragment> = emptyList()

    fun setFragments(list: List<Fragment>) {
        fragments = list.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]

    /**
     * This must agree with containsItem, and both use the same identity hash.
     */
    override fun getItemId(position: Int) = System.identityHashCode(fragments[position]).toLong()

    override fun containsItem(itemId: Long) = fragments.any { System.identityHashCode(it).toLong() == itemId }
}
