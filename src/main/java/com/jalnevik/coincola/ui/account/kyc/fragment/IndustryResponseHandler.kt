/*
 * Carries the industry-list request back into Level2AdditionalFragment. The request's start and
 * finish show and hide the fragment's loading dialog. A successful response that holds an industry
 * list opens the industry picker. Failures and errors are shown to the user as a message.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import com.jalnevik.coincola.bean.kyc.IndustryTypeResponse
import com.jalnevik.coincola.model.network.retrofit.RequestCallback

class IndustryResponseHandler(
    private val fragment : Level2AdditionalFragment,
    owner: Level2AdditionalFragment,
    lifecycleScope: Level2AdditionalFragment,
    context: Level2AdditionalFragment,
    lifecycle: Level2AdditionalFragment
) : RequestCallback<IndustryTypeResponse> {

    override fun onSuccess(response: IndustryTypeResponse) {
        val data = (response as IndustryTypeResponse).industries
        // If the response has no industries list, no picker opens and no message is shown.
        if (data != null) {
            // The list is copied because showIndustryChoose takes an ArrayList, and the picker's
            // click handler indexes into this copy.
            fragment.showIndustryChoose(ArrayList(data))
        }
    }

    override fun onFailure(code: Int, message: String, response: IndustryTypeResponse?) {
        val response = response as IndustryTypeResponse?
        fragment.show(message)
    }

    override fun onEmpty() {
    }

    override fun onError(e: Throwable) {

        // Some throwables have no message; in that case toString is used, so the user still sees
        // some text.
        fragment.show(e.message ?: e.toString())
    }

    override fun onStart() {
        fragment.showLoadingDialog()
    }

    override fun onFinish() {
        fragment.dismissLoadingDialog()
    }
}
