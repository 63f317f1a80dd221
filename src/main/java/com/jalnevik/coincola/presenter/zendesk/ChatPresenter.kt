package com.jalnevik.coincola.presenter.zendesk

import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Runs the chat screen's session: sends what the visitor writes and tells the listener, on the
 * main thread, the account, the agent's typing, the chat log and the connection, or that the
 * session did not connect in time.
 */
class ChatPresenter(
    private val helper: ChatSessionHelper,
    listener: ChatEvents.ChatEventListener
) {
    private var listener: ChatEvents.ChatEventListener? = listener
    private val handler = Handler(Looper.getMainLooper())
    private val connectTimeout = Runnable { this.listener?.onServerTimeout() }

    /**
     * Delivered after the caller's current main-thread work, so the screen can finish setting up
     * its views first.
     */
    private fun deliver(action: (ChatEvents.ChatEventListener) -> Unit) {
        handler.post { listener?.let(action) }
    }

    fun start() {
        helper.observe(
            onChatLog = { items -> deliver { it.onChatItemsChanged(items) } },
            onConnection = { connected -> deliver { onConnectionChanged(it, connected) } }
        )
        deliver {
            it.onAccountStatusChanged(helper.account)
            it.onAgentTypingChanged(helper.agentTyping)
            it.onChatItemsChanged(helper.chatLog)
            if (helper.isConnected) {
                it.onConnectionChanged(true)
            } else {
                // No input until the session connects; onServerTimeout if it does not in time.
                it.setInputEnabled(false)
                handler.removeCallbacks(connectTimeout)
                handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
            }
        }
    }

    private fun onConnectionChanged(listener: ChatEvents.ChatEventListener, connected: Boolean) {
        if (connected) handler.removeCallbacks(connectTimeout)
        listener.onConnectionChanged(connected)
    }

    /**
     * Stops following the session; what was not yet delivered is dropped.
     */
    fun stop() {
        helper.stopObserving()
        handler.removeCallbacksAndMessages(null)
    }

    fun sendMessage(text: String) {
        helper.send(text)
    }

    fun sendFile(file: File) {
        helper.send(file)
    }

    fun onDestroy() {
        stop()
        listener = null
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 30_000L
    }
}
