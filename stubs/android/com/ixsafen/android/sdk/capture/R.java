// Stand-in for the identity-capture SDK's R class (the SDK is not served by any registry): its resources live in the
// app's res/ (ixsafen_*), so each id here is the app's.
package com.ixsafen.android.sdk.capture;

public final class R {
    public static final class id {
        public static final int motion_confirmation_upload_button = com.jalnevik.coincola.R.id.motion_confirmation_upload_button;
    }

    public static final class layout {
        public static final int ixsafen_fragment_motion_confirmation = com.jalnevik.coincola.R.layout.ixsafen_fragment_motion_confirmation;
    }

    public static final class raw {
        public static final int ixsafen_supported_documents = com.jalnevik.coincola.R.raw.ixsafen_supported_documents;
        public static final int ixsafen_country_code_native_name_map = com.jalnevik.coincola.R.raw.ixsafen_country_code_native_name_map;
    }

    public static final class string {
        public static final int ixsafen_nfc_can_max_attempts = com.jalnevik.coincola.R.string.ixsafen_nfc_can_max_attempts;
    }
}
