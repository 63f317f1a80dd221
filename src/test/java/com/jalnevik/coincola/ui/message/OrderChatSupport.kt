package com.jalnevik.coincola.ui.message

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.stub.server.AccountEndpoints
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The other side's IM inbox, read as its client reads it (token, connect, poll). */
internal fun inbox(user: String): String {
    val http = OkHttpClient()
    fun post(path: String, key: String, value: String) = http.newCall(Request.Builder().url(ActivityContentHelper.baseUrl() + path)
        .post(FormBody.Builder().add(key, value).build()).build()).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
    val session = post("im/connect", "token", post("im/user/token", "user_id", user).getString("token")).getString("session")
    return http.newCall(Request.Builder().url(ActivityContentHelper.baseUrl() + "im/message/poll?session=$session&since=0&wait=200").build())
        .execute().use { it.body!!.string() }
}

/** A trader signed up on the stand-in under name; the account's token. */
internal fun signUp(name: String): String = AccountEndpoints.signUp(name, "$name@example.com", "secret1")

/** Signs the app in as the account, as its session's prefs keep it. */
internal fun signIn(token: String) = ApplicationProvider.getApplicationContext<Context>()
    .getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).putString("user_id", AccountEndpoints.id(token)).commit()
