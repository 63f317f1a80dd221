/*
 * Lets the user edit gift card ad filters (an amount and one tag) and hands them back to the
 * caller. The caller builds the intent with createIntent, passing a currency label and a
 * GiftAdFilterData. onCreate reads both, fills the amount field and shows the tag grid. Edits
 * write straight into the shared filters object. Confirm or Reset returns that object under
 * EXTRA_FILTERS and closes the screen.
 */
package com.jalnevik.coincola.ui.ad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.GiftAdFilterData
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.ad.adapter.TagsAdapter
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.GridSpacesDecoration
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.ActivityAdGiftCardFiltersBinding

class AdGiftCardFiltersActivity: BaseBindingActivity<ActivityAdGiftCardFiltersBinding>() {

    companion object {
        /**
         * EXTRA_FILTERS and FILTERS_EXTRA hold the same key string, so the input filters and the
         * result filters use one key name.
         */
        const val EXTRA_FILTERS = "Filters"
        private const val EXTRA_CURRENCY = "Currency"
        private const val FILTERS_EXTRA = "Filters"

        fun createIntent(context: Context, currency: String, filters: GiftAdFilterData): Intent {
            return Intent(context, AdGiftCardFiltersActivity::class.java).apply {
                putExtra(EXTRA_CURRENCY, currency)
                putExtra(FILTERS_EXTRA, filters)
            }
        }
    }

    private val tags by lazy { arrayListOf(
        GiftCardTagBean("ALL", getString(R.string.otc_gift_card_tag_all)),
        GiftCardTagBean("PHYSICAL_CARD", getString(R.string.otc_gift_card_tag_physical_card)),
        GiftCardTagBean("E_CODES", getString(R.string.otc_gift_card_tag_electronic_card)),
        GiftCardTagBean("RECEIPT_REQUIRED", getString(R.string.otc_gift_card_tag_receipt_required)),
        GiftCardTagBean("RECEIPT_OPTIONAL", getString(R.string.otc_gift_card_tag_receipt_optional)),
        GiftCardTagBean("CASH_ONLY", getString(R.string.otc_gift_card_tag_cash_only)),
    ) }

    /**
     * This is assigned only in onCreate from the launch intent. Confirm, Reset and the text
     * watcher all mutate this same instance, and returnResult sends it back.
     */
    private lateinit var filters: GiftAdFilterData

    private fun returnResult() {
        val data = Intent().apply {
            putExtra(EXTRA_FILTERS, filters)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra(EXTRA_CURRENCY)?.let {
            binding.tvCurrency.text = it
        }
        // The `!!` means the activity must be started with a filters extra, as createIntent does.
        // Otherwise onCreate throws.
        filters = intent.getParcelableExtra(FILTERS_EXTRA)!!
        filters.amount?.let {
            binding.etAmountValue.setText(it)
        }
        // tags
        val spanCount = 3
        binding.rvTags.layoutManager = GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false)
        // The same 6dp value, converted to pixels, is passed for both spacing arguments.
        val space = SystemUtils.dip2px(6f)
        binding.rvTags.addItemDecoration(GridSpacesDecoration(space, space))
        val adapter = TagsAdapter(filters.tag) {
            // Picking "ALL" stores null, so no tag filter is applied. Picking "CASH_ONLY" stores
            // that code as is.
            filters.tag = if (it == "ALL") null else it
        }
        adapter.setData(tags)
        binding.rvTags.adapter = adapter
        // amount input
        binding.etAmountValue.filters = arrayOf<InputFilter>(NumberValueFilter(false, true).setScale(2))
        // This keeps filters.amount in step while typing. A null text is skipped.
        binding.etAmountValue.textChangeWithAfter(lifecycleScope) {
            it?.let { text -> filters.amount = text.toString() }
        }
        binding.btnConfirm.setOnClickListener  {
            // The field is read again on confirm, so the value returned is whatever is shown at
            // that moment.
            filters.amount = binding.etAmountValue.text.toString()
            returnResult()
        }
        // Reset clears the filter data, the amount field and the adapter's tag selection. It then
        // returns the cleared filters at once, without waiting for Confirm.
        binding.btnReset.setOnClickListener {
            filters.reset()
            binding.etAmountValue.text.clear()
            (binding.rvTags.adapter as TagsAdapter).reset()
            returnResult()
        }
    }
}
