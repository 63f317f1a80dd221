package com.jalnevik.coincola.bean.kyc

import com.jalnevik.coincola.bean.otc.advertise.CountryContainer

/**
 * @Desc 国家列表Response
 **/
data class CountryListResponse(
    val scene: String,
    val country_codes: List<CountryContainer>
)
