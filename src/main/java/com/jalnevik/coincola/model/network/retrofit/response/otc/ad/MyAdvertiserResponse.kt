/*
 * Holds a mutable list of advertisement items together with a total count that defaults to zero.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.ad

import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean

data class MyAdvertiserResponse(
    var advertisements: ArrayList<MyAdvertisementItemBean>,
    var total: Int = 0
)
