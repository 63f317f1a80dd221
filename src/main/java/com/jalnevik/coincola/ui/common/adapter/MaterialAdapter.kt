/*
 * Binds the gallery grid in a RecyclerView. setItems replaces the list, and item and select taps
 * report the adapter position at tap time. The caller reads the material through getItem and sets
 * the mark through updateSelectedState. The pick mark is shown only when a select listener is set
 * and the item is not the camera tile.
 */
package com.jalnevik.coincola.ui.common.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.databinding.ItemMaterialBinding

/**
 * Grid of gallery images; a camera-type item (fileType 3) shows the camera tile instead. With a
 * select listener each image shows its pick mark, which the listener toggles.
 */
class MaterialAdapter : RecyclerView.Adapter<MaterialAdapter.Holder>() {

    private val items = ArrayList<MaterialBean>()
    private var listener: ((View, Int) -> Unit)? = null
    private var selectListener: ((ImageView, Int) -> Unit)? = null

    class Holder(val binding: ItemMaterialBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItems(list: List<MaterialBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): MaterialBean? = items.getOrNull(position)

    fun setOnMaterialClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    fun setOnSelectClickListener(listener: (ImageView, Int) -> Unit) {
        selectListener = listener
    }

    /**
     * Only the view changes; the item's selected field is left for the caller to update.
     */
    fun updateSelectedState(view: ImageView, selected: Boolean) {
        view.isSelected = selected
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemMaterialBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val camera = item.fileType == MaterialBean.TYPE_CAMERA
        holder.binding.tvCamera.visibility = if (camera) View.VISIBLE else View.GONE
        // Clearing the drawable stops a recycled cell from showing the camera tile with an older
        // image behind it.
        if (camera) holder.binding.ivImage.setImageDrawable(null) else holder.binding.ivImage.load(item.fileUri)
        holder.itemView.setOnClickListener { listener?.invoke(it, holder.bindingAdapterPosition) }
        // The mark stays hidden when no select listener has been set, so a bare grid shows no
        // checkboxes.
        holder.binding.ivSelect.visibility = if (camera || selectListener == null) View.GONE else View.VISIBLE
        // Taken from the item on each bind, so a recycled cell shows this item's pick state.
        holder.binding.ivSelect.isSelected = item.selected
        // The mark's view is passed along so the listener can toggle it through
        // updateSelectedState without a rebind.
        holder.binding.ivSelect.setOnClickListener { selectListener?.invoke(holder.binding.ivSelect, holder.bindingAdapterPosition) }
    }
}
