/*
 * Saves a frequent sentence locally under the trade role and refreshes the activity's list for the
 * trade's currency. It then sends the change to the server and returns that call as a Result.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

object ModifyFrequentSentenceCoroutine {
  suspend fun run(
      activity: OrderDetailActivity,
      position: Int,
      sentence: String,
      frequentId: String,
      params: Map<String, String>
  ): Result<ApiResponse<Unit>> {
    // The buyer saves the sentence to the buyer list; the seller to the seller list.
    if (activity.isBuyer) {
      UserDataStore.saveSentenceAsBuyer(position, sentence)
    } else {
      UserDataStore.saveSentenceAsSeller(position, sentence)
    }

    activity.updateFrequentSentences(activity.tradeBean!!.crypto_currency)

    // The local save and refresh happen before the request, so they stay in place even if this
    // Result is a failure.
    return runCatching {
      RetrofitClient.instance.tradeKTApi.modifyFrequentSentence(frequentId, params.toMutableMap())!!
    }
  }
}
