package com.jalnevik.coincola.model.network

import java.io.IOException

/**
 * A request failed because the device has no network; the message is shown to the user.
 */
class NoConnectionException(message: String) : IOException(message)
