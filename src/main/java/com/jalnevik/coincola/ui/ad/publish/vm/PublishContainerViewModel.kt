package com.jalnevik.coincola.ui.ad.publish.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The publish wizard's state: the ad's payment type (GENERAL or GIFT_CARD), the page shown (0 is
 * the payment type page, 1 to 3 the steps) and the title.
 */
class PublishContainerViewModel : PublishViewModel() {

    private val adTypeData = MutableLiveData<String>()
    private val stepData = MutableLiveData(0)
    private val titleData = MutableLiveData<String>()

    val adType: LiveData<String> = adTypeData
    val currentStep: LiveData<Int> = stepData
    val title: LiveData<String> = titleData

    fun setAdPaymentType(type: String) {
        adTypeData.value = type
    }

    fun setStep(step: Int) {
        stepData.value = step
    }

    fun setTitle(title: String) {
        titleData.value = title
    }
}
