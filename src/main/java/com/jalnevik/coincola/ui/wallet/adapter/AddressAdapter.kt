/*
 * Each row binds one AddressBookBean from the adapter's own list, and every action goes out
 * through the single AddressItemListener. The editing flag decides, at each bind, whether copy or
 * delete is visible and whether a row tap selects, so setEditing rebinds every row. The network
 * label comes from the remote config's token types for the coin the adapter was made for.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.wallet.AddressBookBean
import com.jalnevik.coincola.databinding.ItemWithdrawAddressBinding
import com.jalnevik.coincola.model.config.AppConfig

/**
 * The address book's rows: remark, network and address (with its tag). A row is picked, or its
 * address copied; in edit mode each row offers its delete instead.
 */
class AddressAdapter(private val cryptoCurrency: String) : RecyclerView.Adapter<AddressAdapter.ViewHolder>() {

    interface AddressItemListener {
        fun onSelect(addressBookBean: AddressBookBean)
        fun onCopy(address: String)
        fun onDelete(addressBookBean: AddressBookBean)
    }

    private val items = ArrayList<AddressBookBean>()
    /**
     * While no listener is set, taps do nothing, because each call is null-checked.
     */
    private var listener: AddressItemListener? = null
    private var editing = false

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<AddressBookBean>) {
        val copy = ArrayList(list)
        items.clear()
        items.addAll(copy)
        notifyDataSetChanged()
    }

    fun setItemListener(listener: AddressItemListener) {
        this.listener = listener
    }

    fun isEditing(): Boolean = editing

    @SuppressLint("NotifyDataSetChanged")
    fun setEditing(editing: Boolean) {
        this.editing = editing
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemWithdrawAddressBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val binding = holder.binding
        binding.tvRemark.text = item.remark
        // Looks for the token type whose key equals token_type. If none matches, the raw
        // token_type is shown instead of a chain name.
        binding.tvChain.text = AppConfig.instance.remoteConfig.getTokenTypes(cryptoCurrency)
            .find { it.key == item.token_type }?.chainName ?: item.token_type
        // For example, address "abc" with tag "12" shows "abc (12)"; a null or empty tag shows the
        // address alone.
        binding.tvAddress.text = if (item.tag.isNullOrEmpty()) item.address else "${item.address} (${item.tag})"
        binding.ivCopy.visibility = if (editing) View.GONE else View.VISIBLE
        binding.tvDelete.visibility = if (editing) View.VISIBLE else View.GONE
        // Listeners are set again on every bind, so a recycled row's clicks report the item it now
        // shows.
        binding.ivCopy.setOnClickListener { listener?.onCopy(item.address) }
        binding.tvDelete.setOnClickListener { listener?.onDelete(item) }
        // In edit mode a row tap is ignored, which leaves delete as the row's only action.
        binding.root.setOnClickListener { if (!editing) listener?.onSelect(item) }
    }

    class ViewHolder(val binding: ItemWithdrawAddressBinding) : RecyclerView.ViewHolder(binding.root)
}
