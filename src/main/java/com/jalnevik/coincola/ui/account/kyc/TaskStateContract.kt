package com.jalnevik.coincola.ui.account.kyc

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse

/**
 * Opens a document upload screen; its result is the review task's new state, or null when the
 * user left without uploading.
 */
class TaskStateContract : ActivityResultContract<Intent, KycTaskStateResponse?>() {

    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): KycTaskStateResponse? =
        if (resultCode == Activity.RESULT_OK) intent?.getParcelableExtra(EXTRA_TASK_STATE) else null

    companion object {
        const val EXTRA_TASK_STATE = "task_state"
    }
}
