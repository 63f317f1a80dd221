package com.jalnevik.coincola.ui.ad.publish.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The publish wizard's pages: the first pages (the payment type page) stay, the steps of the
 * chosen payment type follow them and are swapped when it changes.
 */
class AdPublishPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    private val fixed = mutableListOf<Fragment>()
    private val steps = mutableListOf<Fragment>()
    private var nextId = 0L
    private val fixedIds = mutableListOf<Long>()
    private val stepIds = mutableListOf<Long>()

    private fun pages(): List<Fragment> = fixed + steps

    fun setFragments(fragments: List<Fragment>) {
        fixed.clear()
        fixed.addAll(fragments)
        fixedIds.clear()
        fragments.forEach { _ -> fixedIds.add(nextId++) }
        notifyDataSetChanged()
    }

    fun clearFragments() {
        steps.clear()
        renumber()
    }

    fun replaceFragments(fragments: List<Fragment>) {
        steps.clear()
        steps.addAll(fragments)
        renumber()
    }

    fun getFragment(position: Int): Fragment = pages()[position]

    /** New ids for the steps, so the pager drops the replaced fragments. */
    private fun renumber() {
        stepIds.clear()
        steps.forEach { _ -> stepIds.add(nextId++) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = fixed.size + steps.size

    override fun createFragment(position: Int): Fragment = getFragment(position)

    override fun getItemId(position: Int): Long = (fixedIds + stepIds)[position]

    override fun containsItem(itemId: Long): Boolean = itemId in fixedIds || itemId in stepIds
}
