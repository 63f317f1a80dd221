/*
 * Keeps one OkHttp WebSocket shared by all market subscriptions. The subscription map and the
 * current socket are guarded by the instance's monitor. subscribe and unsubscribe are
 * synchronized, and the listener callbacks, which run on OkHttp's threads, lock the same object.
 * Callbacks compare their socket with the current one, so a replaced socket cannot open a second
 * connection.
 */
package com.jalnevik.coincola.model.repository.exchange

import com.fasterxml.jackson.databind.JsonNode
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.ws.request.WsBaseRequest
import com.jalnevik.coincola.support.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The market-data WebSocket. It opens with the first subscription and closes with the last; each
 * opening sends every live subscription again, and a broken connection is reopened after
 * RECONNECT_MS while any subscription remains. Pushes ({channel, data}) go out on messages.
 */
internal class MarketDataSocket(private val client: OkHttpClient, private val url: () -> String) {

    /**
     * Holds live subscribe requests by key, and a repeated key replaces its request. Insertion
     * order is the order in which requests are resent on reopening.
     */
    private val subscriptions = LinkedHashMap<String, WsBaseRequest>()

    /**
     * Null while closed or waiting to reconnect.
     */
    private var socket: WebSocket? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The extra buffer lets tryEmit return at once on OkHttp's reader thread. Once 64 pushes wait
     * on a slow collector, further pushes are dropped, and with no collector they are discarded.
     */
    private val pushes = MutableSharedFlow<JsonNode>(extraBufferCapacity = 64)

    val messages: SharedFlow<JsonNode> = pushes

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                pushes.tryEmit(JsonUtils.mapper.readTree(text))
            } catch (e: Exception) {
                Logger.e(TAG, "bad push: %s", e.message)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with normal closure code 1000.
            webSocket.close(1000, null)
            // Only the current socket is cleared. A close from a socket no longer current stops
            // here without a retry.
            val current = synchronized(this@MarketDataSocket) {
                (socket === webSocket).also { if (it) socket = null }
            }
            if (!current) return
            scope.launch {
                // Reopens after 3000 ms only if nothing reopened meanwhile and subscriptions
                // remain.
                delay(RECONNECT_MS)
                synchronized(this@MarketDataSocket) {
                    if (socket == null && subscriptions.isNotEmpty()) open()
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.e(TAG, "socket failed: %s", t.message)
            synchronized(this@MarketDataSocket) {
                if (socket === webSocket) socket = null
            }
            // Unlike onClosing, this schedules a retry even for a stale socket; the check after
            // the delay stops it from opening a second one.
            scope.launch {
                delay(RECONNECT_MS)
                synchronized(this@MarketDataSocket) {
                    if (socket == null && subscriptions.isNotEmpty()) open()
                }
            }
        }
    }

    /**
     * Keeps request (a subscribe) under key and sends it.
     */
    @Synchronized
    fun subscribe(key: String, request: WsBaseRequest) {
        subscriptions[key] = request
        val open = socket
        // The first subscription opens the socket, and open() sends every stored request, this one
        // included, so it is not sent twice.
        if (open == null) open() else open.send(JsonUtils.toJson(request)!!)
    }

    /**
     * Drops the subscription under key, sending request (its unsubscribe).
     */
    @Synchronized
    fun unsubscribe(key: String, request: WsBaseRequest) {
        // An unknown key sends nothing, so a repeated unsubscribe is ignored.
        if (subscriptions.remove(key) == null) return
        socket?.send(JsonUtils.toJson(request)!!)
        if (subscriptions.isEmpty()) {
            // Clearing socket here makes a later onClosing see a stale socket and skip
            // reconnecting.
            socket?.close(1000, null)
            socket = null
        }
    }

    /**
     * OkHttp queues what is sent before the handshake ends.
     */
    private fun open() {
        // url is called on each opening, so a changed address takes effect at the next reconnect.
        val opened = client.newWebSocket(Request.Builder().url(url()).build(), listener)
        socket = opened
        // Resending every stored request is what restores the feeds after a reconnect.
        subscriptions.values.forEach { opened.send(JsonUtils.toJson(it)!!) }
    }

    companion object {
        private const val TAG = "MarketDataSocket"
        private const val RECONNECT_MS = 3000L
    }
}
