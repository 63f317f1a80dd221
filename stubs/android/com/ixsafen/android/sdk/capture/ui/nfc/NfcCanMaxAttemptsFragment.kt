// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): tells the user that the card
// access number (CAN) was entered wrongly too often for the chip to be read.
package com.ixsafen.android.sdk.capture.ui.nfc

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixsafen.android.sdk.capture.R

internal class NfcCanMaxAttemptsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            gravity = Gravity.CENTER
            setText(R.string.ixsafen_nfc_can_max_attempts)
        }

    companion object {
        fun createInstance() = NfcCanMaxAttemptsFragment()
    }
}
