package com.jalnevik.coincola.view.dialog

import androidx.fragment.app.FragmentActivity
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.VersionUpgradeBean
import com.jalnevik.coincola.bean.pops.PopImageBean
import com.jalnevik.coincola.bean.pops.PopupDialogInfoBean

/**
 * Shows a popup that MainActivityStartService broadcasts, by its type: 1 the app's upgrade offer
 * (obj: the VersionUpgradeBean), 3 notifications turned off (leading to this app's settings),
 * 4 an action pop (obj: the PopImageBean). Other types show nothing.
 */
object PopupDialogs {

    @JvmStatic
    fun show(activity: FragmentActivity, info: PopupDialogInfoBean) {
        when (info.type) {
            1 -> DialogUtils.showUpgradeDialog(activity, info.obj as? VersionUpgradeBean)
            3 -> DialogUtils.showPermissionDialog(activity, activity.getString(R.string.notifications_off_tip))
            4 -> (info.obj as? PopImageBean)?.let {
                PopupDialog.newInstance(it).show(activity.supportFragmentManager, "PopupDialog")
            }
        }
    }
}
