/*
 * Extends the confirmation sheet to add a link word. The description is shown with every
 * occurrence of that word turned into a tappable span. The link word is passed as a third
 * argument, and onCreate reads all three arguments again after the parent has done so. After the
 * parent's onViewCreated fills in the content, this class replaces the content text with a
 * SpannableString. Taps on a span are forwarded to spanClickListener together with this dialog.
 */
package com.jalnevik.coincola.view.dialog

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.R
import kotlin.jvm.JvmStatic

class HyperlinkBottomSheet : ConfirmBottomSheet() {

    private lateinit var linkText: String
    /**
     * Can be assigned at any time before a tap; while it is null, taps on the link do nothing.
     */
    var spanClickListener: ((DialogFragment, View) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = "${it.getString(EXTRA_TITLE)}"
            // Wrapping the value in a template means description is never null here, which is what
            // the description!! further down relies on.
            description = "${it.getString(EXTRA_DESCRIPTION)}"
            linkText = "${it.getString(EXTRA_LINK_TEXT)}"
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without LinkMovementMethod, a ClickableSpan draws but never receives taps.
        binding!!.tvContent.movementMethod = LinkMovementMethod.getInstance()
        binding!!.tvContent.text = generateSp(description!!)
    }

    // Makes every occurrence of linkText in the given text a clickable link.
    private fun generateSp(target: String): SpannableString {
        val sp = SpannableString(target)
        val pattern = linkText
        var start = 0
        var index: Int
        // For example, with target "see terms and terms" and linkText "terms", the loop finds
        // index 4 and then 14. It spans 4 to 9 and 14 to 19, then indexOf returns -1 and the loop
        // ends.
        while (target.indexOf(pattern, start).also { index = it } > -1) {
            start = index + pattern.length
            sp.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (spanClickListener != null) {
                        spanClickListener!!.invoke(this@HyperlinkBottomSheet, widget)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Takes the default link styling from super and then swaps its colour for the
                    // app's blue.
                    ds.color = ContextCompat.getColor(requireContext(), R.color.blue_primary)
                }
            }, index, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return sp
    }

    companion object {
        /**
         * These values match the parent's private keys, so both classes read the same title and
         * description entries.
         */
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_DESCRIPTION = "description"
        private const val EXTRA_LINK_TEXT = "link_text"

        @JvmStatic
        fun newInstance(title: String, description: String, linkText: String): HyperlinkBottomSheet =
            HyperlinkBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_TITLE, title)
                    putString(EXTRA_DESCRIPTION, description)
                    putString(EXTRA_LINK_TEXT, linkText)
                }
            }
    }
}
