/*
 * Lets the user write a support ticket with a subject, a comment, an email and up to a few image
 * attachments, and hands the result to TicketPresenter for submission. Text watchers on the three
 * inputs keep the submit button enabled only while all are filled, and the email is checked again
 * on submit. Picked images are compressed or copied to a file, then stored in two parallel lists
 * and shown as thumbnails, all inserted at index 0 so newest comes first. The presenter reports
 * back through onTicketCreated, showMessage and setLoading between attachView in onCreate and
 * detachView in onDestroy.
 */
package com.jalnevik.coincola.ui.zendesk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.common.ImageBrowserBean;
import com.jalnevik.coincola.di.Injectable;
import com.jalnevik.coincola.lib.utils.PathManager;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.jalnevik.coincola.lib.utils.ViewUtils;
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions;
import com.jalnevik.coincola.presenter.zendesk.TicketContract;
import com.jalnevik.coincola.presenter.zendesk.TicketPresenter;
import com.jalnevik.coincola.support.BaseObserver;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.ui.account.pic.SelectPicActivity;
import com.jalnevik.coincola.ui.common.ImageBrowseActivity;
import com.jalnevik.coincola.utils.InputValidator;
import com.jalnevik.coincola.utils.ListPartitioner;
import com.jalnevik.coincola.utils.UriUtils;
import com.jalnevik.coincola.view.dialog.DialogUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import com.jalnevik.coincola.databinding.ActivityCreateTicketBinding;

import storage.VisitorInfoStore;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

public class CreateTicketActivity extends BaseBindingActivity<ActivityCreateTicketBinding>
        implements Injectable, TicketContract.CreateView {
    /**
     * Request code matched in onActivityResult to recognise the image picker's result.
     */
    private static final int REQUEST_PICK_IMAGE = 100;

    @Inject
    TicketPresenter presenter;

    /**
     * Files sent with the ticket; kept index-aligned with imageBrowserBeans, since both get new
     * entries at index 0 and removal looks up one index for both.
     */
    private ArrayList<File> attachmentFiles;
    private ArrayList<ImageBrowserBean> imageBrowserBeans;
    private RxPermissions permissions;
    private ActivityCreateTicketBinding binding;

    /**
     * Builds a thumbnail tile for the file, sizes it to a third of the width left after 52dp of
     * padding, and loads the image with Coil with 2dp rounded corners. Example: on a 1080px-wide
     * screen where dip2px(52) returns 156, each tile is (1080 - 156) / 3 = 308px wide.
     */
    private void addAttachmentView(File imageFile) {
        int width = (SystemUtils.getScreenDisplayWidth(this) - SystemUtils.dip2px(52)) / 3;
        AttachmentView attachmentView = new AttachmentView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMarginStart(SystemUtils.dip2px(5));
        params.setMarginEnd(SystemUtils.dip2px(5));

        // The count is read before the new tile is added, so the attach button hides when the
        // container already holds three children and is about to receive another.
        if (binding.attachmentContainer.getChildCount() == 3) {
            binding.attachButton.setVisibility(View.GONE);
        }
        // Index 0 puts the newest tile first, matching the order of attachmentFiles and
        // imageBrowserBeans.
        binding.attachmentContainer.addView(attachmentView.container, 0, params);
        attachmentView.imageView.setOnClickListener(v -> openAttachmentPreview(imageFile, v));
        attachmentView.removeButton.setOnClickListener(v -> removeAttachment(attachmentView, imageFile, v));

        coil.request.ImageRequest request = new coil.request.ImageRequest.Builder(this)
                .transformations(new coil.transform.RoundedCornersTransformation(SystemUtils.dip2px(2)))
                .data(imageFile)
                .target(attachmentView.imageView)
                .build();
        coil.ImageLoader loader = coil.Coil.imageLoader(this);
        loader.enqueue(request);
    }

    /**
     * Only checks that each field is non-empty, so a field holding only spaces still counts; email
     * format is checked separately in onSubmitClick.
     */
    private boolean isFormValid() {
        return binding.subjectInput.getText().toString().length() > 0
                && binding.commentInput.getText().toString().length() > 0
                && binding.emailInput.getText().toString().length() > 0;
    }

    /**
     * Each of the three inputs gets its own watcher, and each recomputes the state from all
     * fields, so editing any one field can enable or disable the submit button.
     */
    @SuppressLint("CheckResult")
    private void bindListeners() {
        RxTextView.afterTextChangeEvents(binding.subjectInput)
                .compose(ViewUtils.applyTextWatcher())
                .subscribe(new BaseObserver<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onNext(TextViewAfterTextChangeEvent event) {
                        binding.submitButton.setEnabled(isFormValid());
                    }
                });
        RxTextView.afterTextChangeEvents(binding.commentInput)
                .compose(ViewUtils.applyTextWatcher())
                .subscribe(new BaseObserver<TextViewAfterTextChangeEvent>() {

                    @Override
                    public void onNext(TextViewAfterTextChangeEvent event) {
                        binding.submitButton.setEnabled(isFormValid());
                    }
                });
        RxTextView.afterTextChangeEvents(binding.emailInput)
                .compose(ViewUtils.applyTextWatcher())
                .subscribe(new BaseObserver<TextViewAfterTextChangeEvent>() {

                    @Override
                    public void onNext(TextViewAfterTextChangeEvent event) {
                        binding.submitButton.setEnabled(isFormValid());
                    }
                });
        // Prefills the email from the stored visitor info; this runs after the watchers subscribe,
        // so the submit state can react to the prefilled text.
        binding.emailInput.setText(VisitorInfoStore.getEmail());
        // The label strings are HTML, so they go through Html.fromHtml to render their markup.
        binding.subjectLabel.setText(Html.fromHtml(getString(R.string.help_question_subject_tag)));
        binding.commentLabel.setText(Html.fromHtml(getString(R.string.help_question_comment_tag)));
        binding.emailLabel.setText(Html.fromHtml(getString(R.string.help_user_email)));
        binding.submitButton.setOnClickListener(v -> onSubmitClick(v));
        binding.attachButton.setOnClickListener(v -> onAttachClick(v));
    }

    @SensorsDataInstrumented
    private void openAttachmentPreview(File file, View view) {
        // The index of the file in attachmentFiles doubles as the start position in
        // imageBrowserBeans because the two lists stay aligned.
        Intent intent = ImageBrowseActivity.newIntent(this, imageBrowserBeans, attachmentFiles.indexOf(file));
        ImageBrowseActivity.launch(this, intent);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void removeAttachment(AttachmentView attachmentView, File file, View view) {
        binding.attachmentContainer.removeView(attachmentView.container);
        // Brings the attach button back once the container drops below four children, undoing the
        // hide in addAttachmentView.
        if (binding.attachmentContainer.getChildCount() < 4) {
            binding.attachButton.setVisibility(View.VISIBLE);
        }
        // Must run before attachmentFiles.remove, because the index is looked up from
        // attachmentFiles and is lost once the file is gone.
        imageBrowserBeans.remove(attachmentFiles.indexOf(file));
        attachmentFiles.remove(file);
        // Also tells the presenter so its own record of attachments drops the file.
        presenter.removeAttachment(file);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onSubmitClick(View view) {
        // Format check that isFormValid does not do; an invalid email shows a toast and stops
        // before anything reaches the presenter.
        if (!InputValidator.isEmailValid(binding.emailInput.getText().toString())) {
            //email 填的有问题的话
            showToast(getString(R.string.help_input_valid_email));
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        // The attachment list is passed as is; it may be empty when no image was picked.
        presenter.submitTicket(
                binding.subjectInput.getText().toString(),
                binding.commentInput.getText().toString(),
                binding.emailInput.getText().toString(),
                attachmentFiles);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * When granted, opens the single-image picker whose result arrives in onActivityResult with
     * REQUEST_PICK_IMAGE; when denied, explains that storage permission is needed.
     */
    private void onPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            Intent intent = SelectPicActivity.newIntent(this, false);
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            DialogUtils.showMessageDialog(this, getString(R.string.need_permission_sdcard));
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
        permissions.request(permissionType)
                .compose(bindToLifecycle())
                .subscribe(this::onPermissionResult);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onTicketCreated() {
        binding.subjectInput.setText("");
        binding.commentInput.setText("");
        showToast(getString(R.string.help_ticket_create_success_tip));
        setResult(Activity.RESULT_OK);
        new Handler(getMainLooper()).postDelayed(this::finish, 2500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_IMAGE) {
            // The picker returns the chosen image under the "image_uri" extra.
            Uri uri = data.getParcelableExtra("image_uri");
            if (uri != null) {
                // Tries a compressed copy first; if that yields null, falls back to a plain copy
                // in the temp folder named by the current time in milliseconds, and gives up with
                // no attachment if both fail.
                File file = ListPartitioner.INSTANCE.compressImage(uri, 200);
                if (file == null) {
                    file = UriUtils.INSTANCE.copyToFile(uri, new File(PathManager.getTempPath(), "" + System.currentTimeMillis()));
                    if (file == null) {
                        return;
                    }
                }
                attachmentFiles.add(0, file);
                ImageBrowserBean imageBean = new ImageBrowserBean();
                // The preview keeps the original URI rather than the compressed file.
                imageBean.originUri = uri;
                imageBrowserBeans.add(0, imageBean);
                addAttachmentView(file);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();
        // The lists and permission helper are created before bindListeners and attachView so that
        // listeners and presenter callbacks never find them null.
        permissions = new RxPermissions(this);
        attachmentFiles = new ArrayList<>();
        imageBrowserBeans = new ArrayList<>();
        bindListeners();
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // Detaches before super.onDestroy so the presenter stops calling back into a screen that
        // is being torn down.
        presenter.detachView();
        super.onDestroy();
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

    /**
     * Builds one thumbnail tile in code: a center-cropped image filling a RelativeLayout, with a
     * 16dp close button pinned to the top end corner with 4dp margins.
     */
    public static class AttachmentView {

        public ViewGroup container;
        public ImageView imageView;
        public Button removeButton;

        public AttachmentView(Context context) {
            container = new RelativeLayout(context);

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(imageView, params);

            removeButton = new AppCompatButton(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SystemUtils.dip2px(16), SystemUtils.dip2px(16));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.topMargin = SystemUtils.dip2px(4);
            layoutParams.setMarginEnd(SystemUtils.dip2px(4));
            removeButton.setBackgroundResource(R.drawable.vector_close);
            container.addView(removeButton, layoutParams);
        }
    }
}
