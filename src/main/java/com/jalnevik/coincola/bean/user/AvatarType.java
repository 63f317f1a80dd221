/*
 * Two avatar kinds, NFT and CUSTOMIZE. The StringDef checks annotated strings against them when
 * lint runs.
 */
package com.jalnevik.coincola.bean.user;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({AvatarType.NFT, AvatarType.CUSTOMIZE})
@Retention(RetentionPolicy.SOURCE)
public @interface AvatarType {

    String NFT = "NFT";
    String CUSTOMIZE = "CUSTOMIZE";

}
