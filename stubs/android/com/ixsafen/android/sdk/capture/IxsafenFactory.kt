// Stand-in for the identity-capture SDK's client factory (the SDK is not served by any registry).
package com.ixsafen.android.sdk.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.upload.Captures

class IxsafenFactory private constructor(context: Context) {

    val client: Ixsafen = Client

    private object Client : Ixsafen {
        override fun startActivityForResult(activity: Activity, requestCode: Int, config: IxsafenConfig) {
            activity.startActivityForResult(
                Intent(activity, IxsafenActivity::class.java).putExtra(IxsafenActivity.EXTRA_CONFIG, config),
                requestCode
            )
        }

        override fun handleActivityResult(resultCode: Int, intent: Intent?, callback: Ixsafen.IxsafenResultListener) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val captures = intent?.getParcelableExtra<Captures>(IxsafenActivity.EXTRA_CAPTURES)
                    if (captures != null) callback.userCompleted(captures)
                    else callback.onError(IxsafenException("The capture result holds no captures"))
                }
                IxsafenActivity.RESULT_ERROR ->
                    callback.onError(IxsafenException(intent?.getStringExtra(IxsafenActivity.EXTRA_ERROR)))
                // The user went back out of the flow or cancelled a capture.
                else -> callback.userExited(ExitCode.USER_LEFT_ACTIVITY)
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(context: Context): IxsafenFactory = IxsafenFactory(context)
    }
}
