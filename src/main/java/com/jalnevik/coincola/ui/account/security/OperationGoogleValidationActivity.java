/*
 * Shows either the setup screen for binding Google Authenticator or the bound screen with a switch
 * to turn it off, chosen from a status string in the launching Intent. The setup screen fetches
 * the account and secret, renders the returned URL as a QR code, offers copy buttons and a
 * tutorial dialog, and binds using the stored secret. A successful bind stores BIND in UserSession
 * and redraws the screen as bound. A successful unbind stores UNBIND and closes the screen. The QR
 * bitmap is kept in a field from the fetch until onDestroy recycles it.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.barcodescanner.QrCodeEncoder;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.model.network.retrofit.response.settings.BindGoogleAuthResponse;
import com.jalnevik.coincola.model.network.retrofit.response.settings.GoogleAuthKeyResponse;
import com.jalnevik.coincola.model.network.retrofit.response.settings.UnbindGoogleAuthResponse;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.view.dialog.DialogUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import com.jalnevik.coincola.databinding.ActivityOperationGoogleValidationBinding;

import session.UserSession;

public class OperationGoogleValidationActivity extends BaseBindingActivity<ActivityOperationGoogleValidationBinding> {
    /**
     * Key written by createIntent and read in readStatusFromIntent.
     */
    private static final String EXTRA_SECURITY_STATUS = "SecurityStatus";
    private ActivityOperationGoogleValidationBinding binding;
    /**
     * Filled by the key fetch and read by copySecret and bindGoogle. The constructor starts it and
     * account as empty strings, so they are not null before the fetch completes.
     */
    private String secret;
    /**
     * Holds UNBIND or BIND; refreshUi draws from it, and the bind and unbind callbacks update it.
     */
    private String bindStatus;
    private String account;
    /**
     * Built in generateQrCode, shown by showGoogleAuthInfo and recycled in onDestroy.
     */
    private Bitmap qrCodeBitmap;

    public OperationGoogleValidationActivity() {
        account = "";
        secret = "";
    }

    public static Intent createIntent(Context context, String status) {
        Intent intent = new Intent(context, OperationGoogleValidationActivity.class);
        intent.putExtra(EXTRA_SECURITY_STATUS, status);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();
        readStatusFromIntent();
        refreshUi();
    }

    private void readStatusFromIntent() {
        Intent intent = getIntent();
        bindStatus = intent.getStringExtra(EXTRA_SECURITY_STATUS);
        // A missing or empty status falls back to the setup screen.
        if (TextUtils.isEmpty(bindStatus)) {
            bindStatus = "UNBIND";
        }
    }

    private void refreshUi() {
        // Any other status string leaves both content groups as the layout declares them and
        // fetches nothing.
        switch (bindStatus) {
            case "UNBIND":
                setupUnboundUi();
                break;
            case "BIND":
                setupBoundUi();
                break;
        }
    }

    /**
     * Only the switch is wired here. The unbound buttons keep any listeners set earlier, but their
     * container is hidden.
     */
    private void setupBoundUi() {
        binding.boundContent.setVisibility(View.VISIBLE);
        binding.unboundContent.setVisibility(View.GONE);
        // Only a change to off does anything, in onToggleChanged.
        binding.googleSwitch.setOnCheckedChangeListener((b, isChecked) -> onToggleChanged(b, isChecked));
    }

    private void setupUnboundUi() {
        binding.boundContent.setVisibility(View.GONE);
        binding.unboundContent.setVisibility(View.VISIBLE);
        binding.copyAccountButton.setOnClickListener(v -> copyAccount(v));
        binding.copySecretButton.setOnClickListener(v -> copySecret(v));
        binding.bindButton.setOnClickListener(v -> onBindClick(v));
        binding.tutorialButton.setOnClickListener(v -> onTutorialClick(v));
        // Every redraw into the unbound state starts a new key fetch, which shows a loading dialog
        // until it ends.
        fetchGoogleAuthKey();
    }

    @SensorsDataInstrumented
    private void onTutorialClick(View view) {
        String source = getString(R.string.security_google_auth_tutorial, "https://app.example/acts/google-authenticator");
        // The cast relies on Html.fromHtml returning a Spannable, so spans can be added in place.
        Spannable text = (Spannable) Html.fromHtml(source);
        URLSpan[] urlSpans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : urlSpans) {
            text.setSpan(new TutorialLinkSpan(this, span), text.getSpanStart(span),
                    text.getSpanEnd(span), 0);
        }
        DialogUtils.showMessageDialog(this, getString(R.string.security_bind_google_tutorial), text, null, null, null, null, Gravity.START);

        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onBindClick(View view) {
        bindGoogle();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    private void fetchGoogleAuthKey() {
        showLoadingDialog();
        // onResult takes the bitmap from the field rather than from the response, so
        // generateQrCode must have run earlier in this chain.
        RetrofitClient.getInstance().getSecurityApi().getGoogleAuthKey()
                .flatMap(this::generateQrCode)
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(com.trello.rxlifecycle3.android.ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<GoogleAuthKeyResponse, Response<GoogleAuthKeyResponse>>() {
                    @Override
                    public void onResult(GoogleAuthKeyResponse response) {
                        dismissLoadingDialog();
                        // Kept in fields so the copy and bind actions can use them later.
                        secret = response.secret;
                        account = response.account;
                        showGoogleAuthInfo(account, secret, qrCodeBitmap);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissLoadingDialog();
                        showToast(throwable.getMessage());
                    }
                });
    }

    // Builds the QR code bitmap before the response reaches the main thread
    private SingleSource generateQrCode(Response<GoogleAuthKeyResponse> response) throws Exception {
        // Only a successful response yields a bitmap, 400 by 400, built from response.data.url.
        // Otherwise qrCodeBitmap keeps its previous value.
        if (response.success) {
            qrCodeBitmap = QrCodeEncoder.createQrCode(response.data.url, 400, 400, 0, null);
        }
        // Returns the same response unchanged, so the ApiCallback downstream still receives the
        // whole wrapper.
        return Single.just(response);
    }

    private void showGoogleAuthInfo(String accountName, String googleKey, Bitmap qrCodeBitmap) {
        binding.accountNameText.setText(getString(R.string.security_google_validation_account_name, accountName));
        binding.secretText.setText(getString(R.string.security_google_validation_account_secret, googleKey));

        // With no bitmap the image view keeps its content, while the two texts still update.
        if (null != qrCodeBitmap)
            binding.qrCodeImage.setImageBitmap(qrCodeBitmap);
    }

    @SensorsDataInstrumented
    private void copyAccount(View view) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip has no label and holds the account as last stored by the fetch.
        ClipData clipData = ClipData.newPlainText(null, account);
        clipboardManager.setPrimaryClip(clipData);
        showToast(getResources().getString(R.string.copy_succeed));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void copySecret(View view) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, secret);
        clipboardManager.setPrimaryClip(clipData);
        showToast(getResources().getString(R.string.copy_succeed));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Sends the secret fetched earlier, together with three true flags and a verification tip
     * string id, to the bind endpoint.
     */
    private void bindGoogle() {
        showLoading(true);
        RetrofitClient.getInstance().getSecurityApi().bindGoogleAuth(secret, true, true,
                true, R.string.bind_google_verification_code_tip)
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(com.trello.rxlifecycle3.android.ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<BindGoogleAuthResponse, Response<BindGoogleAuthResponse>>() {
                    @Override
                    public void onResult(BindGoogleAuthResponse response) {
                        showLoading(false);
                        // Success updates both the session flag and the stored GOOGLE_AUTH value
                        // before refreshUi switches to the bound view.
                        UserSession.getInstance().setGoogleAuthEnabled(true);
                        showToast(getString(R.string.security_bind_succeed));
                        bindStatus = "BIND";
                        UserSession.getInstance().saveValue("GOOGLE_AUTH", bindStatus);
                        refreshUi();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        showLoading(false);
                        showToast(throwable.getMessage());
                    }
                });
    }

    /**
     * Triggered when the switch turns off. Success records UNBIND and finishes the screen instead
     * of redrawing it.
     */
    private void unbindGoogle() {
        showLoading(true);
        RetrofitClient.getInstance().getSecurityApi().unbindGoogleAuth(R.string.security_close_google_verification)
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(com.trello.rxlifecycle3.android.ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<UnbindGoogleAuthResponse, Response<UnbindGoogleAuthResponse>>() {
                    @Override
                    public void onResult(UnbindGoogleAuthResponse response) {
                        showLoading(false);
                        UserSession.getInstance().setGoogleAuthEnabled(false);
                        binding.googleSwitch.setChecked(false);
                        bindStatus = "UNBIND";
                        UserSession.getInstance().saveValue("GOOGLE_AUTH", bindStatus);
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        showLoading(false);
                        showToast(throwable.getMessage());
                        // Restores the switch to on after a failure. That change reaches
                        // onToggleChanged with isChecked true, which does nothing, so no second
                        // unbind is sent.
                        binding.googleSwitch.setChecked(true);
                    }
                });
    }

    @SensorsDataInstrumented
    private void onToggleChanged(CompoundButton button, boolean isChecked) {
        // Turning the switch on does nothing here; binding happens only from the setup screen.
        if (!isChecked) {
            unbindGoogle();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(button);
    }

    private void showLoading(boolean isLoading) {
        if (isLoading) {
            showLoadingDialog();
        } else {
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the bitmap before super.onDestroy. The null check covers the bound screen,
        // which never builds one.
        if (null != qrCodeBitmap) {
            qrCodeBitmap.recycle();
        }
        super.onDestroy();
    }
}
