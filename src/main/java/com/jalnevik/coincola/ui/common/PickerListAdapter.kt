package com.jalnevik.coincola.ui.common

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.databinding.ItemPickerRowBinding
import com.jalnevik.coincola.support.base.BaseListAdapter

/**
 * A list of the pickers (countries, currencies, payment methods): each row shows a group title
 * when it starts a group, the item's name and detail (an area code), and a mark on the current
 * choice; a tap hands the item to the listener.
 */
abstract class PickerListAdapter<T> : BaseListAdapter<T>() {

    private var onItemClick: ((T) -> Unit)? = null

    fun setOnItemClickListener(listener: (T) -> Unit) {
        onItemClick = listener
    }

    protected abstract fun nameOf(item: T): String?

    protected open fun detailOf(item: T): String? = null

    protected open fun isChecked(item: T): Boolean = false

    /**
     * The title over the row at position; null inside a group.
     */
    protected open fun groupAt(position: Int): String? = null

    /**
     * The item's group when it differs from the row above's: the title of a list grouped by key.
     */
    protected fun groupWhenChanged(position: Int, key: (T) -> String?): String? {
        val group = getItem(position)?.let(key)
        return group.takeIf { position == 0 || getItem(position - 1)?.let(key) != group }
    }

    override fun onCreateViewHolder(
        viewType: Int,
        inflater: LayoutInflater,
        parent: ViewGroup
    ): BaseViewHolder<T, out ViewBinding> =
        object : BaseViewHolder<T, ItemPickerRowBinding>(ItemPickerRowBinding.inflate(inflater, parent, false)) {
            override fun bind(data: T, position: Int) {
                bindPickerRow(binding, nameOf(data), detailOf(data), groupAt(position), isChecked(data)) {
                    onItemClick?.invoke(data)
                }
            }
        }
}

internal fun bindPickerRow(
    binding: ItemPickerRowBinding,
    name: String?,
    detail: String?,
    group: String?,
    checked: Boolean,
    onClick: () -> Unit
) {
    binding.tvGroup.isVisible = group != null
    binding.tvGroup.text = group
    binding.tvName.text = name
    binding.tvDetail.text = detail
    binding.ivChecked.isVisible = checked
    binding.layoutItem.setOnClickListener { onClick() }
}
