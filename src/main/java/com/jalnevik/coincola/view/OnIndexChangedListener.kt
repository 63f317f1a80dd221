/*
 * Callbacks for letter picking: one call per chosen letter, and one when selection ends.
 */
package com.jalnevik.coincola.view

interface OnIndexChangedListener {
    fun onLetterSelected(word: String)
    fun onSelectionEnd()
}
