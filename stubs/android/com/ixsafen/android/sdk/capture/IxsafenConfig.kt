// Stand-in for the identity-capture SDK's flow configuration (the SDK is not served by any registry).
package com.ixsafen.android.sdk.capture

import android.content.Context
import android.os.Parcelable
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import kotlinx.parcelize.Parcelize
import java.util.Locale

/**
 * sdkToken authorises the flow with the identity service; this stand-in reaches no such service and hands the
 * captures back to the app instead, so it only requires one to be given.
 */
@Parcelize
class IxsafenConfig internal constructor(
    internal val sdkToken: String,
    internal val flowSteps: List<FlowStep>,
    internal val exitWhenSentToBackground: Boolean,
) : Parcelable {

    class Builder internal constructor() {
        private var sdkToken: String? = null
        private var flowSteps: List<FlowStep> = emptyList()
        private var exitWhenSentToBackground = false

        fun withSDKToken(token: String) = apply { sdkToken = token }

        fun withCustomFlow(steps: Array<FlowStep>) = apply { flowSteps = steps.toList() }

        /** The language of the SDK's screens: the stand-in's few texts follow the app's language instead. */
        fun withLocale(locale: Locale) = this

        /** Ends the flow with ExitCode.USER_LEFT_ACTIVITY when the user leaves the app during it. */
        fun exitWhenSentToBackground() = apply { exitWhenSentToBackground = true }

        fun build(): IxsafenConfig =
            IxsafenConfig(checkNotNull(sdkToken) { "An SDK token is required" }, flowSteps, exitWhenSentToBackground)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder()
    }
}
