// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): one document kind of one
// issuing country that the identity service takes.
package com.ixsafen.android.sdk.capture.internal.ui.countryselection

internal data class SupportedDocument(val countryCode: String, val documentType: String)
