package com.jalnevik.coincola.utils

import android.content.Context
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

object AdPublishNavigator {

    /**
     * Shows the text with its links opening through UrlRouter (cc:// screens and web pages)
     * instead of the browser.
     * Nothing is done without a view.
     */
    @JvmStatic
    fun applySpannable(ctx: Context?, tv: TextView?, sp: Spannable) {
        if (ctx == null || tv == null) return
        for (span in sp.getSpans(0, sp.length, URLSpan::class.java)) {
            val start = sp.getSpanStart(span)
            val end = sp.getSpanEnd(span)
            val flags = sp.getSpanFlags(span)
            val url = span.url
            sp.removeSpan(span)
            sp.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    UrlRouter.open(ctx, url)
                }
            }, start, end, flags)
        }
        tv.text = sp
        tv.movementMethod = LinkMovementMethod.getInstance()
    }
}
