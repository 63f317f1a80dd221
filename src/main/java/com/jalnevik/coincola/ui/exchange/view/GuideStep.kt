package com.jalnevik.coincola.ui.exchange.view

import android.graphics.Rect
import android.view.View

/**
 * One step of the guide: the view it highlights (grown by highlightPadding), and its bubble's
 * title and text.
 */
data class GuideStep(
    val anchorView: View,
    val title: CharSequence,
    val content: CharSequence,
    val highlightPadding: Rect? = null,
)

/**
 * Where the guide's bubble goes, and the corner its arrow points from.
 */
data class ContentPosition(val x: Float, val y: Float, val arrow: ArrowDrawable.ArrowDirection)
