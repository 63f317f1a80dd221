// Stand-in for the identity-capture SDK's FlowStep (the SDK is not served by any registry): one step of a capture
// flow, made by the step builders.
package com.ixsafen.android.sdk.capture.ui.options

import android.os.Parcelable
import com.ixsafen.android.sdk.capture.utils.CountryCode
import kotlinx.parcelize.Parcelize

@Parcelize
class FlowStep internal constructor(
    internal val kind: Kind,
    internal val documentType: DocumentType? = null,
    internal val country: CountryCode? = null,
) : Parcelable {

    internal enum class Kind { DOCUMENT, FACE_MOTION }

    /** The document kinds; a passport has one side to capture, every other kind two. */
    internal enum class DocumentType(val sides: Int) {
        NATIONAL_IDENTITY_CARD(2), RESIDENCE_PERMIT(2), DRIVING_LICENCE(2), WORK_PERMIT(2), PASSPORT(1), GENERIC(2)
    }
}
