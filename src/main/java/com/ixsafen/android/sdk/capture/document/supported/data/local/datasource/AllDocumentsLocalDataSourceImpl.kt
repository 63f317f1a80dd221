/*
 * Loads the supported-document list and a country-code-to-native-name map from bundled raw JSON
 * resources, using the injected Json parser. Each value is decoded on its first request and then
 * cached in a field, so later calls skip the resource read. The document list is decoded as
 * SupportedDocuments and passed through the mapper, while the name map is decoded directly.
 */
package com.ixsafen.android.sdk.capture.document.supported.data.local.datasource

import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.document.supported.data.SupportedDocumentMapper
import com.ixsafen.android.sdk.capture.document.supported.data.remote.datasource.AllDocumentsDataSource
import com.ixsafen.android.sdk.capture.internal.ui.countryselection.SupportedDocument
import com.ixsafen.android.sdk.capture.utils.RawResourceReader
import com.ixsafen.api.client.data.SupportedDocuments
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal open class AllDocumentsLocalDataSourceImpl(
    private val resourceReader: RawResourceReader,
    private val jsonParser: Json,
    private val documentMapper: SupportedDocumentMapper
) : AllDocumentsDataSource {


    private var supportedDocuments: List<SupportedDocument> = emptyList()
    private var countryCodeNativeNameMap: Map<String, String> = emptyMap()


    override fun allSupportedDocuments(): List<SupportedDocument> {
        // An empty list also counts as not loaded, so a resource that decodes to no documents is
        // read and parsed again on every call.
        if (supportedDocuments.isEmpty()) {
            val jsonContent =
                resourceReader.read(R.raw.ixsafen_supported_documents)
            // If decoding throws, the field stays empty and the next call tries again.
            supportedDocuments = jsonParser.decodeFromString<SupportedDocuments>(jsonContent)
                .let { documentMapper.mapSupportedDocuments(it) }
        }

        return supportedDocuments
    }

    override fun getSupportedCountriesNativeNames(): Map<String, String> {
        // The same emptiness check applies here, so an empty map from the resource is re-read each
        // time.
        if (countryCodeNativeNameMap.isEmpty()) {
            val jsonContent =
                resourceReader.read(R.raw.ixsafen_country_code_native_name_map)
            countryCodeNativeNameMap = jsonParser.decodeFromString<Map<String, String>>(jsonContent)
        }
        return countryCodeNativeNameMap
    }
}
