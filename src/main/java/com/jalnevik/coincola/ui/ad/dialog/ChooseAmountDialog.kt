/*
 * Bottom sheet that lists the integer amounts passed in its arguments and reports the tapped one
 * through onItemSelectedListener. create stores the array in the arguments, and onViewCreated
 * reads it back and gives it as a list to an inner adapter. Its view holder shows each number as
 * text with the icon hidden. The sheet does not dismiss itself on a tap, and the listener receives
 * only the amount.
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

class ChooseAmountDialog : BaseBottomSheetDialogFragment() {

    private lateinit var binding: ChooseAmountBinding

    /**
     * Receives the amount itself, not its position; the caller sets it on the instance that create
     * returns.
     */
    var onItemSelectedListener:((Int)->Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ChooseAmountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no array in the arguments, the list gets no adapter and the sheet stays empty.
        val amountList = arguments?.getIntArray(EXTRA_LIST)?: return
        binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = ChooseAmountAdapter().apply {
            setItems(amountList.toList())
        }
    }


    inner class ChooseAmountViewHolder(val itemBinding: AmountItemBinding)
        : BaseViewHolder<Int, AmountItemBinding>(itemBinding) {
        override fun bind(data: Int, position: Int) {
            // Shows the plain integer with no formatting; for example, 500 is shown as "500".
            binding.title.text = data.toString()
            binding.icon.visibility = View.GONE
        }
    }


    inner class ChooseAmountAdapter : BaseListAdapter<Int>() {
        override fun onCreateViewHolder(
            viewType: Int,
            inflater: LayoutInflater,
            parent: ViewGroup
        ): BaseViewHolder<Int, out ViewBinding> {
            val binding = AmountItemBinding.inflate(inflater, parent, false)
            return ChooseAmountViewHolder(binding)
        }

        override fun onBindViewHolder(holder: BaseViewHolder<Int, out ViewBinding>, position: Int) {
            super.onBindViewHolder(holder, position)
            // A new listener is set on every bind, replacing the old one on a recycled row; it
            // looks up the item by the position passed to this bind.
            holder.binding.root.setOnClickListener {
                onItemSelectedListener?.invoke(getItem(position)!!)
            }
        }
    }

    companion object {
        private const val EXTRA_LIST = "AmountList"

        /**
         * Only the amounts go into the arguments; the selection listener must be set on the
         * returned instance.
         */
        fun create(amountList: IntArray): ChooseAmountDialog {
            return ChooseAmountDialog().apply {
                arguments = Bundle().apply {
                    putIntArray(EXTRA_LIST, amountList)
                }
            }
        }
    }
}
