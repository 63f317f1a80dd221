/*
 * Relays the stages of the additional-info submit request back to AdditionalFragment. It shows a
 * loading dialog from start to finish and shows a message on error or failure. Every outcome is
 * tracked as "L1_additional_submit" with the selected country code, cert type and a success flag.
 * Success also raises the view model's submit count by one.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.sdk.EventTracker

class SubmitCallback(private val fragment: AdditionalFragment) : RequestCallback<Any?> {
    override fun onStart() {
        fragment.showLoadingDialog()
    }

    override fun onEmpty() {

    }

    override fun onFinish() {
        fragment.dismissLoadingDialog()
    }

    override fun onError(throwable: Throwable) {
        // Falls back to toString when the throwable has no message.
        fragment.show(throwable.message ?: throwable.toString())
        // "-1" stands in for a response code because an exception carries no server code.
        EventTracker.track("L1_additional_submit",fragment.kycLevel1ViewModel.selectedCountry.value!!.code,fragment.getCertType(),false,"-1",throwable.message)
    }

    override fun onSuccess(value: Any?) {
        // The new count is the current value plus one, so submitCount must already hold a value at
        // this point.
        fragment.kycLevel1ViewModel.updateSubmitCount(fragment.kycLevel1ViewModel.submitCount.value!!+1)
        EventTracker.track("L1_additional_submit",fragment.kycLevel1ViewModel.selectedCountry.value!!.code,fragment.getCertType(),true,null,null)
    }

    override fun onFailure(responseCode: Int, message: String, value: Any?) {
        fragment.show(message)
        // A failure reports the server's response code as text, together with its message.
        EventTracker.track("L1_additional_submit",fragment.kycLevel1ViewModel.selectedCountry.value!!.code,fragment.getCertType(),false,responseCode.toString(),message)
    }
}
