// Part of the identity-capture SDK stand-in (the SDK is not served by any registry). The real SDK asks the identity
// service for the document list; no such service can be reached here, and IxsafenRemoteConfig, which picks this
// source, never does.
package com.ixsafen.android.sdk.capture.document.supported.data.remote.datasource

import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.internal.ui.countryselection.SupportedDocument
import javax.inject.Inject

internal class AllDocumentsRemoteDataSourceImpl @Inject constructor() : AllDocumentsDataSource {
    override fun allSupportedDocuments(): List<SupportedDocument> = throw unreachable()

    override fun getSupportedCountriesNativeNames(): Map<String, String> = throw unreachable()

    private fun unreachable() = IxsafenException("The identity service's document list cannot be reached")
}
