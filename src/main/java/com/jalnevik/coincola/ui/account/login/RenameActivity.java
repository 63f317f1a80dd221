/*
 * Lets the user change their nickname and sends the new name to the server. onCreate caches the
 * binding and the user API, then initViews fills the field with the current nickname, limits
 * typing to ASCII letters and digits, and re-checks the rules after every edit. updateSubmitState
 * enables the submit button only when the rules pass. A click calls submitRename, which on success
 * updates the shared UserSession and closes with RESULT_OK.
 */
package com.jalnevik.coincola.ui.account.login;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.ResponseException;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.api.UserApi;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.view.ViewUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.trello.rxlifecycle3.android.ActivityEvent;

import com.jalnevik.coincola.databinding.RenameActivityBinding;
import session.UserSession;

/**
 * 重命名
 */
public class RenameActivity extends BaseBindingActivity<RenameActivityBinding> {
    /**
     * Assigned in onCreate before initViews, so every view access below relies on that order.
     */
    private RenameActivityBinding binding;
    private UserApi userApi;

    /**
     * Sends the field's current text as the new name and shows a loading dialog until the call
     * ends.
     */
    private void submitRename() {
        showLoadingDialog();

        String name = binding.nameInput.getText().toString();
        // The request runs through the async scheduler and is bound to DESTROY, so a reply that
        // arrives after the screen is gone never reaches these callbacks.
        userApi.renameUser(name).compose(RxSchedulers.applySingleAsync()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(new ApiCallback<Void, Response<Void>>() {
            @Override
            public void onResult(Void data) {
                // The local session mirrors the server change, and the account is marked as unable
                // to rename again.
                UserSession.getInstance().setNickname(name);
                UserSession.getInstance().setCanRename(false);
                dismissLoadingDialog();
                showToast(getString(R.string.account_rename_toast_successfully));
                // The screen closes 500 ms after the success toast appears, posted on the main
                // looper.
                new Handler(getMainLooper()).postDelayed(this::finishWithResult, 500);
            }

            // RESULT_OK tells the caller that the rename went through.
            private void finishWithResult() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                // Server-side rejections appear under the field itself; any other failure only
                // shows a toast.
                if (e instanceof ResponseException) {
                    binding.nameInputLayout.setError(e.getMessage());
                } else {
                    showToast(e.getMessage());
                }
            }
        });
    }

    /**
     * Fills the field and wires the input rules and the submit click.
     */
    private void initViews() {
        // setText runs before the watcher below is attached, so filling in the current nickname
        // does not call updateSubmitState.
        binding.nameInput.setText(UserSession.getInstance().getNickname());
        // The cursor move is posted so that it runs after the text is laid out, leaving the cursor
        // at the end.
        ViewUtils.postSetSelection(binding.nameInput, binding.nameInput.length());

        binding.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });

        // Only the 26 letters in both cases and the 10 digits can be typed; any other key is
        // dropped.
        binding.nameInput.setKeyListener(new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "qwertyuioplkjhgfdsazxcvbnmQWERTYUIOPLKJHGFDSAZXCVBNM1234567890".toCharArray();
            }

            @Override
            public int getInputType() {
                // The input type reported to the keyboard is the password text variation.
                return EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
            }
        });

        binding.submitButton.setOnClickListener(this::onSubmitClick);
    }

    /**
     * Checks run in order: empty, then leading digit, then length. Examples: "" disables with no
     * error, "9abc" shows tip4, "abc" shows tip3, "abcd" enables submit.
     */
    private void updateSubmitState() {
        CharSequence newNick = binding.nameInput.getText();
        if (newNick.length() == 0) {
            binding.nameInputLayout.setErrorEnabled(false);
            binding.submitButton.setEnabled(false);
        } else {
            String firstChar = newNick.toString().substring(0, 1); //首字母是否为数字
            // firstChar is always exactly one character here, because the empty case was handled
            // above.
            if ("1234567890".contains(firstChar)) {
                binding.nameInputLayout.setErrorEnabled(true);
                binding.nameInputLayout.setError(getString(R.string.nick_set_tip4));
                binding.submitButton.setEnabled(false);
            } else if (newNick.length() < 4) {
                binding.nameInputLayout.setErrorEnabled(true);
                binding.nameInputLayout.setError(getString(R.string.nick_set_tip3));
                binding.submitButton.setEnabled(false);
            } else {
                binding.nameInputLayout.setErrorEnabled(false);
                binding.submitButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();

        // Needed by submitRename, so it must be set before any click can happen.
        userApi = RetrofitClient.getInstance().getUserApi();

        initViews();
    }

    @SensorsDataInstrumented
    private void onSubmitClick(View view) {
        submitRename();
        // Reports the click to the analytics helper after the request has been started.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }
}
