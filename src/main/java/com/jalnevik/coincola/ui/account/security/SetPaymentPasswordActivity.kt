/*
 * Sets up the screen where the user creates a payment password. onCreate picks one of two layouts
 * from a launch extra and binds the same five input views from either one. validateInput runs on
 * every text change and decides whether the confirm button is enabled. Confirm checks the input
 * again, encrypts the password and sends it in a coroutine tied to the lifecycle. Each rejection
 * or request result is reported through trackError with a numeric code, where 0 means success.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.utils.InputValidator
import com.jalnevik.coincola.utils.PasswordInputFilter
import com.jalnevik.coincola.view.textChangeWithAfter
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.jalnevik.coincola.databinding.ActivitySetPaymentPasswordBinding
import com.jalnevik.coincola.databinding.ActivitySetPaymentPasswordGuideBinding
import helper.ClockHelper
import kotlinx.coroutines.launch
import session.UserSession
import org.json.JSONException
import org.json.JSONObject

class SetPaymentPasswordActivity : BaseActivity() {
    companion object {
        //style
        const val STYLE_DEFAULT = "default_style"
        const val STYLE_GUIDE = "guide_style"

        private const val EXTRA_STYLE = "style"

        //来源
        const val FROM_TRADE = "payment_password_trade"//交易
        const val FROM_POP = "payment_password_pop"//弹窗
        const val FROM_MINE = "payment_password_mine"//我的
        private const val EXTRA_FROM = "from"

        @JvmStatic
        fun buildIntent(context: Context, style: String? = null, from: String? = null): Intent {
            val intent = Intent(context, SetPaymentPasswordActivity::class.java)
            if (style.isNotNullOrEmpty()){
                intent.putExtra(EXTRA_STYLE, style)
            }
            if (from.isNotNullOrEmpty()){
                intent.putExtra(EXTRA_FROM, from)
            }
            return intent
        }
    }

    /**
     * These lateinit views are assigned in onCreate from whichever binding is inflated;
     * setupInputs and validateInput throw if they run before that.
     */
    private lateinit var inputLayoutPwd: TextInputLayout
    private lateinit var etPassword: TextInputEditText

    private lateinit var inputLayoutPwdAgain: TextInputLayout
    private lateinit var etPasswordAgain: TextInputEditText

    private lateinit var btnConfirm: Button

    /**
     * Empty fields show no error but still keep the button disabled. For example, "abc123" against
     * "abc12" shows the mismatch error on the second layout and disables the button. Length is not
     * checked here, only the isInvalidPassword format.
     */
    private fun validateInput() {
        val password = etPassword.text.toString()
        val passwordAgain = etPasswordAgain.text.toString()

        if (password.isNotEmpty() && InputValidator.isInvalidPassword(password)) {
            inputLayoutPwd.isErrorEnabled = true
            inputLayoutPwd.error = getString(R.string.register_password_not_matches)
        } else {
            inputLayoutPwd.isErrorEnabled = false
        }

        if (password.isNotEmpty() && passwordAgain.isNotEmpty()) {
            if (!TextUtils.equals(password, passwordAgain)) {
                inputLayoutPwdAgain.isErrorEnabled = true
                inputLayoutPwdAgain.error = getString(R.string.register_password_inconformity_toast)
            } else {
                inputLayoutPwdAgain.isErrorEnabled = false
            }
        } else {
            inputLayoutPwdAgain.isErrorEnabled = false
        }

        // This reads the error flags set just above, so both checks must run before it.
        val enabled =
            password.isNotEmpty() && passwordAgain.isNotEmpty() && !inputLayoutPwd.isErrorEnabled && !inputLayoutPwdAgain.isErrorEnabled
        btnConfirm.isEnabled = enabled
    }

    private fun setupInputs() {
        etPassword.hint = HtmlCompat.fromHtml(getString(R.string.register_password_hint), HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Both fields get a PasswordInputFilter, so characters it rejects never reach
        // validateInput or the request.
        etPassword.filters = arrayOf<InputFilter>(PasswordInputFilter())
        etPasswordAgain.filters = arrayOf<InputFilter>(PasswordInputFilter())

        etPassword.textChangeWithAfter(lifecycleScope) {
            validateInput()
        }
        etPasswordAgain.textChangeWithAfter(lifecycleScope) {
            validateInput()
        }
        btnConfirm.setOnClickListener { onConfirmClicked(it) }
    }

    private fun onConfirmClicked(view: View) {
        val password = etPassword.text.toString()
        val passwordAgain = etPasswordAgain.text.toString()
        // The 6-character minimum is enforced only here, so the button can be enabled for a
        // shorter password and still be rejected on click with code 400006.
        if (password.length < 6) {
            etPassword.requestFocus()
            showToast(resources.getString(R.string.password_min_length))
            trackError(400006)
            return
        }
        if (InputValidator.isInvalidPassword(password)) {
            etPassword.requestFocus()
            trackError(400007)
            showToast(getString(R.string.register_password_not_matches))
            return
        }
        // This repeats the live checks, because a click can happen before the last text-change
        // callback has run.
        if (password != passwordAgain) {
            showToast(getString(R.string.register_password_inconformity_toast))
            trackError(400008)
            return
        }
        //发送设置密码的请求
        val chars = password.toCharArray()
        val encryptedPassword = PasswordEncryptor.encrypt(chars)
        lifecycleScope.launch {
            showLoadingDialog()
            RetrofitClient.instance.request {
                setPaymentPassword(encryptedPassword, encryptedPassword)
            }?.onSuccess {
                dismissLoadingDialog()
                // The session is marked before finish so that screens resumed afterwards see that
                // a payment password exists.
                UserSession.getInstance().setHasPaymentPassword(true)
                trackError(0)
                setResult(RESULT_OK)
                finish()
            }?.exceptionOrNull()?.let {
                dismissLoadingDialog()
                showToast(it.message)
                // A server error reports its own response code; any other failure is reported as
                // 400000.
                if (it is ApiResponseException) {
                    trackError(it.getResponseCode())
                } else {
                    trackError(400000)
                }
            }
        }
    }

    private fun onSkipClicked(view: View) {
        onBackPressed()
        EventTracker.track("payment_password_skip")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val style = intent.getStringExtra(EXTRA_STYLE) ?: STYLE_DEFAULT

        // Only the guide layout wires a skip button and records the current time as the last guide
        // time.
        val binding = if (TextUtils.equals(style, STYLE_GUIDE)) {
            ActivitySetPaymentPasswordGuideBinding.inflate(layoutInflater).apply {
                btnSkip.setOnClickListener { onSkipClicked(it) }
                ClockHelper.setLastGuideTime(System.currentTimeMillis())
            }.also {
                inputLayoutPwd = it.passwordLayout
                etPassword = it.etPassword
                inputLayoutPwdAgain = it.passwordConfirmLayout
                etPasswordAgain = it.etPasswordAgain
                btnConfirm = it.btnConfirm
            }
        } else {
            ActivitySetPaymentPasswordBinding.inflate(layoutInflater).also {
                inputLayoutPwd = it.passwordLayout
                etPassword = it.etPassword
                inputLayoutPwdAgain = it.passwordConfirmLayout
                etPasswordAgain = it.etPasswordAgain
                btnConfirm = it.btnConfirm
            }
        }
        // setupInputs must follow the binding block, because it attaches listeners to the lateinit
        // views assigned there.
        setContentView(binding.root)
        setupInputs()

        // The source is tracked only when buildIntent was given a non-empty from.
        if (intent.hasExtra(EXTRA_FROM)){
            EventTracker.trackFrom(intent.getStringExtra(EXTRA_FROM))
        }
    }

    //设置支付密码错误码，上报
    private fun trackError(errorCode: Int) {
        // The code is sent as a string under "error_code". A JSONException is only printed, so
        // tracking never interrupts the flow.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("error_code", errorCode.toString())
            SensorsDataAPI.sharedInstance().track("payment_password_request", jsonObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The result is set before the default back handling so the caller receives
        // RESULT_CANCELED. Skip also goes through this path.
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
}
