/*
 * Sends one batch republish or unpublish request for the given ad ids, chosen by the target
 * status, and updates the list fragment from the result. On success it hides the loading dialog,
 * shows the per-item results, tells a listening host activity which ads changed, leaves batch edit
 * mode and logs an analytics event. On failure it hides the loading dialog and shows the error
 * message.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.bean.otc.advertise.BatchResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.ui.ad.dialog.BatchActionResultsDialog
import kotlinx.coroutines.CoroutineScope

class BatchChangeAdStatusAction(
    private val status: String?,
    private val fragment: AdPublishListFragment,
    private val ids: List<String>,
    private val flag: Boolean
) {

    /**
     * Any status other than "ACTIVE" or "DISABLED" sends no request and only hides the loading
     * dialog.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val action: String
        val result: Result<BatchResponse>?

        when (status) {
            "ACTIVE" -> {
                action = "republish_batch"
                result = RetrofitClient.instance.request { it.batchRepublish(ids) }
            }
            "DISABLED" -> {
                action = "unpublish_batch"
                result = RetrofitClient.instance.request { it.batchUnpublish(ids) }
            }
            else -> {
                fragment.dismissLoadingDialog()
                return
            }
        }

        result?.onSuccess { batchResponse ->
            fragment.dismissLoadingDialog()

            BatchActionResultsDialog.newInstance(batchResponse)
                .show(fragment.parentFragmentManager, "BatchActionResultsDialog")

            if (fragment.activity is OnAdStatusChangeListener) {
                val successIds = batchResponse.success_ids
                // Only notify the host when at least one ad changed status
                if (!successIds.isNullOrEmpty()) {
                    fragment.apply {
                        // Changed items are rebuilt from the adapter's current list. For example,
                        // if ads a, b and c are shown and success_ids is [a, c], only a and c are
                        // passed on, each copied with the new status, so ads that failed keep
                        // their old status.
                        val successBeans = myAdListAdapter!!.dataList()
                            .filter { successIds.contains(it.id) }
                            .map { bean ->
                                bean.copy(status = status)
                            }
                        (activity as OnAdStatusChangeListener).onAdvertisementListStatusChanged(status, successBeans)
                    }
                }
            }

            fragment.closeBatchEdit()

            EventTracker2.trackEvent(
                null,
                null,
                fragment.manageViewModel.pageSource(),
                null,
                null,
                action,
                null,
                flag
            )

        }?.onFailure {
            fragment.dismissLoadingDialog()
            fragment.show(it.message)
        }
    }
}
