package com.jalnevik.coincola.view.dialog

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R
import databinding.AdvertisingSynDialogBinding

class IPLimitedTipsDialog : BaseBottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView, which runs before onViewCreated reads it.
     */
    private lateinit var binding: AdvertisingSynDialogBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AdvertisingSynDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvTitle.text = getString(R.string.ip_limited_tips_title)
        // Lets link spans in tvContent respond to taps.
        binding.tvContent.movementMethod = LinkMovementMethod.getInstance()
        binding.tvContent.text = getString(R.string.ip_limited_tips_content)

        binding.btnConfirm.text = getString(R.string.i_know)
        // Replaces the layout's button style with a blue background and white text.
        binding.btnConfirm.setBackgroundResource(R.drawable.shape_middle_round_solid_blue)
        binding.btnConfirm.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))

        binding.btnConfirm.setOnClickListener {
            // The button only closes the sheet.
            dismiss()
        }
    }
}
