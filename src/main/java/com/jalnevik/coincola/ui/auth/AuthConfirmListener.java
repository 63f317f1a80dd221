package com.jalnevik.coincola.ui.auth;

import java.util.Map;

/**
 * Receives the codes entered in an AuthDialog, as the request headers that carry them.
 */
public interface AuthConfirmListener {
    void onConfirm(AuthDialog dialog, Map<String, String> headers);
}
