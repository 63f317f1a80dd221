package com.jalnevik.coincola.ui.account.login

/**
 * The sign-in host's third-party sign-in (platform "Google"), started from its login and register
 * pages; refCode is the referral code a new account is opened with.
 */
interface OAuthListener {
    fun loginWithPlatform(platform: String, refCode: String?)
}
