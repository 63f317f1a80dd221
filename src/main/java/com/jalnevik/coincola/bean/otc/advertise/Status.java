/*
 * Source-only String constraint for ad status values: ACTIVE, DISABLED, DELETE, HIDDEN, FORBIDDEN
 * and ALL.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//可用	ACTIVE
//禁用	DISABLED
//删除	DELETE
//禁止交易	FORBIDDEN
@Retention(RetentionPolicy.SOURCE)
@StringDef({Status.ALL, Status.ACTIVE, Status.DISABLED, Status.DELETE, Status.HIDDEN, Status.FORBIDDEN})
public @interface Status {
    // ALL is listed in the @StringDef like the other statuses, so lint accepts it wherever a
    // Status is expected.
    String ACTIVE = "ACTIVE",
            DISABLED = "DISABLED",
            DELETE = "DELETE",
            HIDDEN = "HIDDEN",
            /**
             * 禁止交易
             */
            FORBIDDEN = "FORBIDDEN",
            ALL = "ALL";
}
