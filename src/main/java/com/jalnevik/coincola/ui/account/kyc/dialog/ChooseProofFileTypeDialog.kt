/*
 * A bottom sheet listing file-type strings, where each row shows a label and an icon. An entry
 * equal to "PDF" gets the PDF text and icon, and any other entry gets the image ones. The strings
 * come from the arguments bundle that newInstance fills, or from a built-in default list when no
 * bundle was given. Tapping a row closes the sheet, then hands that row's string to
 * onItemSelectedListener. The callback is a plain property, so the caller sets it on the instance
 * after creating it.
 */
package com.jalnevik.coincola.ui.account.kyc.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.base.BaseListAdapter
import com.jalnevik.coincola.support.base.BaseListAdapter.BaseViewHolder
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.jalnevik.coincola.databinding.ChooseProofFileTypeBinding
import com.jalnevik.coincola.databinding.ProofFileTypeItemBinding

class ChooseProofFileTypeDialog : BaseBottomSheetDialogFragment() {
    companion object {

        private const val EXTRA_DATA = "data_list"


        /**
         * When data is null, no arguments bundle is attached at all, so onViewCreated falls back
         * to its default list.
         */
        @JvmStatic
        fun newInstance(
            data: ArrayList<String>? = null,
        ): ChooseProofFileTypeDialog {
            return ChooseProofFileTypeDialog().apply {
                data?.let {
                    arguments = Bundle().apply {
                        putStringArrayList(EXTRA_DATA, data)

                    }
                }
            }
        }

    }

    private lateinit var binding: ChooseProofFileTypeBinding
    /**
     * Called with the raw string of the tapped row, such as "PDF". It is not kept in the
     * arguments, so a re-created sheet starts with it null.
     */
    var onItemSelectedListener: ((String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ChooseProofFileTypeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With the default list, "BUY" and "SELL" both fail the "PDF" test in bind, so both rows
        // show the image label and icon.
        val list = arguments?.getStringArrayList(EXTRA_DATA)
            ?: listOf("BUY", "SELL")
        binding.recyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val adapter = FileTypeAdapter()
        adapter.setItems(list)
        binding.recyclerView.adapter = adapter
    }

    inner class FileTypeAdapter : BaseListAdapter<String>() {
        override fun onCreateViewHolder(
            viewType: Int,
            inflater: LayoutInflater,
            parent: ViewGroup
        ): BaseViewHolder<String, *> {
            val itemBinding = ProofFileTypeItemBinding.inflate(inflater, parent, false)
            return FileTypeViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: BaseViewHolder<String, *>, position: Int) {
            super.onBindViewHolder(holder, position)
            // The click handler is installed again on every bind and captures the position given
            // to that bind.
            holder.binding.root.setOnClickListener {
                // The sheet is dismissed before the callback runs, so the listener sees a dialog
                // that is already closing.
                dismiss()
                val fileType = getItem(position)

                // If getItem returns null, the sheet still closes, but the listener is not called.
                if (fileType != null) {
                    onItemSelectedListener?.invoke(fileType)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }
    }


    inner class FileTypeViewHolder(val binding: ProofFileTypeItemBinding) :
        BaseViewHolder<String, ProofFileTypeItemBinding>(binding) {
        override fun bind(fileType: String, position: Int) {
            // The icon is set visible on every bind, whichever branch follows.
            binding.icon.visibility = View.VISIBLE
            // Only an exact, case-sensitive "PDF" takes this branch; "pdf" or any other string
            // falls through to the image row.
            if (fileType == "PDF") {
                binding.text.text = binding.root.context.getString(R.string.kyc_upload_proof_pdf)
                binding.icon.setImageResource(R.drawable.kyc_proof_file_pdf)
            } else {
                binding.text.text = binding.root.context.getString(R.string.kyc_upload_proof_image)
                binding.icon.setImageResource(R.drawable.kyc_proof_file_image)
            }
        }
    }
}
