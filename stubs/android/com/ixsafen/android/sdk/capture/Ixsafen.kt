// Stand-in for the identity-capture SDK's public client (the SDK is not served by any registry): starts the capture
// flow and reads its result.
package com.ixsafen.android.sdk.capture

import android.app.Activity
import android.content.Intent
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.upload.Captures

interface Ixsafen {

    /** Runs the config's flow steps in the SDK's screen; the result comes back to the activity's onActivityResult. */
    fun startActivityForResult(activity: Activity, requestCode: Int, config: IxsafenConfig)

    /** Reads a result of the flow and tells the listener how it ended. */
    fun handleActivityResult(resultCode: Int, intent: Intent?, callback: IxsafenResultListener)

    interface IxsafenResultListener {
        /** All steps were captured; the captures are handed back to the app. */
        fun userCompleted(captures: Captures)

        fun userExited(exitCode: ExitCode)

        fun onError(exception: IxsafenException)
    }
}
