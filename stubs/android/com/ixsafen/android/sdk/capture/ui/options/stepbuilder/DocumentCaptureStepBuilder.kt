// Stand-in for the identity-capture SDK's DocumentCaptureStepBuilder (the SDK is not served by any registry).
package com.ixsafen.android.sdk.capture.ui.options.stepbuilder

import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.ixsafen.android.sdk.capture.ui.options.FlowStep.DocumentType
import com.ixsafen.android.sdk.capture.utils.CountryCode

class DocumentCaptureStepBuilder private constructor(private val type: DocumentType) {
    private var country: CountryCode? = null

    /** The country that issued the document. */
    fun withCountry(country: CountryCode) = apply { this.country = country }

    fun build(): FlowStep = FlowStep(FlowStep.Kind.DOCUMENT, type, country)

    companion object {
        @JvmStatic
        fun forNationalIdentity() = DocumentCaptureStepBuilder(DocumentType.NATIONAL_IDENTITY_CARD)

        @JvmStatic
        fun forResidencePermit() = DocumentCaptureStepBuilder(DocumentType.RESIDENCE_PERMIT)

        @JvmStatic
        fun forDrivingLicence() = DocumentCaptureStepBuilder(DocumentType.DRIVING_LICENCE)

        @JvmStatic
        fun forWorkPermit() = DocumentCaptureStepBuilder(DocumentType.WORK_PERMIT)

        @JvmStatic
        fun forPassport() = DocumentCaptureStepBuilder(DocumentType.PASSPORT)

        @JvmStatic
        fun forGenericDocument() = DocumentCaptureStepBuilder(DocumentType.GENERIC)
    }
}
