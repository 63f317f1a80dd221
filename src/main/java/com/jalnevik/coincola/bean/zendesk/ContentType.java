/*
 * Restricts a comment's content type to IMAGE or TEXT, checked by lint through @StringDef at
 * source level only.
 */
package com.jalnevik.coincola.bean.zendesk;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        ContentType.IMAGE,
        ContentType.TEXT
})
@Retention(RetentionPolicy.SOURCE)
public @interface ContentType {
    String IMAGE = "IMAGE";
    String TEXT = "TEXT";
}
