/*
 * Backs a ViewPager with a fixed list of fragments and titles; titles must have at least as many
 * entries as fragments.
 */
package com.jalnevik.coincola.ui.common.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * A ViewPager's pages: fragment i under title i.
 */
open class FragmentTitlePagerAdapter(
    fm: FragmentManager,
    val fragments: List<Fragment>,
    private val titles: List<CharSequence>
) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * A shorter titles list throws here for the pages that have no title.
     */
    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
