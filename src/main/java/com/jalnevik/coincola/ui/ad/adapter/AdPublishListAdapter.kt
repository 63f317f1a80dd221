/*
 * Lists the user's own ads and keeps, beside the rows, a set of checked ad ids for batch mode.
 * Selection is held by id rather than position, so moves keep it, while submitList, updateItems
 * and leaving batch mode prune or clear it. Taps go to the AdItemClickListener with the row's
 * current position. The status switch calls the suspend AdStatusChangeListener in the given scope
 * and rebinds the row when the change is refused.
 */
package com.jalnevik.coincola.ui.ad.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.databinding.ItemMyAdvertisementBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The taps on a row of the user's own ads, each with the row's position. */
interface AdItemClickListener {
    fun onItemClick(view: View, position: Int)
    fun onEditClick(view: View, position: Int)
    fun onDeleteClick(view: View, position: Int)
    fun onShareClick(view: View, position: Int)
    fun onDisabledReasonClick(view: View, position: Int)
}

/** Puts a row's ad online ("ACTIVE") or offline ("DISABLED"); true when that was done. */
interface AdStatusChangeListener {
    suspend fun changeStatus(targetStatus: String, position: Int): Boolean
}

/**
 * The user's own ads: side, coin, price, limits, status with its on/off switch, the edit, delete
 * and share actions, the reason of a disabled ad, and in batch mode a check box per row.
 * updateItem / updateItems drop the rows of those ads (they left the page); insertItem /
 * insertItems put the new state in place (or on top when the row is not there).
 */
class AdPublishListAdapter(private val scope: CoroutineScope) : RecyclerView.Adapter<AdPublishListAdapter.AdHolder>() {

    private val data = ArrayList<MyAdvertisementItemBean>()
    /**
     * Ids of the checked ads; the set holds each id once, and items returns the ads in row order,
     * not in check order.
     */
    private val selectedIds = LinkedHashSet<String>()
    private var itemClickListener: AdItemClickListener? = null
    private var statusChangeListener: AdStatusChangeListener? = null

    /**
     * Read by every bind to show or hide the check boxes; only setBatch changes it.
     */
    var isBatchMode = false
        private set

    /** The rows checked in batch mode. */
    val items: List<MyAdvertisementItemBean>
        get() = data.filter { it.id in selectedIds }

    class AdHolder(val binding: ItemMyAdvertisementBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItemClickListener(listener: AdItemClickListener) { itemClickListener = listener }

    fun setStatusChangeListener(listener: AdStatusChangeListener) { statusChangeListener = listener }

    fun getItem(position: Int): MyAdvertisementItemBean? = data.getOrNull(position)

    fun dataList(): List<MyAdvertisementItemBean> = data.toList()

    fun enterBatchMode() = setBatch(true)

    fun exitBatchMode() = setBatch(false)

    @SuppressLint("NotifyDataSetChanged")
    fun selectAll() {
        // Checks every loaded ad, even outside batch mode; the boxes only show once isBatchMode is
        // true.
        selectedIds.addAll(data.map { it.id })
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun deselectAll() {
        selectedIds.clear()
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<MyAdvertisementItemBean>) {
        data.clear()
        data.addAll(list)
        // Drops the checks of ads no longer in the list, so an ad that comes back later is not
        // already checked.
        selectedIds.retainAll(data.map { it.id }.toSet())
        notifyDataSetChanged()
    }

    /**
     * Adds a page at the end and notifies only that range; checks are left as they are.
     */
    fun appendItems(list: List<MyAdvertisementItemBean>) {
        val start = data.size
        data.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun updateItem(bean: MyAdvertisementItemBean) = updateItems(listOf(bean))

    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(list: List<MyAdvertisementItemBean>) {
        val ids = list.map { it.id }.toSet()
        // Removes every row whose id is in the list, whatever the bean's other fields; nothing is
        // redrawn when no row matched.
        if (data.removeAll { it.id in ids }) {
            selectedIds.removeAll(ids)
            notifyDataSetChanged()
        }
    }

    fun insertItem(bean: MyAdvertisementItemBean) = insertItems(listOf(bean))

    @SuppressLint("NotifyDataSetChanged")
    fun insertItems(list: List<MyAdvertisementItemBean>) {
        // Each bean replaces the row with its id in place, or else goes to the top, so with
        // several new ones the last ends up first: data [C] with [A, B] becomes [B, A, C].
        list.forEach { bean ->
            val index = data.indexOfFirst { it.id == bean.id }
            if (index >= 0) data[index] = bean else data.add(0, bean)
        }
        notifyDataSetChanged()
    }

    fun addItemToFront(bean: MyAdvertisementItemBean) = addItemsToFront(listOf(bean))

    @SuppressLint("NotifyDataSetChanged")
    fun addItemsToFront(list: List<MyAdvertisementItemBean>) {
        val ids = list.map { it.id }.toSet()
        // Unlike insertItems, existing rows are removed and the given list keeps its own order at
        // the top: data [A, C] with [A, B] becomes [A, B, C].
        data.removeAll { it.id in ids }
        data.addAll(0, list)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setBatch(on: Boolean) {
        isBatchMode = on
        // Leaving batch mode forgets all checks; entering it keeps whatever is there.
        if (!on) selectedIds.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AdHolder(ItemMyAdvertisementBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: AdHolder, position: Int) {
        val item = data[position]
        // Only the exact status "ACTIVE" counts as online; any other status shows the
        // disabled-reason link and an unchecked switch.
        val active = item.status == "ACTIVE"
        with(holder.binding) {
            tvTitle.text = root.context.getString(R.string.otc_manage_ad_title, item.type, item.crypto_currency, item.currency)
            tvPrice.text = item.price.toPlainString()
            tvLimit.text = root.context.getString(R.string.otc_manage_ad_limit, item.min_amount.toPlainString(), item.max_amount.toPlainString())
            tvStatus.text = item.status
            tvDisabledReason.visibility = if (active) View.GONE else View.VISIBLE
            cbSelect.visibility = if (isBatchMode) View.VISIBLE else View.GONE
            // The old listener is removed before isChecked is set, or setting it on a recycled row
            // would fire the previous ad's callback.
            cbSelect.setOnCheckedChangeListener(null)
            cbSelect.isChecked = item.id in selectedIds
            cbSelect.setOnCheckedChangeListener { _, checked -> if (checked) selectedIds.add(item.id) else selectedIds.remove(item.id) }
            swStatus.setOnCheckedChangeListener(null)
            swStatus.isChecked = active
            // The switch can be used only for ACTIVE and DISABLED; other statuses are shown but
            // locked.
            swStatus.isEnabled = item.status == "ACTIVE" || item.status == "DISABLED"
            swStatus.setOnCheckedChangeListener { _, checked ->
                val pos = holder.bindingAdapterPosition
                val listener = statusChangeListener ?: return@setOnCheckedChangeListener
                scope.launch {
                    // A refusal puts the switch back; a success comes back through the lists.
                    if (!listener.changeStatus(if (checked) "ACTIVE" else "DISABLED", pos)) notifyItemChanged(pos)
                }
            }
            root.setOnClickListener { itemClickListener?.onItemClick(it, holder.bindingAdapterPosition) }
            tvEdit.setOnClickListener { itemClickListener?.onEditClick(it, holder.bindingAdapterPosition) }
            tvDelete.setOnClickListener { itemClickListener?.onDeleteClick(it, holder.bindingAdapterPosition) }
            tvShare.setOnClickListener { itemClickListener?.onShareClick(it, holder.bindingAdapterPosition) }
            tvDisabledReason.setOnClickListener { itemClickListener?.onDisabledReasonClick(it, holder.bindingAdapterPosition) }
        }
    }
}
