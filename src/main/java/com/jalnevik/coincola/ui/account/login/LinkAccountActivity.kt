/*
 * A screen shows the email being linked, and its button runs one chain on the IO dispatcher: the
 * link request, a Google sign-in with the same token and no referral code, then storing the
 * signed-in profile on the device. The loading dialog closes whatever the outcome. A failure
 * leaves the screen open and shows the error's message as a toast.
 */
package com.jalnevik.coincola.ui.account.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.ActivityLinkAccountBinding
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Links the Google account of idToken to the existing account of its email, then signs in with
 * Google; RESULT_OK once signed in.
 */
class LinkAccountActivity : BaseBindingActivityKT<ActivityLinkAccountBinding>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
        binding.linkEmail.text = getString(R.string.link_account_desc, intent.getStringExtra(EXTRA_EMAIL))
        binding.linkButton.setOnClickListener {
            lifecycleScope.launch {
                showLoadingDialog()
                val result = withContext(Dispatchers.IO) {
                    // runCatching and mapCatching fold three failures into one failed Result: a
                    // thrown call, a link answer with success false (its message becomes the
                    // error), or a failed sign-in. Any of them skips the steps after it.
                    runCatching { RetrofitClient.instance.apiService.linkAccount(token) }
                        .mapCatching { if (!it.success) throw Exception(it.message) }
                        .mapCatching { requestOAuthLogin(token, null, this@LinkAccountActivity).getOrThrow() }
                        .onSuccess { LocalRepository.saveUserProfile(it) }
                }
                dismissLoadingDialog()
                result.onSuccess {
                    // RESULT_OK is set only when linking and signing in have both succeeded. On
                    // failure no result is set.
                    setResult(RESULT_OK)
                    finish()
                }.onFailure { showToast(it.message) }
            }
        }
    }

    companion object {
        private const val EXTRA_EMAIL = "email"
        private const val EXTRA_TOKEN = "id_token"

        @JvmStatic
        fun createIntent(context: Context, email: String, idToken: String): Intent =
            Intent(context, LinkAccountActivity::class.java).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_TOKEN, idToken)
    }
}
