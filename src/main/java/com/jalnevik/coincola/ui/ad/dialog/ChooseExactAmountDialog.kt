/*
 * A bottom-sheet dialog where the user picks up to five amounts from a three-column grid or types
 * one in, and gets the picks back through onItemSelectedListener. The starting options and picks
 * come from fragment arguments. Every change to the picks goes through chosenLiveData, whose
 * observer clears the input and enforces the five-item cap. The grid adapter reads the same picks
 * to set each cell's checked and enabled state.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.base.BaseListAdapter
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment
import com.jalnevik.coincola.databinding.DialogChooseExactAmountBinding
import com.jalnevik.coincola.databinding.ItemExactAmountBinding
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ChooseExactAmountDialog : BaseBottomSheetDialogFragment() {
    private lateinit var binding: DialogChooseExactAmountBinding
    var onItemSelectedListener: ((List<String>) -> Unit)? = null
    /**
     * Options shown in the grid, filled in onCreate; amounts typed later are added only to the
     * picks, not here.
     */
    private var exactList: MutableList<String> = mutableListOf()
    /**
     * Starts as an empty list so the non-null reads below hold; the same list instance is mutated
     * and then set again so observers fire.
     */
    private val chosenLiveData = MutableLiveData<MutableList<String>>(ArrayList())


    /**
     * Skips duplicates but still reassigns the value, so the observer runs even when nothing was
     * added.
     */
    fun addExactAmount(amount: String) {
        val chosen = chosenLiveData.value!!
        if (!chosen.contains(amount)) {
            chosen.add(amount)
        }
        chosenLiveData.value = chosen
    }

    fun removeExactAmount(amount: String) {
        val chosen = chosenLiveData.value!!
        chosen.remove(amount)
        chosenLiveData.value = chosen
    }

    fun isChosen(amount: String): Boolean {
        return chosenLiveData.value!!.contains(amount)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Example: options [10, 20] with picks [20, 35] end as options [10, 20, 35], so earlier
        // custom picks stay visible in the grid.
        arguments?.getStringArrayList(EXTRA_EXACT_LIST)?.let {
            exactList.addAll(it)
        }

        arguments?.getStringArrayList(EXTRA_CHOSEN_LIST)?.let {
            chosenLiveData.value?.addAll(it)
        }

        chosenLiveData.value?.forEach {
            if (!exactList.contains(it)) {
                exactList.add(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DialogChooseExactAmountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.rvAmounts.layoutManager = GridLayoutManager(context, 3)
        val adapter = ExactAmountAdapter()
        adapter.setItems(exactList)
        binding.rvAmounts.adapter = adapter

        binding.btnConfirm.setOnClickListener {
            // A typed amount is added to the picks only on confirm.
            if (binding.etExactAmount.text.isNotEmpty()) {
                addExactAmount(binding.etExactAmount.text.toString())
            }
            // Passes the dialog's own live list, not a copy.
            onItemSelectedListener?.invoke(chosenLiveData.value!!)

        }

        // Nine characters keep a digit-only value under Int's maximum for the toInt call below.
        binding.etExactAmount.filters = arrayOf(
            NumberValueFilter(false, false),
            InputFilter.LengthFilter(9)
        )

        // Amounts typed below 10 keep the confirm button disabled
        binding.etExactAmount.doAfterTextChangeFlow()
            .debounce(300)
            .onEach {
                it?.let {
                    val amount = it.toString()
                    // An empty field leaves confirm enabled so the existing picks can be submitted
                    // without typing; an exception from toInt is swallowed by catch.
                    binding.btnConfirm.isEnabled = if (amount.isEmpty()) {
                        true
                    } else {
                        amount.toInt() >= 10
                    }
                }
            }.catch { }.launchIn(lifecycleScope)

        // At most five amounts can be chosen
        chosenLiveData.observe(this) {
            // Runs after every add or remove, so any typed text is cleared, including after
            // confirm.
            binding.etExactAmount.text.clear()
            binding.etExactAmount.isEnabled = it.size < 5
            updateTips(it.size == 5)
        }

    }

    /**
     * Red when the cap of five is reached, grey otherwise.
     */
    private fun updateTips(isFull: Boolean) {
        if (isFull) {
            binding.tvTips.setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.red_5
                )
            )
        } else {
            binding.tvTips.setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.grey_26
                )
            )
        }
    }

    inner class ExactAmountAdapter : BaseListAdapter<String>() {

        override fun onCreateViewHolder(
            viewType: Int, inflater: LayoutInflater, parent: ViewGroup
        ): BaseViewHolder<String, out ViewBinding> {
            return ExactAmountViewHolder(ItemExactAmountBinding.inflate(inflater, parent, false))
        }

        override fun onBindViewHolder(
            holder: BaseViewHolder<String, out ViewBinding>, position: Int
        ) {
            super.onBindViewHolder(holder, position)
            val exactHolder = holder as ExactAmountViewHolder
            val exact = getItem(position)!!
            // Each bind rereads the shared picks, so cells follow changes made from the input
            // field too.
            val chosen = isChosen(exact)
            exactHolder.binding.root.isChecked = chosen
            exactHolder.binding.root.setOnClickListener {
                // Reads the checked state the click left on the cell, adding or removing the
                // amount to match.
                if (exactHolder.binding.root.isChecked) {
                    addExactAmount(exact)
                } else {
                    removeExactAmount(exact)
                }

                // Posted so every cell rebinds after the click finishes, refreshing which cells
                // are enabled under the cap.
                exactHolder.binding.root.post { notifyDataSetChanged() }
            }
            // With five picks, only picked cells stay enabled, so one can be unchecked but no
            // sixth added.
            if (chosenLiveData.value!!.size < 5) {
                exactHolder.binding.root.isEnabled = true
            } else {
                exactHolder.binding.root.isEnabled = chosen
            }
        }

        inner class ExactAmountViewHolder(val binding: ItemExactAmountBinding) :
            BaseViewHolder<String, ItemExactAmountBinding>(binding) {
            override fun bind(item: String, position: Int) {
                binding.root.text = item
            }
        }
    }

    companion object {
        private const val EXTRA_EXACT_LIST = "exact_list"
        private const val EXTRA_CHOSEN_LIST = "chosen_list"

        /**
         * The options list is required; the picks list is stored only when given.
         */
        fun newInstance(
            exactList: ArrayList<String>, chosenList: ArrayList<String>? = null
        ): ChooseExactAmountDialog {
            val args = Bundle()
            args.putStringArrayList(EXTRA_EXACT_LIST, exactList)
            chosenList?.let { extraList ->
                args.putStringArrayList(EXTRA_CHOSEN_LIST, extraList)
            }
            return ChooseExactAmountDialog().apply {
                arguments = args
            }
        }
    }

}
