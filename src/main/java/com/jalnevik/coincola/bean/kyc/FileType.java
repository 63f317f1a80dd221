/*
 * Limits uploaded file kinds to IMAGE or PDF, enforced only by lint through StringDef.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        FileType.IMAGE,
        FileType.PDF,
})
@Retention(RetentionPolicy.SOURCE)
public @interface FileType {
    String IMAGE = "IMAGE";
    String PDF = "PDF";
}
