/*
 * Holds a button's label and an icon that may be null.
 */
package com.jalnevik.coincola.view

import android.graphics.drawable.Drawable

data class ButtonState(val icon: Drawable?, val text: String)
