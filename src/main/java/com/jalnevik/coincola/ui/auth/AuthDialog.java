/*
 * Base type for security-verification dialogs, with a Builder that picks the concrete dialog from
 * a list of required validation names. build maps each name to a flag. Any unknown name, or any
 * list containing FACE_CHALLENGE, yields an AlertUpgradeDialog that carries only the cancel
 * listener. Otherwise it creates a CodeInputDialog from the stored description, action,
 * validations, contact details and autoSend flag, and attaches both listeners. Subclasses must
 * implement startLoading and stopLoading.
 */
package com.jalnevik.coincola.ui.auth;

import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment;

/**
 * 安全验证弹框父类
 */
public abstract class AuthDialog extends BaseBottomSheetDialogFragment {
    public abstract void startLoading();

    public abstract void stopLoading();

    public static class Builder {
        private String actionType;
        private int remainingTimes;
        private String[] validations;
        private String description;
        private String extraDescription;
        private boolean autoSend;

        private String countryCode;
        private String mobile;
        private String email;
        private String displayMobile;
        private String displayEmail;

        private AuthConfirmListener confirmListener;
        private AuthCancelListener cancelListener;
        private int verifiedActionNumber;
        private String faceChallengeRequestId;

        public AuthDialog build() {
            boolean hasGoogleAuth = false;
            boolean hasPhoneCode = false;
            boolean hasEmailCode = false;
            boolean hasFaceCheck = false;

            // setActionAndValidations must be called before build, since this loop reads the
            // array; an empty array sets no flags and ends at the CodeInputDialog below.
            for (String validation : validations) {
                switch (validation) {
                    case "GOOGLE_AUTH":
                        hasGoogleAuth = true;
                        break;
                    case "SMS_CODE":
                        hasPhoneCode = true;
                        break;
                    case "EMAIL_CODE":
                        hasEmailCode = true;
                        break;
                    case "FACE_CHALLENGE":
                        hasFaceCheck = true;
                        break;
                    // Stops at the first unrecognised name and returns at once, without looking at
                    // the names after it.
                    default:
                        AlertUpgradeDialog dialog = new AlertUpgradeDialog();
                        dialog.setAuthCancelListener(cancelListener);
                        return dialog;
                }
            }

            // A face check combined with any code type also falls back to the upgrade dialog.
            if (hasFaceCheck && (hasGoogleAuth || hasPhoneCode || hasEmailCode)) {
                AlertUpgradeDialog dialog = new AlertUpgradeDialog();
                dialog.setAuthCancelListener(cancelListener);
                return dialog;
            }

            // A face check on its own leads to the upgrade dialog as well.
            if (hasFaceCheck) {
                AlertUpgradeDialog dialog = new AlertUpgradeDialog();
                dialog.setAuthCancelListener(cancelListener);
                return dialog;
            }

            // Example: {"SMS_CODE", "EMAIL_CODE"} sets two flags and hits no early return, so this
            // dialog receives the whole array rather than the flags.
            CodeInputDialog dialog = CodeInputDialog.newInstance(description, actionType,
                    validations, countryCode, mobile, email, displayMobile, displayEmail, autoSend);
            dialog.setAuthConfirmListener(confirmListener);
            dialog.setAuthCancelListener(cancelListener);
            return dialog;
        }

        public Builder setActionAndValidations(String actionType, String[] validations) {
            this.actionType = actionType;
            this.validations = validations;
            return this;
        }

        public Builder setCancelListener(AuthCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setConfirmListener(AuthConfirmListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setAutoSend(boolean autoSend) {
            this.autoSend = autoSend;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Stores the address together with the form meant for display.
         */
        public Builder setEmail(String email, String displayEmail) {
            this.email = email;
            this.displayEmail = displayEmail;
            return this;
        }

        public Builder setFaceChallengeRequestId(String faceChallengeRequestId) {
            this.faceChallengeRequestId = faceChallengeRequestId;
            return this;
        }

        public Builder setExtraDescription(String extraDescription) {
            this.extraDescription = extraDescription;
            return this;
        }

        /**
         * The country code, the raw number and its display form are always set together.
         */
        public Builder setMobile(String countryCode, String mobile, String displayMobile) {
            this.countryCode = countryCode;
            this.mobile = mobile;
            this.displayMobile = displayMobile;
            return this;
        }

        public Builder setRemainingTimes(int remainingTimes) {
            this.remainingTimes = remainingTimes;
            return this;
        }

        public Builder setVerifiedActionNumber(int verifiedActionNumber) {
            this.verifiedActionNumber = verifiedActionNumber;
            return this;
        }
    }
}
