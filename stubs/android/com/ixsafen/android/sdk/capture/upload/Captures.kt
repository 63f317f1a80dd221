// Stand-in for the identity-capture SDK's Captures (the SDK is not served by any registry): what a completed flow
// captured. Each id names a capture that the SDK keeps in the app's files (ixsafen/<id>.jpg or .mp4).
package com.ixsafen.android.sdk.capture.upload

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Captures(val document: Document? = null, val face: Face? = null) : Parcelable

/** A document's sides; back is null for a one-sided document. */
@Parcelize
data class Document(val front: DocumentSide?, val back: DocumentSide?) : Parcelable

@Parcelize
data class DocumentSide(val id: String) : Parcelable

@Parcelize
data class Face(val id: String, val variant: FaceCaptureVariant) : Parcelable

enum class FaceCaptureVariant { MOTION }
