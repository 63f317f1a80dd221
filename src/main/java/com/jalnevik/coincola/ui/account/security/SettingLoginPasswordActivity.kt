/*
 * Lets the user set a login password. Each edit in either field re-runs live validation, which
 * shows inline errors and enables the submit button only when both fields are filled and no error
 * is shown. Submitting checks length, format and match again, and the first failure shows a toast
 * and focuses the field at fault. Otherwise the password is encrypted and a reset request of type
 * "LOGIN" is sent from a lifecycle-scoped coroutine. Success closes the screen, and failure shows
 * the error message.
 */
package com.jalnevik.coincola.ui.account.security

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.utils.InputValidator
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.databinding.ActivitySettingLoginPasswordBinding
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SettingLoginPasswordActivity : BaseBindingActivityKT<ActivitySettingLoginPasswordBinding>() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Both fields feed the same refresh, so editing either one re-evaluates both error states and
    // the button. The empty catch block ends the flow quietly on an upstream error.
    getBinding().etPassword.doAfterTextChangeFlow()
        .onEach { it?.toString()?.let { refreshValidationState() } }
        .catch { }
        .launchIn(lifecycleScope)

    getBinding().etPasswordAgain.doAfterTextChangeFlow()
        .onEach { it?.toString()?.let { refreshValidationState() } }
        .catch { }
        .launchIn(lifecycleScope)
    getBinding().btnSubmit.setOnClickListener { submitLoginPassword() }
  }

  private fun refreshValidationState() {
    val password = getBinding().etPassword.text.toString()
    val passwordAgain = getBinding().etPasswordAgain.text.toString()

    // An empty password shows no error, so a fresh screen is not flagged.
    if (password.isNotEmpty() && InputValidator.isInvalidPassword(password)) {
      getBinding().passwordInputLayout.isErrorEnabled = true
      getBinding().passwordInputLayout.error = getString(R.string.register_password_not_matches)
    } else {
      getBinding().passwordInputLayout.isErrorEnabled = false
    }

    // A mismatch is reported only once both fields hold text. For example, "abc123" against an
    // empty second field shows nothing yet.
    if (password.isNotEmpty() && passwordAgain.isNotEmpty() && password != passwordAgain) {
      getBinding().passwordAgainInputLayout.isErrorEnabled = true
      getBinding().passwordAgainInputLayout.error = getString(R.string.register_password_inconformity_toast)
    } else {
      getBinding().passwordAgainInputLayout.isErrorEnabled = false
    }

    // This reads the error flags set just above, so it must stay after both checks.
    getBinding().btnSubmit.isEnabled =
        password.isNotEmpty() &&
            passwordAgain.isNotEmpty() &&
            !getBinding().passwordInputLayout.isErrorEnabled &&
            !getBinding().passwordAgainInputLayout.isErrorEnabled
  }

  private fun submitLoginPassword() {
    val password = getBinding().etPassword.text.toString()
    val passwordAgain = getBinding().etPasswordAgain.text.toString()

    // The minimum-length check happens only here, not in the live validation. The checks run in
    // the order length, format, match, and the first failure returns early.
    if (password.length < 6) {
      getBinding().etPassword.requestFocus()
      showToast(getString(R.string.password_min_length))
      return
    }

    if (InputValidator.isInvalidPassword(password)) {
      getBinding().etPassword.requestFocus()
      showToast(getString(R.string.register_password_not_matches))
      return
    }

    if (password != passwordAgain) {
      getBinding().etPasswordAgain.requestFocus()
      showToast(getString(R.string.register_password_inconformity_toast))
      return
    }

    // Only this encrypted value is sent. The plain text never goes into the request.
    val encryptedPassword = PasswordEncryptor.encrypt(password.toCharArray())

    lifecycleScope.launch {
      showLoadingDialog()
      RetrofitClient.instance
          .request<Unit> {
            // The request carries the encrypted password, the "LOGIN" type and a string resource
            // id rather than resolved text.
            passwordReset(
                encryptedPassword,
                "LOGIN",
                R.string.security_set_login_password_verification_description
            )
          }
          ?.onSuccess {
            // Both outcomes dismiss the loading dialog shown before the request.
            dismissLoadingDialog()
            finish()
          }
          ?.onFailure {
            dismissLoadingDialog()
            showToast(it.message)
          }
    }
  }
}
