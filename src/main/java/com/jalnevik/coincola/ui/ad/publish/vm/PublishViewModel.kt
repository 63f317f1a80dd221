package com.jalnevik.coincola.ui.ad.publish.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.otc.advertise.AccountThresholdsResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.require

/**
 * The balance each coin must hold before a general or gift-card ad of a side can be published,
 * fetched once and kept for the publish screens.
 */
open class PublishViewModel : ViewModel() {

    private val thresholds = MutableLiveData<AccountThresholdsResponse?>()

    val accountThresholds: LiveData<AccountThresholdsResponse?> = thresholds

    suspend fun fetchThresholds(): AccountThresholdsResponse =
        RetrofitClient.instance.advertisePublishApi.getAccountThresholds().require()

    fun saveThresholds(value: AccountThresholdsResponse) {
        thresholds.value = value
    }
}
