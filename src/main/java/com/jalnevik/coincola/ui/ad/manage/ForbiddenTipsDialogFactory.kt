/*
 * Creates a new ForbiddenTipsDialog on every call and can be used as a plain no-argument function.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.ui.ad.dialog.ForbiddenTipsDialog

object ForbiddenTipsDialogFactory : () -> ForbiddenTipsDialog {
    override fun invoke(): ForbiddenTipsDialog {
        return ForbiddenTipsDialog()
    }
}
