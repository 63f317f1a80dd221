/*
 * Dialog shown in place of a code-entry dialog when the required verification cannot be completed
 * here; its button sends the user to the account upgrade screen. It has no loading state, so
 * startLoading and stopLoading do nothing. The optional cancel listener is notified whenever the
 * dialog is dismissed.
 */
package com.jalnevik.coincola.ui.auth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnevik.coincola.utils.ActivityNavigator;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import com.jalnevik.coincola.databinding.AlertUpgradeDialogBinding;

/**
 * 提醒升级账户的验证弹框
 */
public class AlertUpgradeDialog extends AuthDialog {
    private AuthCancelListener authCancelListener;
    private AlertUpgradeDialogBinding binding;

    @Override
    public void startLoading() {

    }

    @Override
    public void stopLoading() {

    }

    public void setAuthCancelListener(AuthCancelListener authCancelListener) {
        this.authCancelListener = authCancelListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The title bar is removed and outside taps are ignored, so only the button or another
        // dismissal path closes the dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        binding = AlertUpgradeDialogBinding.inflate(LayoutInflater.from(getContext()), container, false);

        initView();
        return binding.getRoot();
    }

    private void initView() {
        binding.upgradeButton.setOnClickListener(view -> {
            // Dismisses and notifies the listener first, then opens the upgrade screen with the
            // dialog's context.
            dismiss();
            if (null != authCancelListener) {
                authCancelListener.onCancel(AlertUpgradeDialog.this);
            }
            ActivityNavigator.navigateToUpgrade(getContext());
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the back key, so the caller hears about each close.
        if (null != authCancelListener) {
            authCancelListener.onCancel(AlertUpgradeDialog.this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // With no window the dialog keeps its default placement.
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.CENTER);
        // Centred, full width, and only as tall as its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
