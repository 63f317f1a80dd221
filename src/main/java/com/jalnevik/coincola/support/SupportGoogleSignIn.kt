package com.jalnevik.coincola.support

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.jalnevik.coincola.R

/**
 * Sign-in with a Google account: the account's email and an id token for the app's backend
 * (issued for the web client id of the google_web_client_id setting).
 */
class SupportGoogleSignIn private constructor() {

    fun createClient(activity: Activity): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.google_web_client_id))
            .requestEmail()
            .build()
        return GoogleSignIn.getClient(activity, options)
    }

    companion object {
        private val signIn: SupportGoogleSignIn by lazy { SupportGoogleSignIn() }

        @JvmStatic
        fun getInstance(): SupportGoogleSignIn = signIn
    }
}
