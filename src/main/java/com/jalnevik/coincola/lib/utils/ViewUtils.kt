package com.jalnevik.coincola.lib.utils

import android.view.View
import android.widget.ListView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Helpers for text input streams and list measuring.
 */
object ViewUtils {

    /**
     * Lets typing settle for 300 ms before an edit goes downstream, on the main thread.
     */
    @JvmStatic
    fun applyTextWatcher(): ObservableTransformer<TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent> =
        ObservableTransformer { upstream ->
            upstream.debounce(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
        }

    /**
     * The width of the list's widest item, for sizing a popup to its content.
     */
    @JvmStatic
    fun calcListViewWidth(listView: ListView): Int {
        val adapter = listView.adapter ?: return 0
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        var width = 0
        var item: View? = null
        for (i in 0 until adapter.count) {
            item = adapter.getView(i, item, listView)
            item.measure(spec, spec)
            width = maxOf(width, item.measuredWidth)
        }
        return width + listView.paddingLeft + listView.paddingRight
    }
}
