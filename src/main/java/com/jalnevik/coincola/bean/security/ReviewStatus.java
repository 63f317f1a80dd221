/*
 * String constants for a review's state. With source retention, the StringDef lets lint hold
 * ReviewResultsBean.status to these three values only.
 */
package com.jalnevik.coincola.bean.security;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({ReviewStatus.SUCCESS, ReviewStatus.FAILURE, ReviewStatus.PENDING})
@Retention(RetentionPolicy.SOURCE)
@SuppressWarnings("WeakerAccess")
public @interface ReviewStatus {

    String SUCCESS = "SUCCESS";
    String FAILURE = "FAILURE";
    String PENDING = "PENDING";

}
