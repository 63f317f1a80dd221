package com.jalnevik.coincola.ui.ad.viewmodel

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The OTC tab's state shared by its pages (activity scope): the page shown (GENERAL or
 * GIFT_CARD), the extras of the last intent forwarded to the tab, the user's balance of the
 * coin picked on the general page, and sign-ins seen while the tab was away.
 */
class AdContainerViewModel : ViewModel() {

    private val _paymentType = MutableLiveData("GENERAL")
    val paymentType: LiveData<String> = _paymentType

    private val _intentBundle = MutableLiveData<Bundle>()
    val intentBundle: LiveData<Bundle> = _intentBundle

    private val _selectedAsset = MutableLiveData<AssetItemBean?>()
    val selectedAsset: LiveData<AssetItemBean?> = _selectedAsset

    private val _loginEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val loginEvent: Flow<Unit> = _loginEvent

    fun switchPaymentType(type: String) {
        if (_paymentType.value != type) _paymentType.value = type
    }

    fun setIntentBundle(bundle: Bundle) {
        _intentBundle.value = bundle
    }

    fun selectAsset(asset: AssetItemBean?) {
        _selectedAsset.value = asset
    }

    fun notifyLogin() {
        _loginEvent.tryEmit(Unit)
    }
}
