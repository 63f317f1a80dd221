package com.jalnevik.coincola.model.cache

import com.jalnevik.coincola.bean.wallet.AddressBookBean
import java.util.concurrent.ConcurrentHashMap

/**
 * The withdrawal address book last loaded per coin, for the time the app runs.
 */
object AddressCache {

    private val addresses = ConcurrentHashMap<String, List<AddressBookBean>>()

    fun saveAddressListCache(coin: String, list: List<AddressBookBean>) {
        addresses[coin] = ArrayList(list)
    }

    /**
     * A copy of the cached list, empty when none is cached.
     */
    fun getAddressListCache(coin: String): MutableList<AddressBookBean> = ArrayList(addresses[coin].orEmpty())
}
