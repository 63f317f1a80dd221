/*
 * Emits the IM ID that the IM data source returns for the ad advertiser's user id.
 */
package com.jalnevik.coincola.ui.ad

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun ImIdFetcher(activity: AdDetailActivity, collector: FlowCollector<String>) {
    collector.emit(activity.imDataSource.getImIdByUserId(activity.adDetailBean!!.advertiser!!.id))
}
