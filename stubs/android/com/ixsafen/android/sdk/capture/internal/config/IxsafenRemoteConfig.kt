// Part of the identity-capture SDK stand-in (the SDK is not served by any registry). The real SDK fetches these
// switches from the identity service; the stand-in has its defaults: the document list ships with the SDK.
package com.ixsafen.android.sdk.capture.internal.config

import javax.inject.Inject

internal class IxsafenRemoteConfig @Inject constructor() {
    val documentCapture = DocumentCapture(isRemoteDocumentListEnabled = false)

    internal class DocumentCapture(val isRemoteDocumentListEnabled: Boolean)
}
