/*
 * Emits the chat ID that the IM data source returns for this ad's id.
 */
package com.jalnevik.coincola.ui.ad

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun ChatIdFetcher(activity: AdDetailActivity, collector: FlowCollector<String>) {
    collector.emit(activity.imDataSource.getChatIdByAdId(activity.adDetailBean!!.id))
}
