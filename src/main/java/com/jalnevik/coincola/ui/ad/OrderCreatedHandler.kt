/*
 * Records in ImDataStore that the trade's order was created, stamped with the current time.
 */
package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.datastore.ImDataStore

internal suspend fun OrderCreatedHandler(it: AdvertiseTradeBean) {
    ImDataStore.markOrderCreated(it.id, System.currentTimeMillis())
}
