/*
 * Reacts to an ad type pick by closing the roles dialog, if one is shown, and selecting that type.
 */
package com.jalnevik.coincola.ui.ad.manage

class AdTypeSelectListener(private val fragment: AdPublishListFragment):(String) -> Unit {
    override fun invoke(advertisementType: String) {
        fragment.rolesDialog?.dismiss()
        with(fragment.manageViewModel){
            selectAdType(advertisementType)
        }
    }
}
