// Stand-in for the identity-capture SDK's ExitCode (the SDK is not served by any registry): why a flow ended
// without captures.
package com.ixsafen.android.sdk.capture

enum class ExitCode {
    /** The user went back out of the flow, cancelled a capture, or left the app while exitWhenSentToBackground. */
    USER_LEFT_ACTIVITY,
}
