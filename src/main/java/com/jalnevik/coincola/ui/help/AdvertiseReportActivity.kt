/*
 * Collects and sends a complaint against an advertiser, with an optional chat, trade or
 * advertisement as context. onCreate reads the extras, then setupTipList builds a two-column grid
 * of preset reasons chosen by role and wires the submit button. Checked reasons go into
 * selectedTips, and submitComplaint joins them with the free text. It sends them through the trade
 * API on the IO dispatcher. A successful reply disables the button and, after 2.5 seconds,
 * finishes with RESULT_OK, which AdvertiseHelpActivity treats as a signal to close too.
 */
package com.jalnevik.coincola.ui.help

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.view.GridSpacesDecoration
import com.jalnevik.coincola.databinding.AdvertiseReportBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdvertiseReportActivity : BaseBindingActivity<AdvertiseReportBinding>() {
    companion object AdvertiseReportIntentFactory {
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_DEFENDANT_ID = "defendant_id"
        private const val EXTRA_CHAT_ID = "chat_id"
        private const val EXTRA_TRADE_ID = "trade_id"
        private const val EXTRA_ADVERTISEMENT_ID = "advertisement_id"

        /**
         * Optional ids are only added when non-null, so getStringExtra in onCreate returns null
         * for any id left out.
         */
        @JvmStatic
        fun newIntent(context: Context, defendantId: String, type: String, chatId: String? = null, tradeId: String? = null, adId: String? = null): Intent {
            val intent = Intent(context, AdvertiseReportActivity::class.java)
            intent.putExtra(EXTRA_DEFENDANT_ID, defendantId)
            intent.putExtra(EXTRA_TYPE, type)
            if(chatId != null) {
                intent.putExtra(EXTRA_CHAT_ID, chatId)
            }
            if(tradeId != null) {
                intent.putExtra(EXTRA_TRADE_ID, tradeId)
            }
            if(adId != null) {
                intent.putExtra(EXTRA_ADVERTISEMENT_ID, adId)
            }
            return intent
        }
    }

    private lateinit var type: String
    private lateinit var defendantId: String
    private var chatId: String? = null
    private var tradeId: String? = null
    private var advertisementId: String? = null
    /**
     * Holds tip texts in the order they were checked; unchecking removes the first matching text.
     */
    private val selectedTips = mutableListOf<String>()

    private fun submitComplaint() {
        // Each selected tip is followed by one space, so ["A", "B"] becomes "A B ", trailing space
        // included.
        var tips = ""
        selectedTips.forEach {
            tips += "$it "
        }
        val content = binding.contentEdit.text.toString()
        // Only rejects when both parts are empty; whitespace-only text passes because isEmpty, not
        // isBlank, is used.
        if(content.isEmpty() && tips.isEmpty()) {
            binding.contentEdit.requestFocus()
            showToast(getString(R.string.complaints_content))
            return
        }

        lifecycleScope.launch {
            showLoadingDialog()
            // runCatching turns any exception from the network call into a failed Result, which
            // onFailure below reports as a toast.
            val result = withContext(Dispatchers.IO) {
                kotlin.runCatching {
                    val api = RetrofitClient.instance.tradeKTApi
                    api.complainAd(defendantId, advertisementId, chatId, tradeId, tips, content)
                }
            }
            result.onSuccess {
                // A null response, or success false or null, takes the else branch and shows the
                // server's message.
                if(it?.success == true) {
                    showToast(getString(R.string.report_success))
                    // Disabling the button during the 2500 ms delay stops a second submission
                    // before the screen closes.
                    binding.submitButton.isEnabled = false
                    binding.submitButton.postDelayed({
                        finishWithResult()
                    }, 2500)
                } else {
                    showToast(it?.message)
                }
            }
            result.onFailure {
                showToast(it.message)
            }
            // Runs after whichever of onSuccess or onFailure applied, so the dialog is dismissed
            // on both outcomes.
            dismissLoadingDialog()
        }
    }

    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    private fun setupTipList() {
        val tips: List<String>
        // Only an exact "BUYER" gets the buying reasons; every other type, such as "SELLER", gets
        // the selling ones.
        if(type == "BUYER") {
            tips = mutableListOf(
                getString(R.string.complaints_buy_tip1),
                getString(R.string.complaints_buy_tip2),
                getString(R.string.complaints_buy_tip3),
                getString(R.string.complaints_buy_tip4),
                getString(R.string.complaints_buy_tip5),
                getString(R.string.complaints_buy_tip6)
            )
        } else {
            tips = mutableListOf(
                getString(R.string.complaints_sell_tip1),
                getString(R.string.complaints_sell_tip2),
                getString(R.string.complaints_sell_tip3),
                getString(R.string.complaints_sell_tip4),
                getString(R.string.complaints_sell_tip5),
                getString(R.string.complaints_sell_tip6)
            )
        }
        binding.tipList.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        // The adapter reports a position, which is mapped back to its text so selectedTips holds
        // strings, not indexes.
        binding.tipList.adapter = TipAdapter(tips) { position, checked ->
            if(checked) {
                selectedTips.add(tips[position])
            } else {
                selectedTips.remove(tips[position])
            }
        }
        binding.tipList.addItemDecoration(GridSpacesDecoration(SystemUtils.dip2px(5f), SystemUtils.dip2px(7f)))

        binding.submitButton.setOnClickListener {
            submitComplaint()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // !! throws if the activity was started without the type or defendant extras; newIntent
        // always adds both.
        type = intent.getStringExtra(EXTRA_TYPE)!!
        defendantId = intent.getStringExtra(EXTRA_DEFENDANT_ID)!!
        advertisementId = intent.getStringExtra(EXTRA_ADVERTISEMENT_ID)
        chatId = intent.getStringExtra(EXTRA_CHAT_ID)
        tradeId = intent.getStringExtra(EXTRA_TRADE_ID)
        setupTipList()
    }
}
