package com.jalnevik.coincola

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.service.work.IPLocationWorker
import device.DeviceUtils

/**
 * The country the device is in, as the server sees it from its IP address. The Application keeps
 * one for the process; it starts from the last saved answer and follows each new one.
 */
class LocationViewModel : ViewModel() {

    private val _countryCode = MutableLiveData(DeviceUtils.getLocation()?.country_code)

    val countryCode: LiveData<String?> = _countryCode

    /**
     * Asks the server again, once at a time.
     */
    fun refresh() {
        WorkManager.getInstance(Utils.getContext()).enqueueUniqueWork(
            "ip_location", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(IPLocationWorker::class.java)
        )
    }

    fun updateCountry(code: String?) {
        _countryCode.value = code
    }
}
