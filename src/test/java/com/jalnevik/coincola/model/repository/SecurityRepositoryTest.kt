/*
 * Observes the LiveData returned by SecurityRepository.sendEmailVerificationCode with a
 * RequestCallback that records each callback as a string. It then pumps the main looper until
 * "finish" is recorded or ten seconds pass. An address padded with spaces and in mixed case is
 * expected back as a trimmed, lower-case normalized_account. An address without @ is expected to
 * fail with code 1001.
 */
package com.jalnevik.coincola.model.repository

import android.os.Looper
import com.jalnevik.coincola.bean.VerificationCodeResponse
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.model.repository.security.SecurityRepository
import com.jalnevik.coincola.stub.server.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A request observed as LiveData reports its course in order: start, outcome, finish.
 */
@RunWith(RobolectricTestRunner::class)
class SecurityRepositoryTest {

    /**
     * The recorded course is returned even on timeout, so a request that hangs shows up as a list
     * without "finish" instead of blocking the test.
     */
    private fun send(email: String): List<String> {
        val course = mutableListOf<String>()
        SecurityRepository.sendEmailVerificationCode(email, "lot", "output", "token", "1700000000")
            .observeForever(object : RequestCallback<VerificationCodeResponse> {
                override fun onStart() { course += "start" }
                override fun onSuccess(data: VerificationCodeResponse) { course += "sent to ${data.normalized_account}" }
                override fun onFailure(code: Int, message: String, data: VerificationCodeResponse?) { course += "failed $code" }
                override fun onError(e: Throwable) { course += "error $e" }
                override fun onFinish() { course += "finish" }
            })
        val deadline = System.currentTimeMillis() + 10_000
        // LiveData delivers to observers on the main looper, which Robolectric only runs when
        // idled, so the loop idles it and sleeps 10 ms between checks.
        while ("finish" !in course && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return course
    }

    @Test
    fun codeRequestReportsStartOutcomeAndFinish() {
        BackendStandIn.start()
        assertEquals(listOf("start", "sent to ann@example.com", "finish"), send(" Ann@Example.com "))
        assertEquals(listOf("start", "failed 1001", "finish"), send("ann.example.com"))
    }
}
