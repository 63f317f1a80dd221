/*
 * Shows a dialog that collects one-time codes for two-factor checks, asks the server to send SMS
 * or e-mail codes, and hands the entered codes to a confirm listener. newInstance packs the
 * settings into fragment arguments, and onCreate reads them back into fields. onViewCreated then
 * shows the input for each entry in verifications and wires its send and text-change callbacks.
 * Every input change runs checkCodeInputComplete, which turns on the confirm button only when each
 * required code is filled in. Send requests are tracked in a CompositeDisposable that is cleared
 * when the view is destroyed.
 */
package com.jalnevik.coincola.ui.auth

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.LoginRegisterApi
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.view.VerificationCodeView
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.CodeInputBinding
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import session.UserSession
import org.json.JSONException
import org.json.JSONObject

/**
 * The host must call setAuthConfirmListener and setAuthCancelListener to receive results. Loading
 * state is shown on the confirm button through startLoading and stopLoading.
 */
class CodeInputDialog : AuthDialog() {
    private lateinit var api: LoginRegisterApi
    private var binding: CodeInputBinding? = null
    private var description: String? = null
    /**
     * Only "SMS_CODE", "EMAIL_CODE" and "GOOGLE_AUTH" are acted on. The array stays empty when the
     * arguments carry none.
     */
    private var verifications = arrayOf<String>()
    /**
     * When true, onViewCreated triggers a send for each SMS or e-mail method as soon as the view
     * is built.
     */
    private var automatic: Boolean = false
    private var countryCode: String? = null
    private var mobile: String? = null
    private var email: String? = null
    /**
     * displayMobile and displayEmail are only shown in the labels. mobile, email and countryCode
     * are what the send requests use.
     */
    private var displayMobile: String? = null
    private var displayEmail: String? = null
    /**
     * Not part of the arguments. It is set through setTitle and applied in onViewCreated if it was
     * set before the view existed.
     */
    private var title: String? = null
    private val compositeDisposable = CompositeDisposable()
    private var actionType: String? = null
    private var authCancelListener: AuthCancelListener? = null
    private var authConfirmListener: AuthConfirmListener? = null

    /**
     * This must run while the view exists, since binding is dereferenced with !!. Example: with
     * ["SMS_CODE","GOOGLE_AUTH"], a filled SMS code and an empty TOTP field count 1 of 2, so the
     * button stays disabled. Unknown entries are never counted, so they keep the button off. An
     * empty array gives 0 == 0 and enables it.
     */
    fun checkCodeInputComplete() {
        var filledCount = 0
        for (item in verifications) {
            when (item) {
                "SMS_CODE" -> if (binding!!.smsCode.validateCode.isNotEmpty()) {
                    filledCount++
                }

                "EMAIL_CODE" -> if (binding!!.emailCode.validateCode.isNotEmpty()) {
                    filledCount++
                }

                "GOOGLE_AUTH" -> if (binding!!.etGoogleCode.length() > 0) {
                    filledCount++
                }
            }
        }
        binding!!.btnConfirm.setEnabled(filledCount == verifications.size)
    }

    private fun sendEmailCode() {
        val single: Single<Response<Void?>>

        val isLogin = UserSession.getInstance().isLoggedIn()
        single = if (isLogin) {
            // Only the email-binding action sends the address. Other logged-in actions pass null
            // and leave the target to the server.
            if (actionType == "BINDING_EMAIL") {
                api.post2faEmailCode(email, actionType)
            } else {
                api.post2faEmailCode(null, actionType)
            }
        } else {
            // Logged out without an e-mail address: the code goes to the mobile number
            if (TextUtils.isEmpty(email)) {
                api.post2faCodeByLogout(actionType, "MOBILE", countryCode, mobile, null)
            } else {
                api.post2faEmailCodeByLogout(email, actionType)
            }
        }
        // The subscription is added to compositeDisposable so onDestroyView can dispose it.
        single.compose(RxSchedulers.applySingleAsync()).subscribe(object :
            ApiCallback<Void?, Response<Void?>>() {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            // Success needs no handling; the view's countdown keeps running.
            override fun onResult(data: Void?) {
            }

            // Stopping the countdown on failure lets the user press send again right away.
            override fun onError(throwable: Throwable) {
                throwable.message?.let { showToast(it) }
                binding?.emailCode?.cancelCountdown()
            }
        })
    }

    private fun sendSmsCode() {
        val single: Single<Response<Void?>>

        val isLogin = UserSession.getInstance().isLoggedIn()
        single = if (isLogin) {
            // When logged in, the number and country code are always sent, whatever the action
            // type.
            api.post2faSmsCode(countryCode, mobile, actionType)
        } else {
            // Logged out without a mobile number: the code goes to the e-mail address
            if (TextUtils.isEmpty(mobile)) {
                api.post2faCodeByLogout(actionType, "EMAIL", null, null, email)
            } else {
                api.post2faSmsCodeByLogout(countryCode, mobile, actionType)
            }
        }
        single.compose(RxSchedulers.applySingleAsync()).subscribe(object :
            ApiCallback<Void?, Response<Void?>>() {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onResult(data: Void?) {
            }

            override fun onError(throwable: Throwable) {
                throwable.message?.let { showToast(it) }

                binding?.smsCode?.cancelCountdown()
            }
        })
    }

    /**
     * The host activity must be a BaseActivity. When detached, activity is null and no toast
     * appears.
     */
    private fun showToast(msg: String) {
        (activity as BaseActivity?)?.showToast(msg)
    }

    /**
     * Missing arguments leave the defaults in place: empty verifications, automatic false, and
     * null strings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = RetrofitClient.instance.loginRegisterApi
        val arguments = getArguments()
        if (arguments != null) {
            this.description = arguments.getString(EXTRA_DESCRIPTION)
            this.actionType = arguments.getString(EXTRA_ACTION_TYPE)
            val verificationArray = arguments.getStringArray(EXTRA_VERIFICATIONS)
            if (verificationArray != null) {
                this.verifications = verificationArray
            }

            this.automatic = arguments.getBoolean(EXTRA_AUTOMATIC_SEND, false)
            this.countryCode = arguments.getString(EXTRA_COUNTRY_CODE)
            this.mobile = arguments.getString(EXTRA_MOBILE)
            this.email = arguments.getString(EXTRA_EMAIL)
            this.displayMobile = arguments.getString(EXTRA_DISPLAY_MOBILE)
            this.displayEmail = arguments.getString(EXTRA_DISPLAY_EMAIL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = CodeInputBinding.inflate(inflater, container, false)

        val dialog = getDialog()
        if (dialog != null) {
            // Touching outside does not dismiss the dialog; only a cancel, such as back, reaches
            // the cancel listener.
            dialog.setCanceledOnTouchOutside(false)
            // The page-view event is sent each time the dialog is shown, tagged with the action
            // type.
            dialog.setOnShowListener {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("action_type", actionType)
                    EventTracker.track("2fa_code_page", jsonObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        return binding!!.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!TextUtils.isEmpty(title)) {
            binding!!.tvTitle.text = title
        }
        binding!!.tvDescription.text = description

        binding!!.smsCode.registerLifecycle(viewLifecycleOwner)
        // Each change in the SMS code re-evaluates whether confirm may be enabled.
        binding!!.smsCode.bindValidateCodeChanges(viewLifecycleOwner.lifecycleScope) {
            checkCodeInputComplete()
        }
        binding!!.smsCode
            .onVerificationCodeSendListener = object :
                VerificationCodeView.OnVerificationCodeSendListener {
                // This returns true right after firing the asynchronous request, without waiting
                // for the reply. A failed request is undone later by cancelCountdown in onError.
                override fun canSendCode(): Boolean {
                    try {
                        val jsonObject = JSONObject()
                        jsonObject.put("action_type", actionType)
                        EventTracker.track("2fa_code_sms_click", jsonObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    sendSmsCode()

                    return true
                }
            }
        binding!!.emailCode.registerLifecycle(viewLifecycleOwner)
        binding!!.emailCode.bindValidateCodeChanges(viewLifecycleOwner.lifecycleScope) {
            checkCodeInputComplete()
        }
        binding!!.emailCode
            .onVerificationCodeSendListener = object :
                VerificationCodeView.OnVerificationCodeSendListener {
                // Same flow as the SMS listener, but it sends the e-mail code and tracks the
                // e-mail click event.
                override fun canSendCode(): Boolean {
                    try {
                        val jsonObject = JSONObject()
                        jsonObject.put("action_type", actionType)
                        EventTracker.track("2fa_code_email_click", jsonObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    sendEmailCode()

                    return true
                }
            }
        // Every text change rechecks completeness. The input event is tracked whenever the text
        // length is exactly 6, so it can fire again after editing back to 6 characters.
        binding!!.etGoogleCode.textChangeWithAfter(viewLifecycleOwner.lifecycleScope) {
            val value = it?.toString()
            if (value != null) {
                checkCodeInputComplete()
                if (value.length == 6) {
                    try {
                        val jsonObject = JSONObject()
                        jsonObject.put("action_type", actionType)
                        EventTracker.track("2fa_code_google_input", jsonObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // The button starts disabled until checkCodeInputComplete sees all required codes.
        binding!!.btnConfirm.setEnabled(false)
        // With no confirm listener set, the click does nothing. Otherwise each required code goes
        // into the map under its header name. Example: ["SMS_CODE","EMAIL_CODE"] gives the keys
        // X-SMS-CODE and X-EMAIL-CODE.
        binding!!.btnConfirm.setOnClickListener { clickedView ->
            authConfirmListener?.let { listener ->
                SystemUtils.closeSoftKeyBoard(clickedView)
                val additionalInfo: MutableMap<String?, String?> = HashMap()
                for (item in verifications) {
                    when (item) {
                        "GOOGLE_AUTH" -> {
                            additionalInfo["X-Totp-Password"] =
                                binding!!.etGoogleCode.getText().toString()
                        }

                        "EMAIL_CODE" -> {
                            additionalInfo["X-EMAIL-CODE"] = binding!!.emailCode.validateCode
                        }

                        "SMS_CODE" -> {
                            additionalInfo["X-SMS-CODE"] = binding!!.smsCode.validateCode
                        }
                    }
                }
                listener.onConfirm(this@CodeInputDialog, additionalInfo)
            }
        }

        // Registered on the dialog itself, so cancelling by back press reports this dialog to the
        // listener.
        getDialog()?.setOnCancelListener {
            authCancelListener?.onCancel(this)
        }

        // Only inputs for the listed methods become visible. With automatic set, performSendClick
        // goes through canSendCode and so sends the code at once.
        for (item in verifications) {
            when (item) {
                "SMS_CODE" -> {
                    binding!!.tvMobile.setText(displayMobile)
                    binding!!.tvMobile.setVisibility(View.VISIBLE)
                    binding!!.smsCode.setVisibility(View.VISIBLE)
                    if (automatic) {
                        binding!!.smsCode.performSendClick()
                    }
                }

                "EMAIL_CODE" -> {
                    binding!!.tvEmail.setText(displayEmail)
                    binding!!.tvEmail.setVisibility(View.VISIBLE)
                    binding!!.emailCode.setVisibility(View.VISIBLE)
                    if (automatic) {
                        binding!!.emailCode.performSendClick()
                    }
                }

                "GOOGLE_AUTH" -> {
                    binding!!.tvGoogle.setVisibility(View.VISIBLE)
                    binding!!.etGoogleCode.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Clearing disposes pending send requests so their callbacks are not delivered after the view
     * is gone; the container stays usable for a recreated view.
     */
    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    fun setAuthCancelListener(authCancelListener: AuthCancelListener) {
        this.authCancelListener = authCancelListener
    }

    fun setAuthConfirmListener(authConfirmListener: AuthConfirmListener) {
        this.authConfirmListener = authConfirmListener
    }

    /**
     * Safe to call before or after the view exists: the value is stored for onViewCreated and
     * applied directly when binding is present.
     */
    fun setTitle(title: String) {
        this.title = title
        binding?.tvTitle?.text = title
    }

    /**
     * Both loading calls are no-ops when there is no view.
     */
    override fun startLoading() {
        binding?.btnConfirm?.startLoading()
    }

    override fun stopLoading() {
        binding?.btnConfirm?.stopLoading()
    }

    companion object {
        private const val EXTRA_DESCRIPTION = "description"
        private const val EXTRA_ACTION_TYPE = "action_type"
        private const val EXTRA_VERIFICATIONS = "verifications"
        private const val EXTRA_AUTOMATIC_SEND = "automatic_send"
        private const val EXTRA_COUNTRY_CODE = "country_code"
        private const val EXTRA_MOBILE = "mobile"
        private const val EXTRA_EMAIL = "email"
        private const val EXTRA_DISPLAY_MOBILE = "display_mobile"
        private const val EXTRA_DISPLAY_EMAIL = "display_email"

        /**
         * The title is not an argument; call setTitle on the returned dialog to change it. The
         * automatic flag decides whether codes are sent without a click.
         */
        @JvmStatic
        fun newInstance(
            description: String?, actionType: String, verifications: Array<String>,
            countryCode: String?, mobile: String?, email: String?, displayMobile: String?,
            displayEmail: String?, automatic: Boolean
        ): CodeInputDialog {
            val fragment = CodeInputDialog()
            val args = Bundle()
            args.putString(EXTRA_DESCRIPTION, description)
            args.putString(EXTRA_ACTION_TYPE, actionType)
            args.putStringArray(EXTRA_VERIFICATIONS, verifications)
            args.putString(EXTRA_COUNTRY_CODE, countryCode)
            args.putString(EXTRA_MOBILE, mobile)
            args.putString(EXTRA_EMAIL, email)
            args.putString(EXTRA_DISPLAY_MOBILE, displayMobile)
            args.putString(EXTRA_DISPLAY_EMAIL, displayEmail)
            args.putBoolean(EXTRA_AUTOMATIC_SEND, automatic)
            fragment.setArguments(args)
            return fragment
        }
    }
}
