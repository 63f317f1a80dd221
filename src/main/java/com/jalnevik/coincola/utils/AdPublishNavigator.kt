package com.jalnevik.coincola.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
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

    /**
     * After an ad is published: the ad lists reload (now or, when delayed, after 3 s), told the
     * side and coin of the new ad.
     */
    @JvmStatic
    fun navigate(context: Context, delayed: Boolean, tradeType: String?, cryptoCurrency: String?) {
        if (delayed) {
            val appContext = context.applicationContext
            Handler(Looper.getMainLooper()).postDelayed({
                BroadcastUtils.send(appContext, Intent("broadcast_advertisement_list_refresh")
                    .putExtra("trade_type", tradeType)
                    .putExtra("crypto_currency", cryptoCurrency))
            }, 3000L)
            return
        }
        BroadcastUtils.send(context, Intent("broadcast_advertisement_list_refresh")
            .putExtra("trade_type", tradeType)
            .putExtra("crypto_currency", cryptoCurrency))
    }
}
