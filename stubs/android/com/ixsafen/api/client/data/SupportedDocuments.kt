// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): the document kinds the
// identity service takes, per issuing country (res/raw/ixsafen_supported_documents.json).
package com.ixsafen.api.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class SupportedDocuments(
    @SerialName("supported_documents") val documents: List<CountryDocuments>,
) {
    @Serializable
    internal class CountryDocuments(
        @SerialName("country_code") val countryCode: String,
        @SerialName("document_types") val documentTypes: List<String>,
    )
}
