/*
 * Looks up the device's country from its IP address and, if the code is recognised, stores it as
 * the location and passes it to a LocationViewModel. doWork calls the config service and parses
 * the code through UserManager. It then saves a LocationBean with the country and phone codes and
 * switches to the main thread to update the view model. An unsuccessful response still counts as
 * success for the worker, while exceptions are retried until the attempt count passes maxRetries.
 */
package com.jalnevik.coincola.service.work

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.LocationViewModel
import com.jalnevik.coincola.bean.other.LocationBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.utils.UserManager
import device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IPLocationWorker(val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val maxRetries = 5
    private var retryCount = 0
    override suspend fun doWork(): Result {
        try {
            // WorkManager's runAttemptCount is 0 on the first run, so this attempt is counted from
            // 1. With maxRetries 5, attempts 1 to 5 that throw ask for a retry, and a sixth that
            // throws returns failure.
            retryCount = runAttemptCount + 1
            // A null response throws here and is handled as a retriable error.
            val response = RetrofitClient.instance.configService().getCountryCodeByIp()!!
            if (!response.success) {
                Logger.d("IPLocationWorker", "ip countryCode = ${response.data}")
                return Result.success()
            } else {
                val code: String = response.data
                val container = UserManager.parseCountryContainer(code)
                // A code that cannot be parsed saves nothing, but the work still ends in success.
                if (container != null) {
                    val locationBean = LocationBean()
                    locationBean.country_code = container.code
                    locationBean.country_phone_code = container.area_code
                    DeviceUtils.saveLocation(locationBean)
                    // The view model is obtained on the main thread with the application as its
                    // store owner, so the same instance is shared with other code that uses that
                    // owner.
                    withContext(Dispatchers.Main) {
                        val application: ColaApplication = ColaApplication.getApplication()
                        val viewModelProvider = ViewModelProvider(
                            application,
                            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                        )
                        val locationViewModel  =
                            viewModelProvider[LocationViewModel::class.java]
                        locationViewModel.updateCountry(locationBean.country_code)
                    }
                    Logger.d(
                        "IPLocationWorker",
                        "countryCode = ${locationBean.country_code}" +
                                "   country_phone_code =  ${locationBean.country_phone_code}"
                    )
                }
            }
            Logger.d("IPLocationWorker", "ip countryCode = ${response.data}")
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            return if (retryCount <= maxRetries) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }
}
