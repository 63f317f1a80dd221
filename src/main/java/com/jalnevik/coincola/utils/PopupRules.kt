package com.jalnevik.coincola.utils

import com.jalnevik.coincola.bean.VersionUpgradeBean
import com.jalnevik.coincola.bean.pops.PopupDialogInfoBean

/**
 * Which popups take their place whatever the priorities.
 */
object PopupRules {

    /**
     * The upgrade popup type; its obj is the VersionUpgradeBean.
     */
    const val TYPE_UPGRADE = 1

    /**
     * A forced upgrade blocks the app until it is installed, so it always shows.
     */
    @JvmStatic
    fun isBlocked(info: PopupDialogInfoBean): Boolean =
        info.type == TYPE_UPGRADE && (info.obj as? VersionUpgradeBean)?.forced == true
}
