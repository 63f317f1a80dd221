/*
 * Shows the user's email and a switch that turns email-code verification on or off. The starting
 * status comes in as an intent extra and is applied to the switch on every resume, along with the
 * email read from UserSession. Toggling the switch calls the security API through RxJava, bound to
 * the activity's destroy event. On success the local status and the stored "EMAIL_CODE" value are
 * updated, and on error the switch is set back. The change-email button opens
 * InputReBindEmailActivity, and some of its results close this screen.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.trello.rxlifecycle3.android.ActivityEvent
import com.jalnevik.coincola.databinding.ActivitySwitchEmailVerifyBinding
import session.UserSession

class SwitchEmailVerifyActivity : BaseBindingActivity<ActivitySwitchEmailVerifyBinding>() {

  companion object {
    private const val EXTRA_SECURITY_STATUS = "SecurityStatus"

    @JvmStatic
    fun createIntent(context: Context, securityStatus: String): Intent {
      val intent = Intent(context, SwitchEmailVerifyActivity::class.java)
      intent.putExtra(EXTRA_SECURITY_STATUS, securityStatus)
      return intent
    }
  }

  /**
   * Expected to be "ON" or "OFF". If the extra is missing, toString yields "null", which matches
   * neither branch, so the switch is left as it is.
   */
  private lateinit var securityStatus: String

  /**
   * Holds the last confirmed state. The listener sends a request only when the switch differs from
   * it, so setting the switch from code after updating this field never triggers a call.
   */
  private var securityEnabled = false
  private lateinit var displayEmail: String
  /**
   * Registered while the activity is being constructed, because registerForActivityResult must be
   * called before the activity is started.
   */
  private val emailVerifyLauncher: ActivityResultLauncher<Intent> =
      registerForActivityResult(
          ActivityResultContracts.StartActivityForResult(),
          this::onEmailVerifyResult
      )

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    securityStatus = intent.getStringExtra(EXTRA_SECURITY_STATUS).toString()

    binding.emailSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
      if (securityEnabled != isChecked) {
        switchEmailValidation(isChecked)
      }
    }

    binding.changeEmailButton.setOnClickListener {
      emailVerifyLauncher.launch(Intent(this, InputReBindEmailActivity::class.java))
    }
  }

  override fun onResume() {
    super.onResume()
    // The email is read again on each resume, so a changed email shows when the user comes back.
    displayEmail = UserSession.getInstance().getEmail().orEmpty()
    binding.emailText.text = displayEmail
    updateSwitchState()
  }

  private fun updateSwitchState() {
    when (securityStatus) {
      "ON" -> {
        // The field is set before the switch, so the listener sees equal values and stays idle.
        securityEnabled = true
        binding.emailSwitch.isChecked = true
      }

      "OFF" -> {
        securityEnabled = false
        binding.emailSwitch.isChecked = false
      }
    }
  }

  private fun onEmailVerifyResult(result: ActivityResult) {
    // RESULT_OK closes this screen only when the returned data has a "display_email" extra. Result
    // code 1 closes it as well, and any other result leaves it open.
    if (result.resultCode == RESULT_OK) {
      if (result.data?.getStringExtra("display_email") != null) {
        finish()
      }
    } else if (result.resultCode == 1) {
      finish()
    }
  }

  private fun switchEmailValidation(enabled: Boolean) {
    showLoadingDialog()
    RetrofitClient.instance
        .securityApi
        .switchValidationStatus(
            enabled,
            "EMAIL_CODE",
            if (enabled) R.string.security_open_email_validation else R.string.security_close_email_validation
        )
        .compose(RxSchedulers.applySingleAsync())
        .compose(bindUntilEvent(ActivityEvent.DESTROY))
        .subscribe(object : ApiCallback<Void, Response<Void>>() {
          override fun onResult(value: Void?) {
            dismissLoadingDialog()
            // The switch already shows the new state because the user toggled it. Only the
            // confirmed state and the status string need to follow.
            securityEnabled = enabled
            if (enabled) {
              securityStatus = "ON"
              showToast(getString(R.string.security_validation_open_succeed))
            } else {
              securityStatus = "OFF"
              showToast(getString(R.string.security_validation_close_succeed))
            }
            // Stores the status under the same "EMAIL_CODE" key that is sent as the request type.
            UserSession.getInstance().saveValue("EMAIL_CODE", securityStatus)
          }

          override fun onError(e: Throwable) {
            dismissLoadingDialog()
            // securityEnabled is unchanged on error, so setting the switch back makes the listener
            // see equal values, and no second request is sent.
            binding.emailSwitch.isChecked = securityEnabled
            showToast(e.message)
          }
        })
  }
}
