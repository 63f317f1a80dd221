/*
 * Shows a bottom sheet of advertisement roles and reports the one the user taps. newInstance
 * stores an optional list of role codes in the arguments. onViewCreated reads that list and falls
 * back to BUY and SELL when it is absent. RoleAdapter binds each code to RoleViewHolder, which
 * shows a localized label, and a row tap sends the raw code string to onItemSelectedListener.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.AmountItemBinding
import com.jalnevik.coincola.databinding.ChooseAmountBinding
import com.jalnevik.coincola.support.base.BaseListAdapter
import com.jalnevik.coincola.support.base.BaseListAdapter.BaseViewHolder
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment

class ChooseRolesDialog : BaseBottomSheetDialogFragment() {

    companion object {
        private const val EXTRA_DATA = "data_list"

        @JvmStatic
        fun newInstance(
            data: ArrayList<String>? = null
        ): ChooseRolesDialog {
            val dialog = ChooseRolesDialog()
            // With null data the dialog gets no arguments at all, which onViewCreated handles the
            // same way as a missing list.
            if (data != null) {
                val bundle = Bundle()
                bundle.putStringArrayList(EXTRA_DATA, data)
                dialog.arguments = bundle
            }
            return dialog
        }

    }

    private lateinit var binding: ChooseAmountBinding

    /**
     * Receives the code string, such as "BUY", not the translated label shown in the row.
     */
    var onItemSelectedListener: ((String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = ChooseAmountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tempList = arguments?.getStringArrayList(EXTRA_DATA)
        // With no list passed, the sheet shows two rows, BUY then SELL. A passed list, even an
        // empty one, is used as given.
        val list = if (tempList != null) {
            tempList
        } else {
            mutableListOf(
                "BUY", "SELL"
            )
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val adapter = RoleAdapter()
        adapter.setItems(list)
        binding.recyclerView.adapter = adapter
    }

    inner class RoleAdapter : BaseListAdapter<String>() {
        override fun onCreateViewHolder(
            viewType: Int,
            inflater: LayoutInflater,
            parent: ViewGroup,
        ): BaseViewHolder<String, out ViewBinding> {
            return RoleViewHolder(
                AmountItemBinding.inflate(inflater, parent, false)
            )
        }

        override fun onBindViewHolder(
            holder: BaseViewHolder<String, out ViewBinding>, position: Int,
        ) {
            super.onBindViewHolder(holder, position)
            // The position is captured when the row is bound, and the click reads the item at that
            // position.
            holder.binding.root.setOnClickListener { view ->
                onItemSelectedListener?.invoke(getItem(position)!!)
            }
        }
    }

    inner class RoleViewHolder(val binding: AmountItemBinding) :
        BaseViewHolder<String, AmountItemBinding>(binding) {
        /**
         * Only "ALL", "BUY" and "SELL" have labels. Any other code, for example "TRADE", is shown
         * with an empty title but can still be tapped and reported.
         */
        override fun bind(advertisementType: String, position: Int) {
            val userName =
                when (advertisementType) {
                    "ALL" -> binding.root.context.getString(R.string.otc_ad_filter_state_all)
                    "BUY" -> binding.root.context.getString(R.string.buy)
                    "SELL" -> binding.root.context.getString(R.string.sell)
                    else -> ""
                }
            binding.title.text = userName

            // The shared item layout has an icon that this list never shows.
            binding.icon.isVisible = false

        }
    }
}
