/*
 * Shows a bottom sheet listing gift card tags as checkbox rows and lets the user pick at most
 * three of them. newInstance packs the full tag list and any preselected tags into the arguments.
 * onCreate reads them back into tagList and chosenList, and onViewCreated hands tagList to
 * TagAdapter. Each checkbox toggle edits chosenList and rebinds every row, so the enabled state of
 * the rows and the tip color follow the current count. The confirm button passes chosenList to
 * onItemSelectedListener, which the caller sets after creating the dialog.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.databinding.DialogChooseLabelBinding
import com.jalnevik.coincola.databinding.ItemBottomSheetCheckboxBinding
import com.jalnevik.coincola.support.base.BaseListAdapter
import com.jalnevik.coincola.support.base.BaseListAdapter.BaseViewHolder
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment

class ChooseLabelDialog : BaseBottomSheetDialogFragment() {

    companion object {
        private const val EXTRA_TAG_LIST = "tag_list"
        private const val EXTRA_CHOSEN_LIST = "chosen_list"

        /**
         * chosenList may be null; then no chosen key is written and the dialog starts with nothing
         * selected.
         */
        fun newInstance(
            tagList: ArrayList<GiftCardTagBean>,
            chosenList: ArrayList<GiftCardTagBean>?,
        ): ChooseLabelDialog {
            val bundle = Bundle()
            bundle.putParcelableArrayList(EXTRA_TAG_LIST, tagList)
            chosenList?.let { bundle.putParcelableArrayList(EXTRA_CHOSEN_LIST, it) }
            return ChooseLabelDialog().apply {
                arguments = bundle
            }
        }
    }

    private lateinit var binding: DialogChooseLabelBinding

    /**
     * Stays empty when the arguments hold no tag list, which leaves the sheet with no rows.
     */
    private var tagList: List<GiftCardTagBean> = ArrayList()
    /**
     * Edited in place by the checkbox listeners in TagAdapter; its size decides whether unchecked
     * rows are disabled.
     */
    private var chosenList: MutableList<GiftCardTagBean> = mutableListOf()

    /**
     * Receives the same list object the dialog keeps editing, not a copy, so later toggles show up
     * in the list the caller got.
     */
    var onItemSelectedListener: ((List<GiftCardTagBean>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            getParcelableArrayList<GiftCardTagBean>(EXTRA_TAG_LIST)?.let { tagList = it }
            // The list read back from the arguments becomes the mutable selection directly.
            getParcelableArrayList<GiftCardTagBean>(EXTRA_CHOSEN_LIST)?.let { chosenList = it }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = DialogChooseLabelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val adapter = TagAdapter()
        adapter.setItems(tagList)
        binding.recyclerView.adapter = adapter
        binding.btnConfirm.setOnClickListener {
            onItemSelectedListener?.invoke(chosenList)
        }
    }

    /**
     * Red when the three-tag limit is reached, grey otherwise; it runs on every row bind, and
     * every row computes the same condition, so the color matches the current count.
     */
    private fun updateTips(isFull: Boolean) {
        if (isFull) {
            binding.tvTips.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.red_5)
            )
        } else {
            binding.tvTips.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.grey_26)
            )
        }
    }

    inner class TagAdapter : BaseListAdapter<GiftCardTagBean>() {
        override fun onCreateViewHolder(
            viewType: Int, inflater: LayoutInflater,
            parent: ViewGroup,
        ): BaseViewHolder<GiftCardTagBean, out ViewBinding> {
            return TagViewHolder(
                ItemBottomSheetCheckboxBinding.inflate(inflater, parent, false)
            )
        }

        override fun onBindViewHolder(
            holder: BaseViewHolder<GiftCardTagBean, out ViewBinding>,
            position: Int,
        ) {
            super.onBindViewHolder(holder, position)
            val giftCardTag: GiftCardTagBean = getItem(position)!!
            // Membership uses contains, so it depends on how GiftCardTagBean compares for
            // equality. The old checkbox listener is cleared before isChecked is set, so restoring
            // the state of a recycled row does not add or remove tags.
            val isChosen = chosenList.contains(giftCardTag)
            (holder.binding as ItemBottomSheetCheckboxBinding).checkbox.setOnCheckedChangeListener(null)
            (holder.binding as ItemBottomSheetCheckboxBinding).checkbox.isChecked = isChosen
            // Tapping anywhere on the row clicks the checkbox, so both paths reach the same
            // checked-change listener.
            holder.binding.root.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (holder.binding as ItemBottomSheetCheckboxBinding).checkbox.performClick()
                }
            })
            (holder.binding as ItemBottomSheetCheckboxBinding).checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    chosenList.add(giftCardTag)
                } else {
                    chosenList.remove(giftCardTag)
                }
                // Rebinds all rows so the limit check below runs again for each one. For example,
                // checking a third tag makes the size 3; on rebind the other unchecked rows become
                // disabled and the tip turns red. Unchecking one of the three drops the size to 2
                // and enables every row again.
                notifyDataSetChanged()
            }
            // At the limit only rows that are already chosen stay enabled, so they can still be
            // unchecked but no new tag can be added.
            if (chosenList.size >= 3) { //最多选择3个
                (holder.binding as ItemBottomSheetCheckboxBinding).checkbox.isEnabled = isChosen
                holder.binding.root.isEnabled = isChosen
                updateTips(true)
            } else {
                (holder.binding as ItemBottomSheetCheckboxBinding).checkbox.isEnabled = true
                holder.binding.root.isEnabled = true
                updateTips(false)
            }
        }
    }

    inner class TagViewHolder(val binding: ItemBottomSheetCheckboxBinding) :
        BaseViewHolder<GiftCardTagBean, ItemBottomSheetCheckboxBinding>(binding) {
        override fun bind(tagBean: GiftCardTagBean, position: Int) {
            binding.tvName.text = tagBean.name
        }
    }
}
