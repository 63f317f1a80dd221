/*
 * Robolectric tests cover the order chat's tools, each set on a trade or ad added through the
 * endpoint objects for the buyer and seller accounts. Every test signs an account in, opens
 * OrderDetailActivity the way its caller does, taps or types into views and dialogs, then checks
 * the result. Results are read back from the backend (saved quick replies, trade details), from
 * the other account's IM inbox, from the clipboard, or from the toast dialogs. Messages can only
 * be sent once connect() has brought the IM client to CONNECTED. Work that ends over the network
 * is polled with waitFor, and the message list and panels are laid out before their rows are read.
 */
package com.jalnevik.coincola.ui.message

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.stub.server.TradeEndpoints
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.ui.ad.AdDetailActivity
import com.jalnevik.coincola.ui.common.layOut
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
import io.rong.imlib.RongIMClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The order chat's tools, on the screens as their callers open them: quick replies (saved per role
 * and sent with a tap), the ad chat before an order (a template is sent, Buy opens the ad), the
 * real-name check (the name entered, then confirmed), and copying the order id and amount.
 */
@RunWith(RobolectricTestRunner::class)
class OrderChatToolsTest {

    /**
     * The application context resolves the expected strings and the clipboard service.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var buyer: String
    private lateinit var seller: String
    private val tomId get() = AccountEndpoints.id(buyer)
    private val tessId get() = AccountEndpoints.id(seller)

    @Before
    fun users() {
        // Waits for the background work named "config" before each test, as the other order screen
        // tests do.
        AppTestEnv.awaitWork(app, "config")
        OrderListEndpoints.clear()
        buyer = signUp("tom")
        seller = signUp("tess")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Refreshes the signed-in account's IM token, then waits until the IM client reports
     * CONNECTED. Tests that check the other side's inbox call it before opening the chat, after
     * signIn.
     */
    private fun connect() {
        ImRepository().refreshToken()
        waitFor { RongIMClient.getInstance().currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED }
    }

    private fun open(id: String): OrderDetailActivity {
        // Fetches the trade as the signed-in account and builds the screen from it, taking that
        // account's side.
        val trade = runBlocking { RetrofitClient.instance.request { getOrderDetailByOrderId(id) }!!.getOrThrow() }
        return Robolectric.buildActivity(OrderDetailActivity::class.java, OrderDetailActivity.createIntent(app, trade)).setup().get()
    }

    /**
     * Adds a trade between the buyer's and seller's ids in side, for 100 USDT at 14.2 in stage
     * PLACED_ORDER, created now; returns its id.
     */
    private fun trade(side: String) = OrderListEndpoints.addTrade(tomId, tessId, side, "USDT", "100", "14.2", "PLACED_ORDER", System.currentTimeMillis())

    private fun RecyclerView.row(position: Int): View {
        // A RecyclerView only has holders for laid-out positions, so it is laid out first; the !!
        // fails the test if the position still has no row.
        layOut()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads the text of every ToastDialog shown; CustomToast.cancelAll runs before the checks that
     * use this, so earlier toasts are not counted.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    /** Types text into the latest dialog's field and taps its confirm button. */
    private fun enterInDialog(field: Int, text: String, confirm: Int) {
        // Works on whichever dialog opened last, so it must be called right after the tap that
        // opens the editing dialog.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(field).setText(text)
        dialog.findViewById<View>(confirm).performClick()
    }

    /** Waits until no request is in flight: the first load of the quick replies would undo an edit made before it ends. */
    private fun settle() = waitFor { RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() == 0 }

    /** The quick replies the stand-in holds for the signed-in user as role. */
    private fun savedSentence(role: String) = runBlocking { RetrofitClient.instance.tradeKTApi.getFrequentSentence(true, role) }!!
        .data!!.let { if (role == "BUYER") it.buyer else it.seller }

    @Test
    fun aQuickReplyIsSavedForTheBuyerAndSentWithATap() {
        // A BUY trade with the buyer signed in and connected, so the reply sent by the tap at the
        // end can reach the seller's inbox.
        val id = trade("BUY")
        signIn(buyer)
        connect()
        val activity = open(id)
        activity.findViewById<View>(R.id.tv_quick_answer).performClick()
        // Tapping the quick answer shows the frequent sentence panel.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_frequent_panel).visibility)
        val slots = activity.findViewById<RecyclerView>(R.id.rv_frequent_sentences)
        // An empty slot shows the add-phrase label.
        waitFor { (slots.row(0) as TextView).text == app.getString(R.string.add_phrase) }
        settle()

        // An empty slot is edited: the sentence is saved as the buyer's and shown.
        slots.row(0).performClick()
        // Tapping an empty slot opens the editor; the confirmed text is stored in slot 1 of the
        // buyer's replies.
        enterInDialog(R.id.et_content, "Paying by bank now", R.id.btn_confirm)
        waitFor { savedSentence("BUYER")?.sentence1 == "Paying by bank now" }
        // The seller's first slot stays empty, so a save reaches only the role the screen shows.
        assertEquals(null, savedSentence("SELLER")?.sentence1)
        waitFor { (slots.row(0) as TextView).text == "Paying by bank now" }

        // A filled slot is sent.
        slots.row(0).performClick()
        // The tap sends the saved text as a chat message, polled from the seller's inbox until it
        // arrives.
        waitFor { idle(); inbox(tessId).contains("Paying by bank now") }
    }

    @Test
    fun aLongPressEditsTheSellersQuickReply() {
        // On a SELL trade the signed-in account's replies are stored under SELLER, as the check
        // below shows; this test does not connect, since nothing is sent.
        val id = trade("SELL")
        signIn(buyer)
        val activity = open(id)
        activity.findViewById<View>(R.id.tv_quick_answer).performClick()
        val slots = activity.findViewById<RecyclerView>(R.id.rv_frequent_sentences)
        settle()
        // A long press on row 1 opens the editor for that slot, so its text lands in sentence2.
        slots.row(1).performLongClick()
        enterInDialog(R.id.et_content, "Coin released, thanks", R.id.btn_confirm)
        waitFor { savedSentence("SELLER")?.sentence2 == "Coin released, thanks" }
        waitFor { (slots.row(1) as TextView).text == "Coin released, thanks" }
    }

    /** Tess's ad of side (her own), opened by tom as the ad screen's chat button opens it. */
    private fun openAdChat(adId: String, side: String): OrderDetailActivity {
        // Adds the seller's GENERAL ad, trading USDT for CNY at 7 with the bounds "100" and
        // "5000", paid by BANK.
        AdEndpoints.addAd("GENERAL", adId, tessId, side, "USDT", "CNY", "7", "100", "5000", "BANK")
        signIn(buyer)
        // Only the fields the ad screen's intent needs are parsed, and payment_providers is left
        // empty.
        val ad = JsonUtils.mapper.readValue("""{"id":"$adId","crypto_currency":"USDT","currency":"CNY","price":7,
            "payment_providers":[]}""", BaseAdvertisement::class.java)
        // The viewer takes the opposite side: a SELL ad is opened to buy, a BUY ad to sell.
        val userSide = if (side == "SELL") "BUY" else "SELL"
        val detail = Robolectric.buildActivity(AdDetailActivity::class.java, AdDetailActivity.createIntent(app, ad, userSide)).setup().get()
        // The chat button is only tapped once the ad detail has loaded.
        waitFor { detail.adDetailBean != null }
        detail.findViewById<View>(R.id.btn_chat).performClick()
        lateinit var chatIntent: Intent
        // Polls the ad screen's started intents until the chat's intent appears, then keeps it.
        waitFor { shadowOf(detail).nextStartedActivity?.also { chatIntent = it } != null }
        // The chat is built from exactly the intent the ad screen started.
        return Robolectric.buildActivity(OrderDetailActivity::class.java, chatIntent).setup().get()
    }

    @Test
    fun theAdChatSendsATemplateAndItsBuyButtonOpensTheAd() {
        // The buyer is signed in and connected before the ad chat opens, so the template sent
        // later reaches the seller; toasts are cleared so the later check sees only this chat's.
        signIn(buyer)
        connect()
        CustomToast.cancelAll()
        val chat = openAdChat("tc-ad1", "SELL")

        // The first template shows; a tap on the panel shows them all, and a tap on one sends it.
        val templates = templatesOnceLoaded(chat)
        // The first template is the only row until the panel is tapped.
        waitFor { (templates.row(0) as TextView).text == "Is this ad still open?" }
        (templates.parent as View).performClick()
        // Tapping the list's parent panel expands it to both templates.
        waitFor { templates.adapter!!.itemCount == 2 }
        templates.row(1).performClick()
        // Row 1, the second template, is sent and found in the seller's inbox.
        waitFor { idle(); inbox(tessId).contains("Which bank do you take?") }
        // The chat loaded without an error.
        assertEquals(listOf<String>(), toasts())

        val buy = chat.findViewById<TextView>(R.id.tv_operator_before_order)
        // On a SELL ad the before-order button reads Buy; tapping it opens AdDetailActivity for
        // the same ad id.
        assertEquals(app.getString(R.string.ad_detail_buy), buy.text.toString())
        buy.performClick()
        val opened = shadowOf(chat).nextStartedActivity
        assertEquals(AdDetailActivity::class.java.name, opened.component!!.className)
        assertEquals("tc-ad1", opened.getStringExtra("advertisement_id"))
    }

    @Test
    fun aBuyAdsChatOffersTheSellersTemplateAndSell() {
        // On a BUY ad the viewer sells, so the first template and the button are the seller's.
        val chat = openAdChat("tc-ad2", "BUY")
        val templates = templatesOnceLoaded(chat)
        assertEquals("Can I sell you 500 CNY of it?", (templates.row(0) as TextView).text.toString())
        assertEquals(app.getString(R.string.ad_detail_sell), chat.findViewById<TextView>(R.id.tv_operator_before_order).text.toString())
    }

    /** The ad chat's template list, which is added once the ad has loaded, showing its first template. */
    private fun templatesOnceLoaded(chat: OrderDetailActivity): RecyclerView {
        lateinit var templates: RecyclerView
        // The list is null until the ad has loaded, so the wait keeps looking it up; once found,
        // it waits until exactly one template shows.
        waitFor { chat.findViewById<RecyclerView>(R.id.rv_templates)?.also { templates = it }?.adapter?.itemCount == 1 }
        return templates
    }

    /** Taps the link in the chat's newest message, the real-name tip. */
    private fun tapTipLink(activity: OrderDetailActivity) {
        // Waits until the list has rows and its last row holds a system message view; that view is
        // the one tapped.
        val list = activity.findViewById<RecyclerView>(R.id.message_list)
        lateinit var tip: TextView
        waitFor { list.layOut(); list.adapter!!.itemCount > 0 && list.row(list.adapter!!.itemCount - 1).findViewById<TextView>(R.id.tv_message_system)?.also { tip = it } != null }
        val text = tip.text as Spanned
        // single() requires exactly one clickable span in the tip, so a tip with no link or with
        // two fails the test.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(tip)
    }

    private fun lastMessage(activity: OrderDetailActivity): String {
        // Reads the system text of the newest row, which must be a system message for the call to
        // succeed.
        val list = activity.findViewById<RecyclerView>(R.id.message_list)
        return list.row(list.adapter!!.itemCount - 1).findViewById<TextView>(R.id.tv_message_system).text.toString()
    }

    @Test
    fun theBuyerEntersTheSellersRealNameThenConfirmsIt() {
        val id = trade("BUY")
        // Makes the trade ask for the seller's real name; the chat's newest message then links to
        // entering it.
        TradeEndpoints.askRealName(id, "seller")
        signIn(buyer)
        val entering = open(id)
        tapTipLink(entering)
        // The buyer enters the name, and the chat's last message becomes the tip that the name was
        // collected.
        enterInDialog(R.id.et_input, "Tess Example", R.id.btn_ok)
        waitFor { lastMessage(entering) == app.getString(R.string.otc_trade_tip_remind_seller_not_verified_collected) }

        // Opened again, the chat asks whether the name entered matches the payment.
        val confirming = open(id)
        // The entered name is saved on the trade as the seller's display_real_name.
        assertEquals("Tess Example", runBlocking { RetrofitClient.instance.request { getOrderDetailByOrderId(id) }!!.getOrThrow() }.seller.display_real_name)
        tapTipLink(confirming)
        // The second tip link asks for confirmation, and its OK posts the tip that repeats the
        // confirmed name.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        waitFor { lastMessage(confirming) == app.getString(R.string.otc_trade_tip_ensured_seller_real_name, "Tess Example") }

        // tess renames herself: the order names her by the new nickname, her real name kept.
        signIn(seller)
        // The rename runs as the seller, who was just signed in; the buyer is then signed in again
        // to open the order.
        RetrofitClient.instance.userApi.renameUser("Tessa").blockingGet()
        signIn(buyer)
        assertEquals("Tessa", open(id).findViewById<TextView>(R.id.tv_target_name).text.toString())
        // The real name stays as entered after the nickname changes.
        assertEquals("Tess Example", runBlocking { RetrofitClient.instance.request { getOrderDetailByOrderId(id) }!!.getOrThrow() }.seller.display_real_name)
    }

    @Test
    fun theOrderIdAndAmountAreCopiedAndTheDetailsFold() {
        // Copies need no IM connection, so the test only signs in the buyer.
        val id = trade("BUY")
        signIn(buyer)
        val activity = open(id)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        CustomToast.cancelAll()
        activity.findViewById<View>(R.id.tv_order_id).performClick()
        // Copying the order id puts the id label plus the id on the clipboard, and the toast adds
        // the copy-succeeded suffix to that same text.
        val idText = app.getString(R.string.otc_trade_head_id) + id
        assertEquals(idText, clipboard.primaryClip!!.getItemAt(0).text.toString())
        waitFor { toasts().contains(idText + app.getString(R.string.copy_succeed)) }

        CustomToast.cancelAll()
        activity.findViewById<View>(R.id.tv_amount).performClick()
        // The amount is copied bare, "100", while the toast puts the amount label in front.
        assertEquals("100", clipboard.primaryClip!!.getItemAt(0).text.toString())
        waitFor { toasts().contains(app.getString(R.string.otc_trade_amount) + "100" + app.getString(R.string.copy_succeed)) }

        val amountRow = activity.findViewById<View>(R.id.amount_row)
        // The fold icon hides the amount row, and a second tap shows it again.
        activity.findViewById<View>(R.id.iv_flex).performClick()
        assertEquals(View.GONE, amountRow.visibility)
        activity.findViewById<View>(R.id.iv_flex).performClick()
        assertEquals(View.VISIBLE, amountRow.visibility)
    }
}
