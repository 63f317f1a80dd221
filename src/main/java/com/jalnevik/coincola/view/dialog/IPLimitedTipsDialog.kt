/*
 * Shows a fixed notice in a bottom sheet. Its title, content and button label all come from string
 * resources. It reuses the advertising dialog layout and restyles that layout's positive button as
 * a solid blue button with white text. The button only dismisses the sheet, so no result reaches
 * the caller.
 */
package com.jalnevik.coincola.view.dialog

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.AdvertisingSynDialogBinding

class IPLimitedTipsDialog : BaseBottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView; reading it before then throws.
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
        binding.titleText.text = getString(R.string.ip_limited_tips_title)
        // Lets link spans in contentText respond to taps.
        binding.contentText.movementMethod = LinkMovementMethod.getInstance()
        binding.contentText.text = getString(R.string.ip_limited_tips_content)

        binding.positiveButton.text = getString(R.string.i_know)
        // The shared layout's button is restyled here rather than in XML.
        binding.positiveButton.setBackgroundResource(R.drawable.shape_middle_round_solid_blue)
        binding.positiveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))

        binding.positiveButton.setOnClickListener {
            dismiss()
        }
    }
}
