/*
 * Lists gallery folders in a RecyclerView. setItems replaces the folders and setSelectedBucket
 * marks one; both redraw all rows. A tap reports the view and its current adapter position, and
 * the caller reads the folder back through getItem.
 */
package com.jalnevik.coincola.ui.common.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnevik.coincola.bean.common.BucketBean
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.databinding.ItemBucketBinding

/** Gallery folders: cover, name and image count; the selected folder is marked. */
class BucketAdapter : RecyclerView.Adapter<BucketAdapter.Holder>() {

    private val items = ArrayList<BucketBean>()
    private var selected: BucketBean? = null
    private var listener: ((View, Int) -> Unit)? = null

    class Holder(val binding: ItemBucketBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItems(list: List<BucketBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * An out-of-range position gives null instead of throwing.
     */
    fun getItem(position: Int): BucketBean? = items.getOrNull(position)

    fun setSelectedBucket(bucket: BucketBean) {
        selected = bucket
        notifyDataSetChanged()
    }

    fun setOnBucketClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemBucketBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bucket = items[position]
        // With no cover set, the first material that has a URI is used. If there is none, null is
        // loaded.
        holder.binding.ivCover.load(bucket.cover ?: bucket.materialList.firstOrNull { it.fileUri != null }?.fileUri)
        holder.binding.tvName.text = bucket.name
        // The camera tile is not an image of the folder.
        holder.binding.tvCount.text = bucket.materialList.count { it.fileType != MaterialBean.TYPE_CAMERA }.toString()
        // The selected folder is matched by identity, so it has to be the same instance held in
        // items. INVISIBLE keeps the mark's space so rows do not shift.
        holder.binding.vSelected.visibility = if (bucket === selected) View.VISIBLE else View.INVISIBLE
        // The position is read at tap time, so it stays right after the list changes.
        holder.itemView.setOnClickListener { listener?.invoke(it, holder.bindingAdapterPosition) }
    }

}
