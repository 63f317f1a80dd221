package com.jalnevik.coincola.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Asks for one runtime permission and calls onGranted or onDenied with the answer; a permission
 * held already calls onGranted at once. It may be asked at any time, not only before the
 * activity starts. An activity that cannot ask (not a ComponentActivity) counts as denied.
 */
fun Activity.requestPermission(permission: String, onGranted: () -> Unit, onDenied: () -> Unit) {
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
        onGranted()
        return
    }
    val activity = this as? ComponentActivity
    if (activity == null) {
        onDenied()
        return
    }
    var launcher: ActivityResultLauncher<String>? = null
    launcher = activity.activityResultRegistry.register(
        "permission_" + permission + "_" + System.nanoTime(),
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        launcher?.unregister()
        if (granted) onGranted() else onDenied()
    }
    launcher.launch(permission)
}

/**
 * A quantity for a narrow column, in at most `digits` digits: decimals are cut to fit
 * (12.345678 → "12.345" for 5), and a whole part longer than that is shown in K, M or B
 * (1234567.0 → "1234.5K").
 */
fun Double.formatNumber(digits: Int): String {
    var value = BigDecimal.valueOf(this)
    var suffix = ""
    for (unit in listOf("K", "M", "B")) {
        if (wholeDigits(value) <= digits) break
        value = value.movePointLeft(3)
        suffix = unit
    }
    val decimals = (digits - wholeDigits(value)).coerceAtLeast(0)
    return value.setScale(decimals, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + suffix
}

private fun wholeDigits(value: BigDecimal): Int =
    value.abs().setScale(0, RoundingMode.DOWN).toPlainString().trimStart('0').length.coerceAtLeast(1)
