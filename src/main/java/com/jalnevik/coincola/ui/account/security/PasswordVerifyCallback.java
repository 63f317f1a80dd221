/*
 * Handles the reply to an old-password check for VerifyOldPasswordActivity. On success it opens
 * NewPasswordActivity with the owner's actionType and the already encrypted password, then
 * finishes the owner; on failure it shows the error message.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Intent;

import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.utils.ActivityNavigator;

class PasswordVerifyCallback extends ApiCallback<Void, Response<Void>> {
    final String encryptedPassword;
    final VerifyOldPasswordActivity owner;


    PasswordVerifyCallback(final VerifyOldPasswordActivity owner, final String encryptedPassword) {
        super();
        this.owner = owner;
        this.encryptedPassword = encryptedPassword;
    }

    @Override
    public void onResult(Void response) {
        // Both paths close the loading dialog that onNextClick opened.
        owner.dismissLoadingDialog();

        Intent intent = NewPasswordActivity.createIntentWithOldPassword(owner,
                owner.actionType, encryptedPassword);
        ActivityNavigator.start(owner, intent);
        owner.finish();
    }

    @Override
    public void onError(Throwable t) {
        owner.dismissLoadingDialog();
        owner.showToast(t.getMessage());
    }
}
