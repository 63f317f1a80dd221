/*
 * Lists the ways a document can reach the server: camera, album or a provider SDK. The values
 * equal their constant names and are lint-checked only.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        DocumentUploadMethod.PHOTOGRAPH,
        DocumentUploadMethod.PHOTO_ALBUM,
        DocumentUploadMethod.SERVICE_PROVIDER_SDK
})
@Retention(RetentionPolicy.SOURCE)
public @interface DocumentUploadMethod {

    String PHOTOGRAPH = "PHOTOGRAPH";
    String PHOTO_ALBUM = "PHOTO_ALBUM";
    String SERVICE_PROVIDER_SDK = "SERVICE_PROVIDER_SDK";

}
