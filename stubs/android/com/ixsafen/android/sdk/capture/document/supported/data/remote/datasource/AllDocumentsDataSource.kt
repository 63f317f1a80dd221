// Part of the identity-capture SDK stand-in (the SDK is not served by any registry).
package com.ixsafen.android.sdk.capture.document.supported.data.remote.datasource

import com.ixsafen.android.sdk.capture.internal.ui.countryselection.SupportedDocument

internal interface AllDocumentsDataSource {
    fun allSupportedDocuments(): List<SupportedDocument>

    /** Each country's name in its own language, by country code. */
    fun getSupportedCountriesNativeNames(): Map<String, String>
}
