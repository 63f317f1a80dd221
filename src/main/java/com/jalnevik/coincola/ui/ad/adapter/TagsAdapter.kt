/*
 * Shows gift-card tags as a single-choice grid. The chosen key is tracked in selected, and a tap
 * changes it, redraws every chip and then reports the key to onSelect.
 */
package com.jalnevik.coincola.ui.ad.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.databinding.ItemAdTagBinding

/**
 * The single-choice tag grid of the gift-card filters. No tag chosen (null) shows "ALL" as
 * chosen; a tap chooses the tag and reports its key.
 */
class TagsAdapter(
    private var selected: String?,
    private val onSelect: (key: String) -> Unit
) : RecyclerView.Adapter<TagsAdapter.TagHolder>() {

    private val tags = ArrayList<GiftCardTagBean>()

    class TagHolder(val binding: ItemAdTagBinding) : RecyclerView.ViewHolder(binding.root)

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<GiftCardTagBean>) {
        tags.clear()
        tags.addAll(list)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun reset() {
        // Goes back to no choice, which highlights the tag whose key is "ALL", if the list has
        // one.
        selected = null
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TagHolder(ItemAdTagBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = tags.size

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: TagHolder, position: Int) {
        val tag = tags[position]
        holder.binding.tvTag.text = tag.name
        // A null choice matches the key "ALL"; isSelected is set on every bind so a recycled chip
        // does not keep an old highlight.
        holder.binding.tvTag.isSelected = tag.key == (selected ?: "ALL")
        holder.binding.root.setOnClickListener {
            selected = tag.key
            notifyDataSetChanged()
            // Called even when the tapped tag was already chosen.
            onSelect(tag.key)
        }
    }
}
