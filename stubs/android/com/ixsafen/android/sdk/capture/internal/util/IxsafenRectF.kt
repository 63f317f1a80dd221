// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): a rectangle in float
// coordinates.
package com.ixsafen.android.sdk.capture.internal.util

internal class IxsafenRectF(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    fun width(): Float = right - left

    fun height(): Float = bottom - top
}
