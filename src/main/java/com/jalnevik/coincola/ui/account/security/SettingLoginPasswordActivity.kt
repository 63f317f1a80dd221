package com.jalnevik.coincola.ui.account.security

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.utils.InputValidator
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import databinding.ActivitySettingLoginPasswordBinding
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SettingLoginPasswordActivity : BaseBindingActivityKT<ActivitySettingLoginPasswordBinding>() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Either field changing can change both error states and the button, so each field's changes
    // re-run the whole check.
    binding.etPassword.doAfterTextChangeFlow()
        .onEach { it?.toString()?.let { refreshValidationState() } }
        .catch { }
        .launchIn(lifecycleScope)

    binding.etPasswordAgain.doAfterTextChangeFlow()
        .onEach { it?.toString()?.let { refreshValidationState() } }
        .catch { }
        .launchIn(lifecycleScope)
    binding.btnSubmit.setOnClickListener { submitLoginPassword() }
  }

  private fun refreshValidationState() {
    val password = binding.etPassword.text.toString()
    val passwordAgain = binding.etPasswordAgain.text.toString()

    if (password.isNotEmpty() && InputValidator.isInvalid(password)) {
      binding.passwordInputLayout.isErrorEnabled = true
      binding.passwordInputLayout.error = getString(R.string.register_password_not_matches)
    } else {
      binding.passwordInputLayout.isErrorEnabled = false
    }

    // Mismatch is flagged only once both fields have text, so filling in the first field alone
    // shows no error on the empty second one.
    if (password.isNotEmpty() && passwordAgain.isNotEmpty() && password != passwordAgain) {
      binding.passwordAgainInputLayout.isErrorEnabled = true
      binding.passwordAgainInputLayout.error = getString(R.string.register_password_inconformity_toast)
    } else {
      binding.passwordAgainInputLayout.isErrorEnabled = false
    }

    // Reads the error flags set just above, so this must stay after both checks.
    binding.btnSubmit.isEnabled =
        password.isNotEmpty() &&
            passwordAgain.isNotEmpty() &&
            !binding.passwordInputLayout.isErrorEnabled &&
            !binding.passwordAgainInputLayout.isErrorEnabled
  }

  private fun submitLoginPassword() {
    val password = binding.etPassword.text.toString()
    val passwordAgain = binding.etPasswordAgain.text.toString()

    // Length is checked before the validator, so a 5-character entry gets the minimum-length
    // message.
    if (password.length < 6) {
      binding.etPassword.requestFocus()
      showToast(getString(R.string.password_min_length))
      return
    }

    if (InputValidator.isInvalid(password)) {
      binding.etPassword.requestFocus()
      showToast(getString(R.string.register_password_not_matches))
      return
    }

    // Runs after the other checks, so a short or invalid password is reported on the first field
    // even when the two entries differ.
    if (password != passwordAgain) {
      binding.etPasswordAgain.requestFocus()
      showToast(getString(R.string.register_password_inconformity_toast))
      return
    }

    // Only the encrypted value goes into the request.
    val encryptedPassword = PasswordEncryptor.encrypt(password.toCharArray())

    lifecycleScope.launch {
      showLoadingDialog()
      RetrofitClient.instance
          .request<Unit> {
            passwordReset(
                encryptedPassword,
                "LOGIN",
                R.string.security_set_login_password_verification_description
            )
          }
          ?.onSuccess {
            // The loading dialog is dismissed on both outcomes; the screen closes only on success.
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
