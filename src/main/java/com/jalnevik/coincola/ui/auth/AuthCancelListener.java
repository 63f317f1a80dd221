package com.jalnevik.coincola.ui.auth;

/**
 * Told when an AuthDialog is left without confirming.
 */
public interface AuthCancelListener {
    void onCancel(AuthDialog dialog);
}
