/*
 * Runs the frequent-sentence update on the IO dispatcher and only logs the Result: success logs
 * the position, failure logs the exception message, and nothing is returned or rethrown to the
 * caller.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.lib.utils.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AddFrequentSentenceCoroutine {
  suspend fun run(
      activity: OrderDetailActivity,
      position: Int,
      sentence: String,
      frequentId: String,
      params: Map<String, String>
  ) {
    withContext(Dispatchers.IO) {
          ModifyFrequentSentenceCoroutine.run(activity, position, sentence, frequentId, params)
        }
        .run {
          onSuccess { Logger.i("cc-main", "Modify sentence $position successfully!") }
          onFailure { Logger.e("cc-main", it.message) }
        }
  }
}
