// Part of the identity-capture SDK stand-in (the SDK is not served by any registry).
package com.ixsafen.android.sdk.capture.document.supported.data

import com.ixsafen.android.sdk.capture.internal.ui.countryselection.SupportedDocument
import com.ixsafen.api.client.data.SupportedDocuments

internal class SupportedDocumentMapper {
    /** One entry per country and document kind, in the list's order. */
    fun mapSupportedDocuments(documents: SupportedDocuments): List<SupportedDocument> =
        documents.documents.flatMap { country -> country.documentTypes.map { SupportedDocument(country.countryCode, it) } }
}
