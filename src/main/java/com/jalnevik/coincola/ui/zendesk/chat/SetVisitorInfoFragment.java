/*
 * Collects visitor info from a guest before the chat can start. The submit button is enabled only
 * while the field has text. On submit, the text is handed to SdkHelper and saved through
 * VisitorInfoStore, so a later chat can skip this form. The listener is then told; in ChatActivity
 * this removes the form and starts the chat.
 */
package com.jalnevik.coincola.ui.zendesk.chat;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jalnevik.coincola.lib.utils.ViewUtils;
import com.jalnevik.coincola.sdk.SdkHelper;
import com.jalnevik.coincola.support.BaseObserver;
import com.jalnevik.coincola.support.base.BaseBindingFragment;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import storage.VisitorInfoStore;

import com.jalnevik.coincola.databinding.SetVisitorInfoFragmentBinding;

public class SetVisitorInfoFragment extends BaseBindingFragment<SetVisitorInfoFragmentBinding> {

    private SetVisitorInfoFragmentBinding binding;
    private ChatVisitorInfoListener chatVisitorInfoListener;

    public interface ChatVisitorInfoListener {
        void onVisitorInfoSubmitted();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding = getBinding();

        RxTextView.afterTextChangeEvents(binding.visitorInfoEdit)
                .compose(ViewUtils.applyTextWatcher())
                .subscribe(new BaseObserver<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onNext(TextViewAfterTextChangeEvent textViewAfterTextChangeEvent) {
                        // The length is not trimmed, so a field holding only spaces still enables
                        // submit.
                        binding.submitButton.setEnabled(binding.visitorInfoEdit.getText().toString().length() > 0);
                    }
                });

        binding.submitButton.setOnClickListener(currentView -> {
            // The info is set and saved before the listener fires, so it is already in place when
            // the listener starts the chat.
            SdkHelper.setVisitorInfo(binding.visitorInfoEdit.getText().toString());
            VisitorInfoStore.saveVisitorInfo(binding.visitorInfoEdit.getText().toString());
            // With no listener set, submitting only applies and stores the info, and the form
            // stays on screen.
            if (chatVisitorInfoListener != null) {
                chatVisitorInfoListener.onVisitorInfoSubmitted();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(currentView);
        });
    }

    public void setChatVisitorInfoListener(ChatVisitorInfoListener chatVisitorInfoListener) {
        this.chatVisitorInfoListener = chatVisitorInfoListener;
    }
}
