/*
 * Shows three trade-screen dialogs from a bare Host activity and drives them with taps.
 * OrderTypeExplainDialog has type tabs and a buy/sell segmented control, SpotTutorialDialog pages
 * through steps, and GuideStartDialog has a reminder box and a start button. Each dialog's show()
 * returns a fragment, and its window views are looked up after the main looper has run the pending
 * work. Host implements OnStartClickListener and counts its calls, which is how the test sees the
 * start button's effect.
 */
package com.jalnevik.coincola.ui.exchange

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.ui.exchange.view.GuideStartDialog
import com.jalnevik.coincola.ui.exchange.view.OnStartClickListener
import com.jalnevik.coincola.ui.exchange.view.OrderTypeExplainDialog
import com.jalnevik.coincola.ui.exchange.view.SpotTutorialDialog
import com.jalnevik.coincola.view.SegmentedControl
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The trade screen's explanation and onboarding dialogs, shown the way the trade screen shows them.
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeGuideDialogsTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets a fresh Host and
     * fragment manager.
     */
    private val activity = Robolectric.buildActivity(Host::class.java).setup().get()

    /**
     * Runs everything queued on the main looper. Dialog fragments are added asynchronously, so
     * views are looked up after this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sends a down event and then an up event at x, with y fixed at 1, as a tap. The tests use it
     * on SegmentedControl, where the x position chooses the segment.
     */
    private fun View.tapAt(x: Float) {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1f, 0))
    }

    @Test
    fun orderTypeExplanationOpensOnTheCurrentTypeAndSwitchesBetweenBuyAndSell() {
        val dialog = OrderTypeExplainDialog.show(activity.supportFragmentManager, "MARKET")
        idle()
        val root = dialog.requireDialog().window!!.decorView
        val pager = root.findViewById<ViewPager2>(R.id.view_pager)
        // Opened with MARKET, the pager starts on page 1, the Market order tab.
        assertEquals(1, pager.currentItem)
        val tabs = root.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Limit order", "Market order"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        tabs.getTabAt(0)!!.select()
        idle()
        assertEquals(0, pager.currentItem)
        val text = root.findViewById<TextView>(R.id.tv_explain)
        assertTrue(text.text.toString().startsWith("A limit buy"))
        val segments = root.findViewById<SegmentedControl>(R.id.segmented_control)
        // The right half of the control is sell and the left half is buy. The explanation text
        // changes with each tap at once, with no idling.
        segments.tapAt(segments.width * 0.75f)
        assertTrue(text.text.toString().startsWith("A limit sell"))
        segments.tapAt(segments.width * 0.25f)
        assertTrue(text.text.toString().startsWith("A limit buy"))
    }

    @Test
    fun spotTutorialPagesForwardAndBackAndCloses() {
        val dialog = SpotTutorialDialog.show(activity.supportFragmentManager)
        idle()
        val root = dialog.requireDialog().window!!.decorView
        val pager = root.findViewById<ViewPager2>(R.id.view_pager)
        // The tutorial's visible page: the first child fragment that is resumed and whose view is
        // shown, because ViewPager2 keeps neighbouring pages as fragments too.
        fun page(): View = (dialog.childFragmentManager.fragments.first { it.isResumed && it.view?.isShown == true } as Fragment).requireView()
        // Clicks a button on the current page, then idles so the pager's page change takes effect.
        fun tap(id: Int) { page().findViewById<Button>(id).performClick(); idle() }

        tap(R.id.btn_next)
        assertEquals(1, pager.currentItem)
        // Forward to 2, then back to 1, then forward twice to page 3, where btn_complete is found.
        tap(R.id.btn_next)
        tap(R.id.btn_previous)
        assertEquals(1, pager.currentItem)
        tap(R.id.btn_next)
        tap(R.id.btn_next)
        assertEquals(3, pager.currentItem)
        tap(R.id.btn_complete)
        // Completing removes the dialog fragment.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun guideStartKeepsItsReminderChoiceAndStartsTheGuide() {
        val dialog = GuideStartDialog.show(activity.supportFragmentManager)
        idle()
        val root = dialog.requireDialog().window!!.decorView
        root.findViewById<CheckBox>(R.id.check_box).performClick()
        // Checking the box stores the flag through UserDataStore off the main thread, so the test
        // waits until loadFlag reads true.
        waitFor { runBlocking { UserDataStore.loadFlag() } }
        root.findViewById<Button>(R.id.btn_start).performClick()
        idle()
        // The start button reaches the host as an OnStartClickListener exactly once and closes the
        // dialog.
        assertEquals(1, activity.starts)
        assertFalse(dialog.isAdded)
    }

    /**
     * Sets the app theme before super.onCreate so that the dialogs inflate with the app's theme,
     * and counts onStartClick calls.
     */
    class Host : AppCompatActivity(), OnStartClickListener {
        var starts = 0
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onStartClick(v: View) { starts++ }
    }
}
