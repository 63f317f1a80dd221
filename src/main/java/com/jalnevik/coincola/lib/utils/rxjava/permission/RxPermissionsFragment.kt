package com.jalnevik.coincola.lib.utils.rxjava.permission

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

/**
 * The headless fragment through which [RxPermissions] asks the system; one request at a time per request code.
 */
class RxPermissionsFragment : Fragment() {

    private val pending = HashMap<Int, AsyncSubject<BooleanArray>>()
    private var nextCode = 42

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        retainInstance = true
    }

    /**
     * Emits the grant of each permission, in order, once the user has answered.
     */
    fun request(permissions: Array<String>): Observable<BooleanArray> {
        val subject = AsyncSubject.create<BooleanArray>()
        val code = nextCode++ and 0xff
        pending[code] = subject
        @Suppress("DEPRECATION")
        requestPermissions(permissions, code)
        return subject
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val subject = pending.remove(requestCode) ?: return
        subject.onNext(BooleanArray(permissions.size) {
            grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED
        })
        subject.onComplete()
    }
}
