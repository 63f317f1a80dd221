/*
 * Runs a live support chat on the Zopim chat SDK. onCreate attaches the lifecycle presenter. It
 * then starts the chat at once for a logged-in user or for a guest with stored visitor info;
 * otherwise it shows SetVisitorInfoFragment, whose callback starts the chat later. startChat
 * resumes the SDK session, or starts a new one if the old one has ended, creates the ChatPresenter
 * once, starts it, and builds the message list and input handling. The view and listener callbacks
 * then update the log, the tip bar, the title, which inputs are enabled and the agent-offline
 * fragment. The presenter is stopped in onStop, on back and on ending the chat, and startChat runs
 * again on restart and on a new intent.
 */
package com.jalnevik.coincola.ui.zendesk.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.zendesk.HotIssueBean;
import com.jalnevik.coincola.di.Injectable;
import com.jalnevik.coincola.lib.utils.PathManager;
import com.jalnevik.coincola.lib.utils.ViewUtils;
import com.jalnevik.coincola.presenter.zendesk.ChatContract;
import com.jalnevik.coincola.presenter.zendesk.ChatEvents;
import com.jalnevik.coincola.presenter.zendesk.ChatLifecyclePresenter;
import com.jalnevik.coincola.presenter.zendesk.ChatPresenter;
import com.jalnevik.coincola.presenter.zendesk.ChatSessionHelper;
import com.jalnevik.coincola.support.BaseObserver;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.support.view.dialog.UnifiedAlertDialog;
import com.jalnevik.coincola.sdk.SdkHelper;
import com.jalnevik.coincola.ui.account.pic.SelectPicActivity;
import com.jalnevik.coincola.ui.zendesk.chat.log.ChatLogAdapter;
import com.jalnevik.coincola.ui.zendesk.chat.log.ChatLogController;
import com.jalnevik.coincola.ui.zendesk.chat.log.ChatLogDataSource;
import com.jalnevik.coincola.ui.zendesk.chat.log.items.HotIssuesRowItem;
import com.jalnevik.coincola.utils.ListPartitioner;
import com.jalnevik.coincola.utils.UriUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.zopim.android.sdk.api.ChatApi;
import com.zopim.android.sdk.api.ZopimChatApi;
import com.zopim.android.sdk.model.Account;
import com.zopim.android.sdk.model.items.AgentTyping;
import com.zopim.android.sdk.model.items.RowItem;

import storage.VisitorInfoStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import com.jalnevik.coincola.databinding.ChatActivityBinding;

import session.UserSession;

public class ChatActivity
        extends BaseBindingActivity<ChatActivityBinding>
        implements Injectable, ChatEvents.ChatEventListener, SetVisitorInfoFragment.ChatVisitorInfoListener,
        ChatContract.ChatView {
    private ChatActivityBinding binding;
    @Inject
    ChatLifecyclePresenter lifecyclePresenter;

    private static final int REQUEST_PICK_IMAGE = 100;
    /**
     * Set by startChat, set again by the image-picker result, and cleared in onDestroy.
     */
    private ChatApi chatApi;

    private SetVisitorInfoFragment visitorInfoFragment;
    private AgentOfflineFragment agentOfflineFragment;

    private ChatLogController chatLogController;

    /**
     * Follows the last account status. While it is true, agent-typing events leave the offline
     * fragment in place and the title shows the online text.
     */
    private boolean agentOffline = false;

    private HotIssuesRowItem hotIssuesItem;
    /**
     * Holds the last non-null item map passed to onChatItemsChanged, so that hot issues arriving
     * later can be shown in front of it.
     */
    private Map<String, RowItem> chatItems;
    private ChatPresenter chatPresenter;

    private void hideTipView() {
        binding.tipView.setVisibility(View.GONE);
        binding.tipView.setText("");
    }

    private void startChat() {
        // Reopening the screen mid-chat resumes that session. Once the session has ended, hasEnded
        // is true and a fresh session is started instead.
        chatApi = ZopimChatApi.resume(this);
        if (chatApi.hasEnded()) {
            chatApi = ZopimChatApi.start(this);
        }
        ChatSessionHelper helper = ChatSessionHelper.create(chatApi, ZopimChatApi.getDataSource());

        // The presenter is built only on the first call and kept across restarts, while start is
        // called on every call.
        if (chatPresenter == null) {
            chatPresenter = new ChatPresenter(helper, this);
        }

        chatPresenter.start();

        setupInputView();
    }

    /**
     * Each call builds a new adapter and a new controller. The two hold references to each other,
     * and the controller is backed by a ChatLogDataSource over the SDK's data source.
     */
    private void setupMessageList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        binding.messageList.setLayoutManager(layoutManager);
        ChatLogAdapter adapter = new ChatLogAdapter(layoutManager);

        chatLogController = new ChatLogController(adapter, new ChatLogDataSource(ZopimChatApi.getDataSource()));
        adapter.setController(chatLogController);
        binding.messageList.setAdapter(adapter);

        binding.messageList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLef, oldTop, oldRight, oldBottom) -> {
            onMessageListLayoutChanged(adapter, v, left, top, right, bottom, oldLef, oldTop, oldRight, oldBottom);
        });
    }

    private void setupInputView() {
        setupMessageList();

        binding.titleBar.getTitleRightText().setOnClickListener(this::showEndChatDialog);

        RxTextView.afterTextChangeEvents(binding.inputEdit)
                .compose(ViewUtils.applyTextWatcher())
                .subscribe(new BaseObserver<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onNext(TextViewAfterTextChangeEvent textViewAfterTextChangeEvent) {
                        // Send is enabled only while the input field contains text.
                        binding.sendButton.setEnabled(binding.inputEdit.getText().toString().length() > 0);
                    }
                });
    }

    private void onMessageListLayoutChanged(ChatLogAdapter mChatLogAdapter, View v, int left, int top, int right, int bottom, int oldLef, int oldTop, int oldRight, int oldBottom) {
        // Keep the latest message visible when the list shrinks, e.g. when the keyboard opens
        if (bottom < oldBottom) {
            // When the keyboard opens, the list's bottom might move from 1800 to 1100, so a scroll
            // is scheduled; when it closes, the list grows and nothing is scrolled. The scroll is
            // posted 100 ms later rather than run inside the layout callback.
            binding.messageList.postDelayed(mChatLogAdapter::scrollToBottom, 100);
        }
    }

    @SensorsDataInstrumented
    private static void dismissEndChatDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
    }

    @SensorsDataInstrumented
    private void endChat(DialogInterface dialog, int which) {
        dialog.dismiss();
        chatApi.endChat();
        chatPresenter.stop();
        finish();
        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
    }

    @SensorsDataInstrumented
    private void showEndChatDialog(View view) {
        new UnifiedAlertDialog.Builder(this)
                .setStyle(0).setMessage(getString(R.string.chat_end_dialog_msg))
                .setTitle(getString(R.string.chat_end_dialog_title))
                .setGravity(Gravity.CENTER)
                .setNegativeButton(R.string.cancel, ChatActivity::dismissEndChatDialog)
                .setPositiveButton(R.string.chat_end, this::endChat)
                .create();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onToolbarBackClicked(View v) {
        onBackPressed();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void sendMessage(View v) {
        // When the session has ended, nothing is sent and the typed text stays in the field. The
        // tip explains why, and endChat is called on the SDK session.
        if (chatApi.hasEnded()) {
            showTip(getString(R.string.chat_session_end_tip));
            chatApi.endChat();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }
        chatPresenter.sendMessage(binding.inputEdit.getText().toString());
        // The field is cleared only after its text has been handed to the presenter.
        binding.inputEdit.setText("");
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void pickImage(View v) {
        startActivityForResult(
                SelectPicActivity.newIntent(this, false)
                , REQUEST_PICK_IMAGE);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * The null check covers fragments that were never created, such as an ONLINE status arriving
     * before any OFFLINE one. commitAllowingStateLoss lets the change run even after the state has
     * been saved, where commit would throw.
     */
    private void removeFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * replace swaps out whatever is in the container, so the offline fragment can take the place
     * of the visitor info form.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

    private void showTip(String tip) {
        binding.tipView.setVisibility(View.VISIBLE);
        binding.tipView.setText(tip);
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            this.showLoadingDialog();
        } else {
            this.dismissLoadingDialog();
        }
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onAccountStatusChanged(Account account) {
        // A null status is ignored, and any status other than OFFLINE or ONLINE leaves the screen
        // as it is.
        if (account.getStatus() == null) {
            return;
        }
        switch (account.getStatus()) {
            case OFFLINE:
                agentOffline = true;
                if (agentOfflineFragment == null) {
                    // Created once, on the first OFFLINE status, and reused on later OFFLINE
                    // events.
                    agentOfflineFragment = new AgentOfflineFragment();
                }
                showFragment(agentOfflineFragment);
                break;
            case ONLINE:
                agentOffline = false;
                removeFragment(agentOfflineFragment);
                break;
            default:
                break;
        }

    }

    @Override
    public void onVisitorInfoSubmitted() {
        // Called by the visitor info form after it has set and saved the info.
        removeFragment(visitorInfoFragment);
        startChat();
    }

    @Override
    public void onHotIssuesLoaded(List<HotIssueBean.HotArticles> articles) {
        hotIssuesItem = new HotIssuesRowItem(new ArrayList<>(articles));
        // Re-renders the last known items with the hot issues row in front. chatItems may still be
        // null at this point, and the log may not be set up yet.
        onChatItemsChanged(chatItems);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE) {
                // The session is read again because it may have ended while the picker was open.
                // If it has ended, the tip is shown and the image is not sent.
                chatApi = ZopimChatApi.resume(this);
                if (chatApi.hasEnded()) {
                    showTip(getString(R.string.chat_session_end_tip));
                    chatApi.endChat();
                    return;
                }
                Uri imageUri = data.getParcelableExtra("image_uri");
                if (imageUri != null) {
                    // If compression returns null, the picked image is copied unchanged into a
                    // temp file named after the current time in milliseconds. If that copy also
                    // gives null, nothing is sent.
                    File scale = ListPartitioner.INSTANCE.compressImage(imageUri, 200);
                    if (scale == null) {
                        File copy = new File(PathManager.getTempPath(),
                                System.currentTimeMillis() + "");
                        scale = UriUtils.INSTANCE.copyToFile(imageUri, copy);
                    }
                    if (scale != null) {
                        chatPresenter.sendFile(scale);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // chatPresenter is still null when back is pressed on the visitor info form, before any
        // chat has started.
        super.onBackPressed();
        if (chatPresenter != null) {
            chatPresenter.stop();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();

        // The view is attached before startChat and loadData, which are the first calls that can
        // report back to it.
        lifecyclePresenter.attachView(this);
        // Logged-in users skip the visitor info form. A guest skips it only when the stored info
        // is non-empty, and that info is applied to the SDK first.
        if (UserSession.getInstance().isLoggedIn()) {
            startChat();
        } else {
            if (!TextUtils.isEmpty(VisitorInfoStore.getVisitorInfo())) {
                SdkHelper.setVisitorInfo(VisitorInfoStore.getVisitorInfo());
                startChat();
            } else {
                visitorInfoFragment = new SetVisitorInfoFragment();
                visitorInfoFragment.setChatVisitorInfoListener(this);
                showFragment(visitorInfoFragment);
            }
        }
        lifecyclePresenter.loadData();

        // The end-chat action stays hidden until onConnectionChanged reports a connection.
        binding.titleBar.getTitleRightText().setVisibility(View.INVISIBLE);

        binding.titleBar.setOnBackClickListener(this::onToolbarBackClicked);
        binding.sendButton.setOnClickListener(this::sendMessage);
        binding.pickImageButton.setOnClickListener(this::pickImage);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: drop the SDK handle, destroy and release the presenter, then detach the
        // view before the base class runs.
        chatApi = null;
        if (chatPresenter != null) {
            chatPresenter.onDestroy();
            chatPresenter = null;
        }
        lifecyclePresenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs startChat again, which starts the presenter once more.
        startChat();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        startChat();
    }

    @Override
    protected void onStop() {
        // Runs on every stop, so a backgrounded screen has its presenter stopped until onRestart
        // calls startChat.
        super.onStop();
        if (this.chatPresenter != null) {
            this.chatPresenter.stop();
        }
    }

    @Override
    public void onServerTimeout() {
        // Unlike setInputEnabled, this also disables the send button. The tip stays until a later
        // connection change hides it.
        binding.pickImageButton.setEnabled(false);
        binding.inputEdit.setEnabled(false);
        binding.sendButton.setEnabled(false);
        binding.tipView.setVisibility(View.VISIBLE);
        binding.tipView.setText(R.string.liveness_server_timeout);
    }

    @Override
    public void onChatItemsChanged(Map<String, RowItem> items) {
        // A null map keeps the previous items, as when onHotIssuesLoaded calls this before any
        // chat items have arrived.
        if (items != null) {
            this.chatItems = items;
        }
        // Hot issues can arrive while a guest is still giving visitor info: the log is shown once
        // startChat has set it up, with the hot issues row in front.
        if (chatLogController == null) {
            return;
        }
        if (hotIssuesItem != null) {
            // LinkedHashMap keeps insertion order, so the hot issues row comes first. If items is
            // null, that row is the only one shown.
            Map<String, RowItem> rowItemMap = new LinkedHashMap<>();
            rowItemMap.put(hotIssuesItem.getId(), hotIssuesItem);
            if (items != null) {
                rowItemMap.putAll(items);
            }
            chatLogController.updateItems(rowItemMap);
        } else {
            chatLogController.updateItems(items);
        }
    }

    @Override
    public void onAgentTypingChanged(AgentTyping agentTyping) {
        // A typing event while the status is not OFFLINE sets the typing title and removes the
        // offline fragment if it is shown. Any other event sets the online title.
        if (agentTyping.isTyping() && !agentOffline) {
            binding.titleBar.setTextCenter(getString(R.string.chat_agent_typing));
            removeFragment(agentOfflineFragment);
        } else {
            binding.titleBar.setTextCenter(getString(R.string.chat_online));
        }
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        // The send button is left to the text watcher and to onServerTimeout.
        binding.pickImageButton.setEnabled(enabled);
        binding.inputEdit.setEnabled(enabled);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Losing the connection disables image picking and typing, hides the end-chat action and
        // shows the failure tip. Reconnecting reverses all three.
        setInputEnabled(connected);
        if (connected) {
            hideTipView();
            binding.titleBar.getTitleRightText().setVisibility(View.VISIBLE);
        } else {
            binding.titleBar.getTitleRightText().setVisibility(View.INVISIBLE);
            showTip(getString(R.string.chat_connection_failure));
        }
    }
}
