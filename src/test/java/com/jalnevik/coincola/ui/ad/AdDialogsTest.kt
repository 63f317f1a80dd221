/*
 * Exercises the ad screens' dialog fragments. Each dialog is built through its newInstance
 * factory, shown in a bare AppCompatActivity and read through its view ids. The shown extension
 * adds the fragment to the host's fragment manager and idles the main looper. That way
 * onCreateView has run before the text and tap helpers call requireView. The ad helper parses a
 * detail bean whose trade_type and advertisement_type choose which side of the trade and which
 * layout a dialog renders.
 */
package com.jalnevik.coincola.ui.ad

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AccountThresholdsResponse
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.bean.otc.advertise.ThresholdsBean
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.ui.ad.dialog.AdPublishExplainDialog
import com.jalnevik.coincola.ui.ad.dialog.BalanceTipsDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseExactAmountDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseLabelDialog
import com.jalnevik.coincola.ui.ad.dialog.OtcTradeConfirmDialog
import com.jalnevik.coincola.ui.ad.dialog.PriceUpdatedTipsDialog
import com.jalnevik.coincola.ui.common.layOut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The trade-creation and publish dialogs, each shown in a plain host as their screens show them.
 */
@RunWith(RobolectricTestRunner::class)
class AdDialogsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own host activity and
     * fragment manager.
     */
    private val hostActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun <T : DialogFragment> T.shown(): T = also {
        show(hostActivity.supportFragmentManager, "dialog")
        // show only commits the fragment transaction; idling the main looper runs it, so the view
        // exists when shown returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun DialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun DialogFragment.tap(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * The price of 1500 and discount_rate of 0.9 feed the conversions checked below, and the
     * single gift-card provider supplies the method name.
     */
    private fun ad(tradeType: String, type: String = "GENERAL") = JsonUtils.mapper.readValue("""{"id":"a1",
        "crypto_currency":"USDT","currency":"NGN","price":1500,"advertisement_type":"$type","trade_type":"$tradeType",
        "discount_rate":"0.9","payment_providers":[{"key":"AMAZON","name":"Amazon","payment_type":"GIFT_CARD"}]}""",
        AdvertiseDetailBean::class.java)

    @Test
    fun tradeConfirmShowsWhatIsPaidAndReceivedPerSide() {
        var confirmed = 0
        // An ONLINE_SELL ad means the user buys: they pay 3000 in fiat and receive 2 of the coin.
        // The three trailing nulls leave out any converted line.
        val buying = OtcTradeConfirmDialog.newInstance(3000.0, "2", ad("ONLINE_SELL"), null, null, null)
        buying.positiveClickListener = android.content.DialogInterface.OnClickListener { _, _ -> confirmed++ }
        buying.shown()
        // Amounts print without trailing zeros, so 3000.0 shows as 3000.
        assertEquals("3000 NGN", buying.text(R.id.tv_will_pay))
        assertEquals("2 USDT", buying.text(R.id.tv_will_receive))
        buying.tap(R.id.btn_confirm)
        assertEquals(1, confirmed)
        buying.dismiss()

        // For an ONLINE_BUY ad the sides swap, so the coin is paid and the fiat received. The
        // extra 99.5 and USD add an approximate value under the paid amount.
        val selling = OtcTradeConfirmDialog.newInstance(100.0, "0.5", ad("ONLINE_BUY"), "99.5", "USD", null).shown()
        assertEquals("0.5 USDT", selling.text(R.id.tv_will_pay))
        assertEquals("≈ 99.5 USD", selling.text(R.id.tv_will_pay_converted))
        assertEquals("100 NGN", selling.text(R.id.tv_will_receive))
        selling.dismiss()

        val gift = OtcTradeConfirmDialog.newInstance(50.0, "40", ad("ONLINE_SELL", "GIFT_CARD"), null, null, null).shown()
        assertEquals("Amazon", gift.text(R.id.tv_payment_method))
        // The amount of 50 at discount rate 0.9 gives 45, shown as an approximation in the ad's
        // currency.
        assertEquals("≈ 45 NGN", gift.text(R.id.tv_amount_converted))
    }

    @Test
    fun balanceAndPriceTipsLeadToTheirCallbacks() {
        val calls = ArrayList<String>()
        // Limit_Exceeded keeps both buttons, and its confirm runs the first callback.
        val limit = BalanceTipsDialog.newInstance(BalanceTipsDialog.Limit_Exceeded, { calls.add("continue") }, { calls.add("explore") }).shown()
        limit.tap(R.id.btn_confirm)
        val balance = BalanceTipsDialog.newInstance(BalanceTipsDialog.Insufficient_Balance, { calls.add("continue") }, { calls.add("explore") }).shown()
        // With an insufficient balance the explore button is hidden, so confirm is the only way
        // on.
        assertEquals(View.GONE, balance.requireView().findViewById<View>(R.id.btn_explore).visibility)
        balance.tap(R.id.btn_confirm)
        val price = PriceUpdatedTipsDialog.newInstance("1500", "1520", "NGN", PriceUpdatedTipsDialog.Tip, { calls.add("continue") }, { calls.add("explore") }).shown()
        assertEquals("The price changed from 1500 to 1520 NGN.", price.text(R.id.tv_desc))
        price.tap(R.id.btn_explore)
        // The order proves that confirm on both balance dialogs ran the continue callback and that
        // explore on the price dialog ran the second one.
        assertEquals(listOf("continue", "explore", "explore"), calls)
    }

    @Test
    fun exactAmountsAreCappedAtFiveAndNewOnesStartAtTen() {
        var chosen: List<String>? = null
        // Six preset amounts are offered with 20 already chosen; the test holds the total choice
        // to five.
        val dialog = ChooseExactAmountDialog.newInstance(arrayListOf("10", "20", "50", "100", "200", "500"), arrayListOf("20"))
        dialog.onItemSelectedListener = { chosen = it }
        dialog.shown()
        val grid = dialog.requireView().findViewById<RecyclerView>(R.id.rv_amounts).apply { layOut() }
        fun cell(i: Int) = grid.findViewHolderForAdapterPosition(i)!!.itemView as CheckBox
        // Positions 0, 2, 3 and 4 (10, 50, 100, 200) plus the preselected 20 make five. Each click
        // idles and relays out the grid so the rebound cells show their new enabled state.
        listOf(0, 2, 3, 4).forEach { cell(it).performClick(); shadowOf(Looper.getMainLooper()).idle(); grid.layOut() }
        assertFalse(cell(5).isEnabled)
        // At five choices the custom input is disabled along with the unchosen presets.
        assertFalse(dialog.requireView().findViewById<EditText>(R.id.et_exact_amount).isEnabled)
        // Unticking position 4 (200) drops the count to four, which re-enables the remaining cell
        // and the input.
        cell(4).performClick(); shadowOf(Looper.getMainLooper()).idle(); grid.layOut()
        assertTrue(cell(5).isEnabled)

        val input = dialog.requireView().findViewById<EditText>(R.id.et_exact_amount)
        input.setText("9")
        // Input is checked only after a delay, so the clock is moved 400 ms. A value of 9 is below
        // the minimum of ten, so confirm stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(dialog.requireView().findViewById<View>(R.id.btn_confirm).isEnabled)
        input.setText("15")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        dialog.tap(R.id.btn_confirm)
        // The result keeps selection order: the preselected 20, then 10, 50, 100 and the typed 15.
        // 200 is absent because it was unticked.
        assertEquals(listOf("20", "10", "50", "100", "15"), chosen)
    }

    @Test
    fun labelsAreCappedAtThree() {
        // Four tags, each with its key used as its name too.
        val tags = arrayListOf("PHYSICAL_CARD", "E_CODES", "CASH_ONLY", "RECEIPT_REQUIRED").map { GiftCardTagBean(it, it) }
        var chosen: List<GiftCardTagBean>? = null
        val dialog = ChooseLabelDialog.newInstance(ArrayList(tags), null)
        dialog.onItemSelectedListener = { chosen = it.toList() }
        dialog.shown()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_view).apply { layOut() }
        fun box(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<CheckBox>(R.id.checkbox)
        (0..2).forEach { list.findViewHolderForAdapterPosition(it)!!.itemView.performClick(); list.layOut() }
        // Once three are ticked, the remaining row's checkbox is disabled.
        assertFalse(box(3).isEnabled)
        dialog.tap(R.id.btn_confirm)
        assertEquals(tags.take(3).map { it.key }, chosen!!.map { it.key })
    }

    @Test
    fun publishExplanationListsThresholdsPerAdKind() {
        // The rates are 0.002 for general ads and 0.01 for gift cards. There are four general
        // thresholds over two coins and two gift-card thresholds over one coin.
        val thresholds = AccountThresholdsResponse("0.002", "0.01",
            listOf(ThresholdsBean("BUY", "BTC", "0.01"), ThresholdsBean("SELL", "BTC", "0.02"),
                ThresholdsBean("BUY", "USDT", "100"), ThresholdsBean("SELL", "USDT", "200")),
            listOf(ThresholdsBean("BUY", "USDT", "50"), ThresholdsBean("SELL", "USDT", "60")))
        val dialog = AdPublishExplainDialog.newInstance(thresholds).shown()
        val rows = dialog.requireView().findViewById<RecyclerView>(R.id.rv_thresholds)
        // 0.002 is shown as a percentage, 0.2%.
        assertTrue(dialog.text(R.id.tv_top).contains("0.2%"))
        // The general tab starts selected and shows three rows for its four thresholds.
        assertEquals(3, rows.adapter!!.itemCount)
        // The gift-card tab swaps in the 0.01 rate, shown as 1%, and its own threshold list.
        dialog.tap(R.id.rb_gift_card)
        assertTrue(dialog.text(R.id.tv_top).contains("1%"))
        assertEquals(2, rows.adapter!!.itemCount)
    }
}
