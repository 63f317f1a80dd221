/*
 * Shows the account's security settings (phone, email, Google authenticator, payment and login
 * passwords) and opens the screen that changes each one. onCreate calls loadSecurityData, which
 * first reads cached values from the UserSession singleton and then asks the server for the
 * current verification statuses. The server's answer is written back into the session and into
 * verificationMap, and updateStatusViews then redraws the screen from both. Each row launches a
 * child activity through its own result launcher. Every launcher callback reloads all the data,
 * whatever result the child returns, so the screen reflects any change made there.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.SecurityVerificationBean
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.databinding.SecurityCenterBinding
import kotlinx.coroutines.launch
import session.UserSession

/**
 * 安全中心
 */
class SecurityCenterActivity : BaseBindingActivityKT<SecurityCenterBinding>() {
    /**
     * Shared session singleton that holds the bound flags, mobile, email and country code.
     * loadSecurityData also writes each server status into it through saveValue.
     */
    private val securityManager: UserSession = UserSession.getInstance()

    /**
     * Read from the session on each load; phone is passed to the phone verification screen when a
     * phone is already bound.
     */
    private var phone: String? = null
    private var email: String? = null

    /**
     * Maps a verification type such as "SMS_CODE", "EMAIL_CODE" or "GOOGLE_AUTH" to a status such
     * as "ON", "OFF" or "BIND". It is lateinit: onCreate assigns it through loadSecurityData
     * before onResume first reads it in updateStatusViews.
     */
    private lateinit var verificationMap: HashMap<String, String>

    /**
     * The launchers are created in property initializers so they are registered before the
     * activity reaches STARTED, which the Activity Result API requires. Registering them later,
     * for example inside a click handler, would throw.
     */
    private val paymentPasswordLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult -> this.onPaymentPasswordResult(result) })

    private val loginPasswordLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult -> this.onLoginPasswordResult(result) })

    private val googleAuthLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult -> this.onGoogleAuthResult(result) })

    private val emailLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult -> this.onEmailResult(result) })

    private val phoneLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult -> this.onPhoneResult(result) })



    /**
     * Runs in two phases: a synchronous read of cached session values, then a network refresh that
     * overwrites them. Until the request returns, the screen shows the cached map.
     */
    private fun loadSecurityData() {
        phone = securityManager.getMobile()
        email = securityManager.getEmail()
        verificationMap = securityManager.getVerificationMap()

        // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed and the
        // callback never touches a dead binding.
        lifecycleScope.launch {
            var result: Result<List<SecurityVerificationBean>>? =
                RetrofitClient.instance.request { it.getUserSecurityStatus() }
            if (result != null) {
                if (result.isSuccess) {
                    val list = result.getOrThrow()
                    // The map is cleared before refilling so that types missing from the response
                    // are dropped. If the list repeats a type, the later item wins, both in the
                    // map and in the session.
                    verificationMap.clear()
                    for (item in list) {
                        securityManager.saveValue(item.type, item.status)
                        verificationMap.put(item.type, item.status)
                    }
                    updateStatusViews()
                }
                // exceptionOrNull is null on success, so the toast appears only when the request
                // failed. A null result produces no toast and no redraw.
                result.exceptionOrNull()?.let { throwable ->
                    showToast(throwable.message)
                }
            }

        }
    }

    /**
     * Draws in two passes: first from the session's bound flags, then from verificationMap. Every
     * branch of the second pass sets the status text, so for text the map always wins. Indicators
     * are not set in every branch, though. With EMAIL_CODE equal to "BIND", the email indicator
     * keeps whatever the isEmailBound pass chose.
     */
    private fun updateStatusViews() {
        // 更新手机状态
        if (securityManager.isPhoneBound()) {
            binding!!.tvPhoneStatus.setText(R.string.account_seted2)
        } else {
            binding!!.tvPhoneStatus.setText(R.string.user_set_bound_phone_tip) // 未绑定
        }

        // 更新邮箱状态
        if (securityManager.isEmailBound()) {
            binding!!.tvEmailStatus.setText(R.string.account_seted2)
            binding!!.emailUnsetIndicator.visibility = View.GONE
        } else {
            binding!!.tvEmailStatus.setText(R.string.user_set_bound_email_tip) // 未绑定
            binding!!.emailUnsetIndicator.visibility = View.VISIBLE
        }

        // 更新Google身份验证器状态
        if (securityManager.isGoogleBound()) {
            binding!!.tvGoogleStatus.setText(R.string.account_seted2)
            binding!!.googleUnsetIndicator.visibility = View.GONE
        } else {
            binding!!.tvGoogleStatus.setText(R.string.user_set_bound_phone_tip) // 未绑定
            binding!!.googleUnsetIndicator.visibility = View.VISIBLE
        }

        // Example: if isPhoneBound is true but SMS_CODE is "OFF", the first pass writes
        // account_seted2 and this block replaces it with security_stage_unopened.
        var tem: String? = verificationMap.get("SMS_CODE")
        if ("ON" == tem) {
            binding!!.tvPhoneStatus.setText(R.string.security_stage_opened) //状态:已开启
        } else if ("OFF" == tem) {
            binding!!.tvPhoneStatus.setText(R.string.security_stage_unopened) //状态:未开启
        } else if ("BIND" == tem) {
            binding!!.tvPhoneStatus.setText(R.string.account_seted2) //状态:已绑定
        } else {
            binding!!.tvPhoneStatus.setText(R.string.user_set_bound_phone_tip) //未绑定
        }


        tem = verificationMap.get("EMAIL_CODE")
        if ("ON" == tem) {
            binding!!.tvEmailStatus.setText(R.string.security_stage_opened) //状态:已开启
            binding!!.emailUnsetIndicator.visibility = View.GONE
        } else if ("OFF" == tem) {
            binding!!.tvEmailStatus.setText(R.string.security_stage_unopened) //状态:未开启
            binding!!.emailUnsetIndicator.visibility = View.VISIBLE
        } else if ("BIND" == tem) {
            binding!!.tvEmailStatus.setText(R.string.account_seted2) //状态:已绑定
        } else {
            binding!!.tvEmailStatus.setText(R.string.user_set_bound_email_tip) //未绑定
            binding!!.emailUnsetIndicator.visibility = View.VISIBLE
        }

        // Only "BIND" counts as set for Google auth. Any other value, or a missing key, shows the
        // unset indicator.
        tem = verificationMap.get("GOOGLE_AUTH")
        if ("BIND" == tem) {
            binding!!.tvGoogleStatus.setText(R.string.account_seted2) //状态:已绑定
            binding!!.googleUnsetIndicator.visibility = View.GONE
        } else {
            binding!!.tvGoogleStatus.setText(R.string.user_set_bound_email_tip) //未绑定
            binding!!.googleUnsetIndicator.visibility = View.VISIBLE
        }
        // 设置点击监听
        binding!!.layoutPhone.setOnClickListener(
            View.OnClickListener { view: View? -> this.onPhoneBindClick(view) })
        binding!!.layoutEmail.setOnClickListener(
            View.OnClickListener { view: View? -> this.onEmailBindClick(view) })
        binding!!.layoutGoogleAuth.setOnClickListener(
            View.OnClickListener { view: View? -> this.onGoogleAuthClick(view) })
        binding!!.layoutPaymentPassword.setOnClickListener(
            View.OnClickListener { view: View? -> this.onPaymentPasswordClick(view) })
        binding!!.layoutLoginPassword.setOnClickListener(
            View.OnClickListener { view: View? -> this.onLoginPasswordClick(view) })

        // Badge visibility is applied in a separate coroutine. It can therefore change after the
        // status texts are already drawn.
        lifecycleScope.launch {
            if (UserDataStore.isBadge2Shown()) {
                binding!!.viewBadge2.visibility = View.VISIBLE
            } else {
                binding!!.viewBadge2.visibility = View.GONE
            }

            if (UserDataStore.isBadgeShown()) {
                binding!!.viewBadge.visibility = View.VISIBLE
            } else {
                binding!!.viewBadge.visibility = View.GONE
            }
        }
    }

    private fun onPhoneResult(result: ActivityResult?) {
        // 手机绑定/解绑结果
        loadSecurityData()
    }

    /**
     * An unbound phone opens the phone screen in "UNBIND" mode with no number or country. A bound
     * phone passes the current SMS_CODE status, which is null if the server never reported one,
     * along with the cached phone and the session's country code.
     */
    private fun onPhoneBindClick(v: View?) {
        val verified = securityManager.isPhoneBound()
        val i: Intent?

        if (!verified) {
            // 未绑定，进入绑定流程
            i = OperationPhoneValidationActivity.createPhoneIntent(
                this,
                "UNBIND",
                null, null
            )
        } else {
            // 已验证，跳转到验证
            i = OperationPhoneValidationActivity.createPhoneIntent(this, verificationMap["SMS_CODE"], phone, securityManager.getCountryCode())
        }
        phoneLauncher.launch(i)
    }

    private fun onEmailResult(result: ActivityResult) {
        loadSecurityData()
        // 邮箱绑定/解绑结果
    }


    private fun onEmailBindClick(v: View?) {
        val i: Intent?
        if (!securityManager.isEmailBound()) {
            // 未绑定，进入绑定页面
            i = Intent(this, InputBindEmailActivity::class.java)
        } else {
            // 已绑定，进入验证页面
            var mode = verificationMap["EMAIL_CODE"]
            // A bound email with no EMAIL_CODE entry is treated as verification "OFF", so the
            // switch screen always gets a mode.
            if(mode==null){
                mode = "OFF"
            }
            i = SwitchEmailVerifyActivity.createIntent(this, mode)
        }
        emailLauncher.launch(i)
    }
    private fun onGoogleAuthResult(result: ActivityResult?) {
        // Google验证绑定/解绑结果
        loadSecurityData()
    }

    private fun onGoogleAuthClick(v: View?) {
        val verified = securityManager.isGoogleBound()
        // The session's Google bound flag is passed to the child screen as the string "BIND" or
        // "UNBIND".
        val i = OperationGoogleValidationActivity.createIntent(
            this,
            if (verified) "BIND" else "UNBIND"
        )
        googleAuthLauncher.launch(i)
    }

    private fun onPaymentPasswordResult(result: ActivityResult?) {
        // 支付密码设置/修改结果
        loadSecurityData()
    }

    private fun onPaymentPasswordClick(v: View?) {
        val intent = Intent(
            this,
            PaymentPasswordSettingsActivity::class.java
        )
        paymentPasswordLauncher.launch(intent)
    }

    private fun onLoginPasswordResult(result: ActivityResult?) {
        // 登录密码修改结果
        loadSecurityData()
    }
    private fun onLoginPasswordClick(v: View?) {
        val i = Intent(this, LoginPasswordSettingsActivity::class.java)
        loginPasswordLauncher.launch(i)
    }


    /**
     * Triggers the first load. This also initialises verificationMap before onResume, which
     * follows onCreate, uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadSecurityData()
    }

    /**
     * Redraws from the data already in memory without a network call. Fresh server data arrives
     * only through loadSecurityData, which runs from onCreate and from each result callback.
     */
    override fun onResume() {
        super.onResume()
        updateStatusViews()
    }

}
