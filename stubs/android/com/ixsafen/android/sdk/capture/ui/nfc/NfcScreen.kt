// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): a screen of the NFC
// (document chip) flow.
package com.ixsafen.android.sdk.capture.ui.nfc

import androidx.fragment.app.Fragment

internal interface NfcScreen {
    fun createFragment(): Fragment
}
