package com.jalnevik.coincola.ui.account.login.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The page the sign-in host shows: "LOGIN" or "REGISTER", shared by the host and its two pages.
 */
class ContainerViewModel(businessType: String) : ViewModel() {

    private val businessType = MutableLiveData(businessType)

    val businessTypeLiveData: LiveData<String> = this.businessType

    fun switchPage(businessType: String) {
        this.businessType.value = businessType
    }
}
