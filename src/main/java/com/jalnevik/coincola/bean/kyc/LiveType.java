/*
 * Allowed liveness capture kinds: motion, photo or video, each string equal to its constant name.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        LiveType.MOTION,
        LiveType.PHOTO,
        LiveType.VIDEO,
})
@Retention(RetentionPolicy.SOURCE)
public @interface LiveType {
    String MOTION = "MOTION";
    String PHOTO = "PHOTO";
    String VIDEO = "VIDEO";
}
