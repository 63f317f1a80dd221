package com.jalnevik.coincola.sdk

import io.rong.imlib.RongIMClient

/**
 * Told, on the main thread, each change of the IM connection while it is ImSdkHub's listener.
 */
interface ImConnectionListener {

    fun onConnectionStatusChanged(status: RongIMClient.ConnectionStatusListener.ConnectionStatus)
}
