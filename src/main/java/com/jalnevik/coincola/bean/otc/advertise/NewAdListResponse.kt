/*
 * Wraps a decoded list of advertisements of any BaseAdvertisement subtype.
 */
package com.jalnevik.coincola.bean.otc.advertise

data class NewAdListResponse<T : BaseAdvertisement>(
    val advertisements: List<T>
)
