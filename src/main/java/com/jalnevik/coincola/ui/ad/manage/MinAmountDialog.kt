/*
 * Shows a reason dialog whose positive button opens the editor for the given advertisement.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class MinAmountDialog(
    private val fragment: AdPublishListFragment,
    private val advertisement: MyAdvertisementItemBean,
)  {
     fun show(){
        val message = fragment.getString(R.string.advertiser_manage_disabled_min_amount)
        val positiveButton = fragment.getString(R.string.advertiser_manage_modify_limit)
        fragment.showReasonAlertDialog(message,positiveButton) { di, i ->
            di.dismiss()
            fragment.jumpAdvertisementEdit(advertisement.id)
            SensorsDataAutoTrackHelper.trackDialog(di, i)
        }
    }
}
