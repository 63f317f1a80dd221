package com.jalnevik.coincola.lib.barcodescanner

import android.content.Context
import android.util.AttributeSet
import com.journeyapps.barcodescanner.DecoratedBarcodeView as JourneyDecoratedBarcodeView

/**
 * The scanner view of the scan screen's layout: zxing-android-embedded's camera preview with its viewfinder and
 * status text.
 */
class DecoratedBarcodeView(context: Context, attrs: AttributeSet?) : JourneyDecoratedBarcodeView(context, attrs)
