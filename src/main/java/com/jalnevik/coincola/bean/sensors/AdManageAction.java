/*
 * Action names for managing ads, either singly or in batches. The values are lowercase and EDIT
 * maps to "modify", so code that compares strings must use the values, not the constant names.
 */
package com.jalnevik.coincola.bean.sensors;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({AdManageAction.EDIT, AdManageAction.DELETE, AdManageAction.UNPUBLISH_BATCH,
        AdManageAction.REPUBLISH_BATCH, AdManageAction.UNPUBLISH, AdManageAction.REPUBLISH})
@Retention(RetentionPolicy.SOURCE)
public @interface AdManageAction {

    String EDIT = "modify";
    String DELETE = "delete";
    String UNPUBLISH_BATCH = "unpublish_batch";
    String REPUBLISH_BATCH = "republish_batch";
    String UNPUBLISH = "unpublish";
    String REPUBLISH = "republish";

}
