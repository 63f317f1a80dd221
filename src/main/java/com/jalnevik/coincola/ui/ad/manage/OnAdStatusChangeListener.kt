package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean

/**
 * The host of the "my ads" tabs: told when ads changed status (ACTIVE, DISABLED, DELETE...), so
 * that it hands the change on to every tab of their type.
 */
interface OnAdStatusChangeListener {
    fun onAdvertisementStatusChanged(status: String, advertisementItem: MyAdvertisementItemBean)

    fun onAdvertisementListStatusChanged(status: String, advertisementList: List<MyAdvertisementItemBean>)
}
