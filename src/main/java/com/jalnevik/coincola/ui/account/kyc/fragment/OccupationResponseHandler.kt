/*
 * Carries the occupation-list request back into Level2AdditionalFragment. The request's start and
 * finish show and hide the fragment's loading dialog. A successful response that holds an
 * occupation list opens the occupation picker. Failures and errors are shown to the user as a
 * message, and an empty result does nothing.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import com.jalnevik.coincola.bean.kyc.OccupationTypeResponse
import com.jalnevik.coincola.model.network.retrofit.RequestCallback

class OccupationResponseHandler(
    private val fragment : Level2AdditionalFragment,
    owner: Level2AdditionalFragment,
    lifecycleScope: Level2AdditionalFragment,
    context: Level2AdditionalFragment,
    lifecycle: Level2AdditionalFragment
) : RequestCallback<OccupationTypeResponse> {

    override fun onSuccess(response: OccupationTypeResponse) {
        val data = (response as OccupationTypeResponse).occupations
        // If the occupations list is null, the request ends silently, with no picker and no
        // message.
        if (data != null) {
            // The list is copied into an ArrayList, which showOccupationChoose requires;
            // OccupationChooseListener then indexes into that copy.
            fragment.showOccupationChoose(
                ArrayList(data)
            )
        }
    }

    override fun onFailure(code: Int, message: String, response: OccupationTypeResponse?) {
        val response = response as OccupationTypeResponse?
        fragment.show(message)
    }

    override fun onEmpty() {
    }

    override fun onError(e: Throwable) {

        // When the throwable has no message, its toString is shown instead, so the text shown is
        // never blank.
        fragment.show(e.message ?: e.toString())
    }

    override fun onStart() {
        fragment.showLoadingDialog()
    }

    override fun onFinish() {
        fragment.dismissLoadingDialog()
    }
}
