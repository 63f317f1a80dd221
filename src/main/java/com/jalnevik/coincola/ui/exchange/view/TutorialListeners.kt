package com.jalnevik.coincola.ui.exchange.view

import android.view.View

/**
 * The spot tutorial's page buttons, handled by the dialog that holds the pages.
 */
interface OnTutorialActionListener {
    fun onPrevious()
    fun onNext()
    fun onCompleted()
}

/** The tutorial pages name the same listener so. */
typealias OnActionListener = OnTutorialActionListener

/**
 * The start button of the exchange guide's first dialog, handled by its host.
 */
interface OnStartClickListener {
    fun onStartClick(v: View)
}
