package com.jalnevik.coincola.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that tells a listener when text is pasted into it (after the paste is applied).
 */
class ClipEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var onClip: (() -> Unit)? = null

    fun setOnClipListener(listener: () -> Unit) {
        onClip = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        val handled = super.onTextContextMenuItem(id)
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            onClip?.invoke()
        }
        return handled
    }
}
