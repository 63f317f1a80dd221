package com.jalnevik.coincola.model.network.retrofit

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.module.kotlin.readValue
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.security.VerificationBean
import com.jalnevik.coincola.model.network.retrofit.response.Response as ApiEnvelope
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.ui.auth.AuthCancelListener
import com.jalnevik.coincola.ui.auth.AuthConfirmListener
import com.jalnevik.coincola.ui.auth.AuthDialog
import java.util.concurrent.CountDownLatch
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The two-factor flow of the requests that carry X-CodeInputDesc (the string resource that tells
 * the user what the codes are for): when the server answers 1050 with the verifications it wants,
 * the screen in front shows an AuthDialog, and the request is sent again with the entered codes
 * as headers. Leaving the dialog hands the 1050 answer to the caller. X-CodeSendAuto sends the
 * codes when the dialog opens; NotGo2FA and the face challenge's X-FaceChallengeDesc are the
 * app's own headers too and do not go out.
 */
class TwoFactorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val description = request.header("X-CodeInputDesc")?.toIntOrNull()
        val autoSend = request.header("X-CodeSendAuto").toBoolean()
        val sent = request.newBuilder().removeHeader("X-CodeInputDesc").removeHeader("X-CodeSendAuto")
            .removeHeader("X-FaceChallengeDesc").removeHeader("NotGo2FA").build()
        val response = chain.proceed(sent)
        if (description == null || response.code != 200) {
            return response
        }
        val envelope = try {
            JsonUtils.mapper.readValue<ApiEnvelope<VerificationBean>>(response.peekBody(1L shl 20).string())
        } catch (e: Exception) {
            return response
        }
        val verification = envelope.data
        if (envelope.success || envelope.code != CODE_VERIFY || verification?.validations == null) {
            return response
        }
        val headers = ask(verification, description, autoSend) ?: return response
        response.close()
        val retry = sent.newBuilder()
        headers.forEach { (name, value) -> retry.header(name, value) }
        return chain.proceed(retry.build())
    }

    /** Shows the dialog on the screen in front and waits for its codes; null when it is left. */
    private fun ask(verification: VerificationBean, description: Int, autoSend: Boolean): Map<String, String>? {
        val done = CountDownLatch(1)
        var codes: Map<String, String>? = null
        Handler(Looper.getMainLooper()).post {
            val activity = ColaApplication.getApplication().getCurrentActivity() as? FragmentActivity
            if (activity == null || activity.supportFragmentManager.isStateSaved) {
                done.countDown()
                return@post
            }
            AuthDialog.Builder()
                .setActionAndValidations(verification.action_type, verification.validations)
                .setDescription(activity.getString(description))
                .setAutoSend(autoSend)
                .setMobile(verification.country_code, verification.mobile, verification.mobile)
                .setEmail(verification.email, verification.email)
                .setRemainingTimes(verification.remaining_times)
                .setVerifiedActionNumber(verification.verified_action_number)
                .setFaceChallengeRequestId(verification.face_challenge_request_id)
                .setConfirmListener(AuthConfirmListener { dialog, headers ->
                    codes = headers
                    dialog.dismiss()
                    done.countDown()
                })
                .setCancelListener(AuthCancelListener { done.countDown() })
                .build()
                .show(activity.supportFragmentManager, "auth")
        }
        done.await()
        return codes
    }

    companion object {
        /** The server's answer when a request needs the user's verification codes. */
        const val CODE_VERIFY = 1050
    }
}
