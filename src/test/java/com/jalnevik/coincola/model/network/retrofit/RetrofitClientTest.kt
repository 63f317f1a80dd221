/*
 * Checks how RetrofitClient surfaces BackendStandIn's answers on both request styles. On the
 * coroutine path, request returns a Result. A success envelope yields its data, a failed envelope
 * becomes ApiResponseException with the server's code and message, and an HTTP error becomes
 * CCHttpException carrying the status and the server's message. On the Rx path, an ApiCallback
 * gets onResult for success and a ResponseException in onError for a failed envelope.
 */
package com.jalnevik.coincola.model.network.retrofit

import com.jalnevik.coincola.model.network.retrofit.adapter.CCHttpException
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.WalletEndpoints
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {

    /**
     * A getter, so every use reads the current RetrofitClient.instance.
     */
    private val client get() = RetrofitClient.instance

    @Before
    fun startBackend() {
        BackendStandIn.start()
    }

    @Test
    fun successEnvelopeYieldsItsData() = runBlocking {
        // request accepts the call both as a receiver lambda and through it. Each call is expected
        // to get a new ticket id, so the two ids differ.
        val first = client.request { getTicketId() }!!.getOrThrow()
        val second = client.request { it.getTicketId() }!!.getOrThrow()
        assertTrue(first.isAvailable)
        assertNotEquals(first.ticket_id, second.ticket_id)
    }

    @Test
    fun failedEnvelopeIsApiResponseExceptionOnCoroutinePath() = runBlocking {
        // With the OTC BTC balance set to 0, a transfer of 1 BTC fails with code 20001 and the
        // balance in the message.
        WalletEndpoints.setBalance("OTC:BTC", "0")
        val result = client.request { walletAssetTransfer("BTC", "1", "OTC_TO_EXCHANGE", null, null) }!!
        val error = result.exceptionOrNull() as ApiResponseException
        assertEquals(20001, error.getResponseCode())
        assertEquals("Insufficient BTC balance: 0 available", error.message)
    }

    @Test
    fun failedEnvelopeIsResponseExceptionOnRxPath() {
        val outcomes = mutableListOf<Any?>()
        val callback = object : ApiCallback<Void?, Response<Void?>?>() {
            override fun onResult(data: Void?) {
                outcomes += "trusted"
            }

            override fun onError(e: Throwable) {
                outcomes += e
            }
        }
        // The same callback is subscribed twice: the first trust succeeds, the second finds the
        // user already trusted. outcomes therefore holds a string and then an exception.
        repeat(2) { client.userApi.setTrustUser("u7").subscribe(callback) }
        assertEquals("trusted", outcomes[0])
        val error = outcomes[1] as ResponseException
        assertEquals(3101, error.code)
        assertEquals("User u7 is already trusted", error.message)
    }

    @Test
    fun httpErrorIsCCHttpExceptionWithServerMessage() = runBlocking {
        // Order 42 is unknown to BackendStandIn, which answers HTTP 404 with a message that
        // becomes the exception message.
        val error = client.request { getOrderDetailByOrderId("42") }!!.exceptionOrNull() as CCHttpException
        assertEquals(404, error.code())
        assertEquals("Trade 42 not found", error.message)
    }
}
