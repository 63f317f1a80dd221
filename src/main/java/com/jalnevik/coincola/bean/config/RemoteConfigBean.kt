/*
 * Bundles wallet and exchange settings into one parcelable ConfigBaseBean subtype.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.parcelize.Parcelize

/**
 * Jackson maps the JSON key exchange_market onto exchangeMarket.
 */
@Parcelize
data class RemoteConfigBean(
    val wallet: WalletConfig,
    @JsonProperty("exchange_market")
    val exchangeMarket: ExchangeConfig
) : ConfigBaseBean(), Parcelable
