/*
 * Shows a bottom sheet with a fixed tips title and message and one blue positive button.
 * setPositiveButton stores the text and click handler in fields. onViewCreated applies them to the
 * binding, so text set before the view exists still shows. The click handler is attached only in
 * onViewCreated, so it takes effect when it is set before then.
 */
package com.jalnevik.coincola.view.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.AdvertisingSynDialogBinding

class AdvertisingSynDialog : BaseBottomSheetDialogFragment() {

    /**
     * Null until onCreateView inflates the layout.
     */
    private var binding : AdvertisingSynDialogBinding? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AdvertisingSynDialogBinding.inflate(inflater,container,false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.apply {
            titleText.text = getString(R.string.warm_tips)
            contentText.text = getString(R.string.advertising_syn_tips)
            // Without a stored text, the button keeps the label from the layout.
            positiveText?.let { positiveButton.text = it }
            positiveButton.setBackgroundResource(R.drawable.shape_middle_round_solid_blue)
            positiveButton.setTextColor(ContextCompat.getColor(requireContext(),R.color.white))

                positiveClickListener?.let { listener ->
                positiveButton.setOnClickListener {
                    // The handler receives this dialog and the clicked view, so it can dismiss the
                    // dialog itself.
                    listener.invoke(this@AdvertisingSynDialog, it)
                }
            }
        }
    }

    private var positiveText: String? = null
    private var positiveClickListener: ((DialogFragment, View) -> Unit)? = null

    fun setPositiveButton(text: String, listener: (DialogFragment, View) -> Unit) {
        positiveText = text
        positiveClickListener = listener
        // Before onCreateView the binding is null and this line does nothing; onViewCreated
        // applies positiveText later.
        binding?.positiveButton?.text = text
    }
}
