/*
 * Shows a bottom sheet listing currency codes from fragment arguments, and passes the tapped code
 * to onItemSelectedListener. newInstance puts the list in a Bundle, and onCreateView fills
 * binding, which onViewCreated then relies on when it reads the list back and attaches
 * CurrencyAdapter. Rows reuse the amount item layout but show only text.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.support.base.BaseListAdapter
import com.jalnevik.coincola.support.base.BaseListAdapter.BaseViewHolder
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment
import com.jalnevik.coincola.databinding.AmountItemBinding
import com.jalnevik.coincola.databinding.ChooseAmountBinding

class ChooseCurrencyDialog : BaseBottomSheetDialogFragment() {
    companion object {
        private const val EXTRA_LIST = "CurrencyList"
        /**
         * Storing the list in arguments is what lets onViewCreated read it back under EXTRA_LIST.
         */
        fun newInstance(currencyList: ArrayList<String>): ChooseCurrencyDialog {
            val fragment = ChooseCurrencyDialog()
            val args = Bundle()
            args.putStringArrayList(EXTRA_LIST, currencyList)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * It is not kept in arguments, so the caller assigns it after newInstance. A null value makes
     * row taps do nothing.
     */
    var onItemSelectedListener: ((String) -> Unit)? = null
    private lateinit var binding: ChooseAmountBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        binding = ChooseAmountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the arguments or the list are absent, the recycler view gets no adapter and stays
        // empty.
        val data = arguments?.getStringArrayList(EXTRA_LIST)
        if (data != null) {
            binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            binding.recyclerView.adapter = CurrencyAdapter().apply {
                setItems(data)
            }
        }
    }

    inner class CurrencyAdapter : BaseListAdapter<String>() {
        override fun onCreateViewHolder(viewType: Int, inflater: LayoutInflater, parent: ViewGroup): BaseViewHolder<String, out ViewBinding> {
            val binding = AmountItemBinding.inflate(inflater, parent, false)
            return CurrencyViewHolder(binding)
        }

        override fun onBindViewHolder(holder: BaseViewHolder<String, out ViewBinding>, position: Int) {
            super.onBindViewHolder(holder, position)
            // The click handler uses the position captured at bind time. The !! throws if getItem
            // yields null there.
            holder.binding.root.setOnClickListener {
                onItemSelectedListener?.invoke(getItem(position)!!)
            }
        }
    }

    inner class CurrencyViewHolder(
        val binding: AmountItemBinding
    ) : BaseViewHolder<String, AmountItemBinding>(binding) {
        override fun bind(data: String, position: Int) {
            with(binding) {
                title.text = data
                // The shared row layout has an icon slot. GONE hides it and frees its space, so
                // each row shows only the title.
                icon.visibility = View.GONE
            }
        }
    }
}
