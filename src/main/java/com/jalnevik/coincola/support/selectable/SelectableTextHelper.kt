/*
 * Adds word selection to a read-only TextView. The touch listener records each press point, the
 * long-click listener turns it into a character offset, and selectAt picks the word there. select
 * stores the range in start and end, marks it with one shared span and calls place, which
 * positions the two Handle popups and the copy popup in window coordinates. Handles call select
 * again as they are dragged, and a scroll in the view tree runs place again while a selection
 * exists. start and end are -1 when nothing is selected, and clear returns to that state.
 */
package com.jalnevik.coincola.support.selectable

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.style.BackgroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import com.jalnevik.coincola.R
import java.text.BreakIterator

/**
 * Text selection for a read-only [TextView]: a long press selects the word under the finger (all the text where there
 * is no word), shown with a background span in the selected colour; two round handles in the cursor colour move the
 * selection's ends; a popup above it copies the selected text to the clipboard. A tap clears the selection.
 */
class SelectableTextHelper private constructor(builder: Builder) {

    class Builder(internal val textView: TextView) {
        /**
         * Default colours as ARGB: alpha 0x66 makes the selection tint translucent; the cursor
         * literal is a Long above Int.MAX_VALUE, so toInt keeps its bits as a colour int.
         */
        internal var selectedColor = 0x6633B5E5
        internal var cursorColor = 0xFF33B5E5.toInt()
        internal var handleRadiusDp = 12f

        fun setSelectedColor(@ColorInt color: Int): Builder = apply { selectedColor = color }

        fun setCursorColor(@ColorInt color: Int): Builder = apply { cursorColor = color }

        /**
         * The handles' radius, in dp.
         */
        fun setHandleRadius(radiusDp: Float): Builder = apply { handleRadiusDp = radiusDp }

        /**
         * Attaches the selection to the text view.
         */
        fun show(): SelectableTextHelper = SelectableTextHelper(this)
    }

    private val textView = builder.textView
    private val context: Context = textView.context
    private val span = BackgroundColorSpan(builder.selectedColor)
    /**
     * Handle radius in pixels; for example 12 dp at density 2.0 gives 24 px, so each handle is a
     * 48 px square.
     */
    private val radius = builder.handleRadiusDp * context.resources.displayMetrics.density
    private val startHandle = Handle(true, builder.cursorColor)
    private val endHandle = Handle(false, builder.cursorColor)
    /**
     * Assigned in init, after the copy button it shows has been built.
     */
    private val copyPopup: PopupWindow
    /**
     * -1 in both means no selection; otherwise they are offsets into textView.text with start
     * below end, and end is exclusive.
     */
    private var start = -1
    private var end = -1
    /**
     * Last ACTION_DOWN position in view coordinates; the long-click callback gets no event, so it
     * reads the press point from here.
     */
    private var touchX = 0
    private var touchY = 0
    /**
     * Moves the popups along when anything in the view tree scrolls, but only while a selection
     * exists.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { if (start >= 0) place() }

    init {
        val copy = TextView(context).apply {
            setText(R.string.selectable_copy)
            setTextColor(Color.WHITE)
            setBackgroundColor(0xE0333333.toInt())
            // Half the handle radius but at least 8 px, doubled left and right; with a 24 px
            // radius that gives 12 px vertical and 24 px horizontal padding.
            val padding = (radius / 2).toInt().coerceAtLeast(8)
            setPadding(padding * 2, padding, padding * 2, padding)
            setOnClickListener { copySelection() }
        }
        copyPopup = PopupWindow(copy, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        copyPopup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        @SuppressLint("ClickableViewAccessibility")
        textView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                touchX = event.x.toInt()
                touchY = event.y.toInt()
            }
            // Returning false leaves the event to the view, so its own click and long-click
            // handling still runs.
            false
        }
        textView.setOnLongClickListener {
            // Offset of the character nearest the recorded press point; returning true consumes
            // the long press.
            selectAt(textView.getOffsetForPosition(touchX.toFloat(), touchY.toFloat()))
            true
        }
        // An ordinary tap on the text drops the selection.
        textView.setOnClickListener { clear() }
        textView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                textView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                textView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                // Dismisses the handles and copy popup so none stays on screen once the text has
                // left its window.
                clear()
            }
        })
        // The attach callback does not fire for an attach that has already happened, so a view
        // that is already attached gets the listener here.
        if (textView.isAttachedToWindow) textView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    private fun selectAt(offset: Int) {
        val text = textView.text
        // Empty text or a negative offset selects nothing.
        if (text.isEmpty() || offset < 0) return
        val words = BreakIterator.getWordInstance()
        words.setText(text.toString())
        // An offset at the very end (text.length) is moved back onto the last character; for "hi"
        // and offset 2 this gives 1.
        val at = offset.coerceAtMost(text.length - 1)
        // following gives the first boundary after at, and previous steps back to the boundary at
        // or before it; for "one two" with at 5 this gives 4 to 7, the word "two".
        val wordEnd = words.following(at)
        val wordStart = words.previous()
        // The range counts as a word only if it holds a letter or digit; a press on a space or
        // punctuation selects the whole text.
        if (wordEnd != BreakIterator.DONE && wordStart != BreakIterator.DONE &&
            (wordStart until wordEnd).any { Character.isLetterOrDigit(text[it]) }
        ) {
            select(wordStart, wordEnd)
        } else {
            select(0, text.length)
        }
    }

    private fun select(from: Int, to: Int) {
        // Spans need a Spannable, so plain text is set again once as a spannable buffer that later
        // selections reuse.
        if (textView.text !is Spannable) textView.setText(textView.text, TextView.BufferType.SPANNABLE)
        start = from
        end = to
        (textView.text as Spannable).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        place()
    }

    /**
     * Shows or moves the handles under the selection's ends and the copy popup above its first line.
     */
    private fun place() {
        // Before layout there are no positions to measure, so nothing is shown.
        val layout = textView.layout ?: return
        val location = IntArray(2)
        textView.getLocationInWindow(location)
        // Origin of the text layout in window coordinates: the view's window position plus its
        // padding, minus its scroll.
        val left = location[0] + textView.totalPaddingLeft - textView.scrollX
        val top = location[1] + textView.totalPaddingTop - textView.scrollY
        // Each handle's corner goes to the bottom of the line holding its offset, at that offset's
        // x position.
        startHandle.moveTo(left + layout.getPrimaryHorizontal(start).toInt(),
            top + layout.getLineBottom(layout.getLineForOffset(start)))
        endHandle.moveTo(left + layout.getPrimaryHorizontal(end).toInt(),
            top + layout.getLineBottom(layout.getLineForOffset(end)))

        val content = copyPopup.contentView
        // Measured without limits so its height is known before it is shown.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val x = left + layout.getPrimaryHorizontal(start).toInt()
        // The popup sits its own height above the top of the first selected line, clamped at 0; a
        // line top at 30 with a 40 px popup gives -10, so 0.
        val y = (top + layout.getLineTop(layout.getLineForOffset(start)) - content.measuredHeight).coerceAtLeast(0)
        // Width and height of -1 keep the popup's current size.
        if (copyPopup.isShowing) copyPopup.update(x, y, -1, -1)
        else copyPopup.showAtLocation(textView, Gravity.NO_GRAVITY, x, y)
    }

    private fun copySelection() {
        // With no selection there is nothing to copy.
        if (start < 0) return
        val selected = textView.text.subSequence(start, end).toString()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The selected text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(selected, selected))
        clear()
    }

    /**
     * Works with no selection too: removing an absent span and dismissing hidden popups then do
     * nothing.
     */
    fun clear() {
        (textView.text as? Spannable)?.removeSpan(span)
        start = -1
        end = -1
        startHandle.popup.dismiss()
        endHandle.popup.dismiss()
        copyPopup.dismiss()
    }

    /**
     * A round handle in its own popup window. Its pointed corner (top right for the start, top left for the end)
     * sits on the selection's end; dragging it moves that end to the character under the corner.
     */
    private inner class Handle(private val isStart: Boolean, color: Int) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        /**
         * The square view and its popup are twice the radius, so the circle fills them.
         */
        private val size = (radius * 2).toInt()
        /**
         * Without clipping the handle may extend past the window edge.
         */
        val popup = PopupWindow(this, size, size).apply { isClippingEnabled = false }
        private var grabX = 0f
        private var grabY = 0f

        override fun onDraw(canvas: Canvas) {
            canvas.drawCircle(radius, radius, radius, paint)
            // The rectangle covers one quadrant from the top edge down to the centre, so that
            // quadrant is square instead of round.
            if (isStart) canvas.drawRect(radius, 0f, radius * 2, radius, paint)
            else canvas.drawRect(0f, 0f, radius, radius, paint)
        }

        fun moveTo(cornerX: Int, cornerY: Int) {
            // The start handle's corner is its right edge, so its popup goes one size to the left;
            // a corner at x 100 with size 48 puts it at 52.
            val x = if (isStart) cornerX - size else cornerX
            if (popup.isShowing) popup.update(x, cornerY, -1, -1)
            else popup.showAtLocation(textView, Gravity.NO_GRAVITY, x, cornerY)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Where in the handle it was grabbed, from the pointed corner.
                    grabX = event.x - if (isStart) size.toFloat() else 0f
                    grabY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val location = IntArray(2)
                    textView.getLocationOnScreen(location)
                    // Raw screen position minus the grab offset gives the corner; minus the text
                    // view's screen position turns it into view coordinates for
                    // getOffsetForPosition.
                    val x = event.rawX - grabX - location[0]
                    // Half a line up from the corner, into the line the corner is under.
                    val y = event.rawY - grabY - location[1] - textView.lineHeight / 2f
                    val offset = textView.getOffsetForPosition(x, y)
                    if (isStart) {
                        // The start may not reach or pass the end, and the end may not reach or
                        // pass the start, so the range never becomes empty or reversed; an
                        // unchanged offset skips select.
                        if (offset != start && offset < end) select(offset, end)
                    } else if (offset != end && offset > start) {
                        select(start, offset)
                    }
                }
            }
            // The handle consumes every touch so the drag keeps reaching it.
            return true
        }
    }
}
