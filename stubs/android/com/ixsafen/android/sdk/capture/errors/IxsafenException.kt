// Stand-in for the identity-capture SDK's IxsafenException (the SDK is not served by any registry).
package com.ixsafen.android.sdk.capture.errors

class IxsafenException(message: String?) : Exception(message)
