/*
 * Drives RxPermissions.request on a FragmentActivity built by Robolectric. The first CAMERA
 * request must reach the activity as a real permission request, and the denial fed back through
 * onRequestPermissionsResult must be emitted as false. Once the application holds the permission,
 * a second request must emit true at once without asking again.
 */
package com.jalnevik.coincola.lib.utils.rxjava.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxPermissionsTest {

    /** The camera button of the picture pickers: a denial reads false, a granted permission true without asking. */
    @Test
    fun requestEmitsTheUsersAnswerAndSkipsAskingWhenGranted() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()

        RxPermissions(activity).request(Manifest.permission.CAMERA).subscribe { answers += it }
        // The shadow records the last permission request, giving the request code and the
        // permissions to answer with.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals(listOf(false), answers)

        // The permission is granted on the application shadow, so the next request finds it
        // already held.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        RxPermissions(activity).request(Manifest.permission.CAMERA).subscribe { answers += it }
        assertEquals(listOf(false, true), answers)
        // The same recorded request object as before shows that no new permission request was
        // made.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }
}
