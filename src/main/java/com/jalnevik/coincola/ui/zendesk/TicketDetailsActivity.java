/*
 * Shows one support ticket's comments and lets the user add text or image comments and mark the
 * ticket as resolved, all through TicketPresenter. The ticket arrives as a Parcelable extra
 * written by createIntent; onCreate reads it, builds the list, attaches the presenter and loads
 * comments. Presenter callbacks refresh the ticket, replace or append comments and report messages
 * and loading state. A picked image is sent at once as a comment with no text, and RESULT_OK is
 * set whenever the ticket or comments load so the launching screen gets that result.
 */
package com.jalnevik.coincola.ui.zendesk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.zendesk.CommentUIBean;
import com.jalnevik.coincola.bean.zendesk.CommentUIListBean;
import com.jalnevik.coincola.bean.zendesk.TicketBean;
import com.jalnevik.coincola.di.Injectable;
import com.jalnevik.coincola.lib.utils.PathManager;
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions;
import com.jalnevik.coincola.presenter.zendesk.TicketContract;
import com.jalnevik.coincola.presenter.zendesk.TicketPresenter;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.support.view.dialog.UnifiedAlertDialog;
import com.jalnevik.coincola.ui.account.pic.SelectPicActivity;
import com.jalnevik.coincola.ui.zendesk.adapter.TicketCommentAdapter;
import com.jalnevik.coincola.utils.ListPartitioner;
import com.jalnevik.coincola.utils.UriUtils;
import com.jalnevik.coincola.view.dialog.DialogUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import com.jalnevik.coincola.databinding.ActivityTicketDetailsBinding;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

public class TicketDetailsActivity extends BaseBindingActivity<ActivityTicketDetailsBinding>
        implements Injectable, TicketContract.DetailsView {

    private static final String EXTRA_TICKET_BEAN = "ticket_bean";
    private static final int REQUEST_PICK_IMAGE = 100;
    @Inject
    TicketPresenter presenter;
    private ActivityTicketDetailsBinding binding;
    private TicketCommentAdapter commentAdapter;
    private TicketBean ticket;
    private RxPermissions permissions;
    /**
     * Path passed with the next comment; it is cleared right after an image is sent, so while it
     * is null a text send carries no attachment.
     */
    private String attachmentPath;

    /**
     * Requires ticket to be set from the intent first, because the adapter and the resolve action
     * read it. The resolve action is shown only when the status is not "solved" and the user may
     * resolve the ticket; otherwise it is INVISIBLE, which keeps its space in the toolbar.
     */
    @SuppressLint("CheckResult")
    private void setupComments() {
        LinearLayoutManager llm = new LinearLayoutManager(this);
        binding.commentList.setLayoutManager(llm);
        commentAdapter = new TicketCommentAdapter(ticket);
        binding.commentList.setAdapter(commentAdapter);
        if (!TextUtils.equals(ticket.status, "solved")
                && ticket.can_be_solved_by_me) {
            binding.toolbar.getTitleRightText().setVisibility(View.VISIBLE);
            binding.toolbar.getTitleRightText()
                    .setText(R.string.help_ticket_action_resolved);
        } else {
            binding.toolbar.getTitleRightText().setVisibility(View.INVISIBLE);
        }
        binding.toolbar.getTitleRightText()
                .setOnClickListener(v -> onResolveClick(v));
        binding.sendButton.setOnClickListener(v -> onSendClick(v));
        binding.attachButton.setOnClickListener(v -> onAttachClick(v));
    }

    /**
     * Static because it only dismisses the dialog and records the click, with no access to the
     * activity.
     */
    @SensorsDataInstrumented
    private static void dismissResolveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
    }

    @SensorsDataInstrumented
    private void confirmResolve(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Sends the resolve request for the current ticket id only after the user confirms in the
        // dialog.
        presenter.resolveTicket(ticket.id);
        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
    }

    @SensorsDataInstrumented
    private void onResolveClick(View view) {
        // Sets up the confirmation dialog with a cancel button that just dismisses and a confirm
        // button that resolves through confirmResolve.
        new UnifiedAlertDialog
                .Builder(this)
                .setStyle(0)
                .setMessage(getString(R.string.help_ticket_action_resolved_msg))
                .setTitle(getString(R.string.help_ticket_action_resolved_title))
                .setGravity(Gravity.CENTER)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dismissResolveDialog(dialog, which))
                .setPositiveButton(R.string.help_ticket_resolved, (dialog, which) -> confirmResolve(dialog, which))
                .create();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onSendClick(View view) {
        // The input is cleared right after the text is handed over, without waiting for the
        // presenter to confirm the comment was added.
        submitComment(binding.commentInput.getText().toString(), attachmentPath);
        binding.commentInput.setText("");
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * When granted, opens the single-image picker whose result comes back in onActivityResult;
     * when denied, explains that storage permission is needed.
     */
    private void onPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            Intent intent = SelectPicActivity.newIntent(this, false);
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            DialogUtils.showMessageDialog(this,
                    getString(R.string.need_permission_sdcard));
        }
    }

    @SensorsDataInstrumented
    private void onAttachClick(View view) {
        String permissionType;
        // Android 13 (TIRAMISU) and later use the media-images permission in place of the older
        // external-storage read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionType = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permissionType = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        permissions.request(permissionType).compose(bindToLifecycle()).subscribe(granted -> onPermissionResult(granted));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Puts the ticket under EXTRA_TICKET_BEAN, the same key onCreate reads, so TicketBean must be
     * Parcelable.
     */
    public static Intent createIntent(Context context, TicketBean ticket) {
        Intent intent = new Intent(context, TicketDetailsActivity.class);
        intent.putExtra(EXTRA_TICKET_BEAN, ticket);
        return intent;
    }

    private void submitComment(@Nullable String text, @Nullable String attachmentPath) {
        // Sends nothing when both text and attachment are empty or null, so pressing send on an
        // empty box does nothing.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(attachmentPath)) {
            return;
        }
        presenter.addComment(ticket.id, text, attachmentPath);
    }

    @Override
    public void showTicket(TicketBean ticket) {
        // Replaces the held ticket with the presenter's copy and re-applies the same
        // resolve-button rule as setupComments, so the action disappears once the ticket is
        // solved.
        this.ticket = ticket;
        if (!TextUtils.equals(ticket.status, "solved")
                && ticket.can_be_solved_by_me) {
            binding.toolbar.getTitleRightText().setVisibility(View.VISIBLE);
            binding.toolbar.getTitleRightText()
                    .setText(R.string.help_ticket_action_resolved);
        } else {
            binding.toolbar.getTitleRightText().setVisibility(View.INVISIBLE);
        }
        setResult(Activity.RESULT_OK);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_PICK_IMAGE) {
            Uri uri = data.getParcelableExtra("image_uri");
            if (uri != null) {
                // Tries a compressed copy first, then a plain copy into the temp folder named by
                // the current time in milliseconds; if both return null the image is dropped with
                // no message.
                File file = ListPartitioner.INSTANCE.compressImage(uri, 200);
                if (file == null) {
                    file = UriUtils.INSTANCE.copyToFile(uri, new File(PathManager.getTempPath(), "" + System.currentTimeMillis()));
                    if (file == null) {
                        return;
                    }
                }
                // The image is sent immediately as a comment without text, and the path is reset
                // to null so the next text send does not attach it again.
                attachmentPath = file.getAbsolutePath();
                this.submitComment(null, attachmentPath);
                attachmentPath = null;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();
        // The ticket must be present in the intent; the following setup and loadComments read its
        // fields.
        ticket = getIntent().getParcelableExtra(EXTRA_TICKET_BEAN);
        permissions = new RxPermissions(this);
        setupComments();
        presenter.attachView(this);
        presenter.loadComments(ticket.id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public void showComments(List<CommentUIBean> comments) {
        commentAdapter.setComments(comments);
        // Scrolls to the last item so the newest comment is visible; appendComments does the same
        // after adding.
        binding.commentList.scrollToPosition(commentAdapter.getItemCount() - 1);
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void appendComments(CommentUIListBean comments) {
        commentAdapter.appendComments(comments);
        binding.commentList.scrollToPosition(commentAdapter.getItemCount() - 1);
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void setLoading(boolean active) {
        if (active) {
            showLoadingDialog();
        } else {
            dismissLoadingDialog();
        }
    }
}
