package com.jalnevik.coincola.lib.utils.rxjava.permission

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable

/**
 * Runtime permission requests as Rx streams, in the manner of tbruyelle's RxPermissions: a headless fragment added to
 * the activity asks the system and hands back the answer.
 */
class RxPermissions(activity: FragmentActivity) {

    private val fragmentManager: FragmentManager = activity.supportFragmentManager
    private val context = activity.applicationContext

    /**
     * Asks for the permissions not yet granted when subscribed to; emits once, true when every one of them is granted.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) Observable.just(true)
        else fragment().request(missing.toTypedArray()).map { results -> results.all { it } }
    }

    private fun fragment(): RxPermissionsFragment {
        (fragmentManager.findFragmentByTag(TAG) as RxPermissionsFragment?)?.let { return it }
        return RxPermissionsFragment().also {
            fragmentManager.beginTransaction().add(it, TAG).commitNow()
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}
