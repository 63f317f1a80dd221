/*
 * Shows gift-card payment providers in a list and returns the one the user picks as the activity
 * result. Callers build the launch intent with the companion factory. onCreate reads the extras
 * and attaches two adapters to one RecyclerView: a grouped full list and flat search results. It
 * then loads providers, first from the cache and then from the network, and writes the network
 * response back to the cache. The search filter and the grouped adapter both rely on
 * paymentProviders, which is refilled on the main thread.
 */
package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.model.datastore.PaymentDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.GiftPaymentSingleChooseBinding
import com.jalnevik.coincola.support.view.ListDividerDecoration as ItemDividerDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GiftPaymentSingleChooseActivity : BaseBindingActivity<GiftPaymentSingleChooseBinding>() {


    companion object {
        private const val SELECTED_PAYMENT_KEY = "selected_payment"
        private const val HAS_ALL_KEY = "has_all"
        const val RESULT_PAYMENT_KEY = "result_payment"
        private const val SELECT_FROM_KEY = "SelectFrom"
        /**
         * Only non-null selectedPayment and selectFrom become extras; hasAll is always written. A
         * missing selection makes onCreate fall back to the empty code, and a missing selectFrom
         * turns tracking off.
         */
        fun createIntent(context: Context, selectedPayment: String?, selectFrom: String?, hasAll: Boolean = true): Intent {
            val intent = Intent(context, GiftPaymentSingleChooseActivity::class.java)
            selectedPayment?.let {
                intent.putExtra(SELECTED_PAYMENT_KEY, it)
            }
            intent.putExtra(HAS_ALL_KEY, hasAll)
            selectFrom?.let {
                intent.putExtra(SELECT_FROM_KEY, it)
            }
            return intent
        }
    }

    private lateinit var paymentListAdapter: PaymentListAdapter
    private lateinit var searchPaymentListAdapter: PaymentListAdapter
    /**
     * When no selection extra is given, this is the empty code of emptyPaymentProvider, so the
     * "all" row counts as selected.
     */
    private var selectedPaymentCode: String? = null
    /**
     * Placeholder row with an empty code, placed first when hasAll is true; choosing it returns
     * RESULT_OK without a payment extra.
     */
    private lateinit var emptyPaymentProvider: PaymentProvider
    private lateinit var stickHeaderDecoration: ItemDividerDecoration
    private var selectFrom: String? = null
    /**
     * Every gift-card provider with is_popular reset to false; search text is matched against this
     * list.
     */
    private val paymentProviders = ArrayList<PaymentProvider>()

    /**
     * The same type keys both the cache and the network request, so both describe the same
     * provider set.
     */
    private val otcType = "OTC_GIFT_CARD"
    private var hasAll = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasAll = intent.getBooleanExtra(HAS_ALL_KEY, true)
        selectFrom = intent.getStringExtra(SELECT_FROM_KEY)
        emptyPaymentProvider = PaymentProvider("", getString(R.string.all_gift_payment_default), channel = "GIFT_CARD")
        selectedPaymentCode = intent.getStringExtra(SELECTED_PAYMENT_KEY) ?: emptyPaymentProvider.code
        // A tap on the grouped list ends the activity with RESULT_OK. It is tracked only when
        // selectFrom was given, and labelled by whether the tapped row is flagged popular.
        paymentListAdapter = PaymentListAdapter(this, selectedPaymentCode, block = { paymentProvider ->
            val result = Intent()
            // 长度大于0才需要返回PaymentProvider对象
            if (paymentProvider.code.isNotEmpty()) {
                result.putExtra(RESULT_PAYMENT_KEY, paymentProvider)
            }
            setResult(Activity.RESULT_OK, result)
            finish()
            selectFrom?.let {
                EventTracker.trackPaymentSelected(it, if (paymentProvider.is_popular) "popular_payment" else "all_payment", paymentProvider.code)
            }
        })
        // Search results always return the tapped provider and are tracked as search picks.
        searchPaymentListAdapter = PaymentListAdapter(this, selectedPaymentCode) { paymentProvider ->
            val result = Intent().apply {
                putExtra(RESULT_PAYMENT_KEY, paymentProvider)
            }
            setResult(Activity.RESULT_OK, result)
            finish()
            selectFrom?.let {
                EventTracker.trackPaymentSelected(it, "search_payment", paymentProvider.code)
            }
        }
        stickHeaderDecoration = ItemDividerDecoration(this@GiftPaymentSingleChooseActivity)
        binding.rvPayment.run {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@GiftPaymentSingleChooseActivity)
            adapter = paymentListAdapter
            // This divider belongs to the grouped list only; it is removed while search results
            // show and added back when the search is cleared.
            addItemDecoration(stickHeaderDecoration)
        }
        // Empty text shows the full list, otherwise the providers whose name contains the text
        binding.etSearch.textChangeWithAfter(lifecycleScope) {
            it?.let { text ->
                if (text.isEmpty()) {
                    binding.ivClear.isVisible = false
                    searchPaymentListAdapter.clear()
                    // It is re-added only when none is attached, so repeated empty text does not
                    // stack duplicate decorations.
                    if (binding.rvPayment.itemDecorationCount == 0) {
                        binding.rvPayment.addItemDecoration(stickHeaderDecoration)
                    }
                    binding.rvPayment.adapter = paymentListAdapter
                } else {
                    binding.ivClear.isVisible = true
                    // For example, "ama" matches a name "Amazon" because case is ignored;
                    // providers with a null name never match.
                    val filterList = paymentProviders.filter {
                        it.name?.contains(text, ignoreCase = true) == true
                    }
                    searchPaymentListAdapter.setItems(filterList)
                    binding.rvPayment.removeItemDecoration(stickHeaderDecoration)
                    binding.rvPayment.adapter = searchPaymentListAdapter
                }
            }
        }
        binding.ivClear.setOnClickListener {
            // Restores the grouped list the same way an empty search text does.
            binding.etSearch.text.clear()
            binding.ivClear.isGone = true
            searchPaymentListAdapter.clear()
            if (binding.rvPayment.itemDecorationCount == 0) {
                binding.rvPayment.addItemDecoration(stickHeaderDecoration)
            }
            binding.rvPayment.adapter = paymentListAdapter
        }
        requestPayment()
    }

    private suspend fun setSplitData(records: List<PaymentProvider>) {
        // A popular provider ends up in both sections. For records A (popular) and B, topPayment
        // is [A] and allCards is [A', B'], where A' is not flagged popular, so picking it from the
        // full section is tracked as "all_payment".
        val allCards = records.map { it.copy(is_popular = false) }
        val topPayment = records.filter { it.is_popular }
        // Cleared on the main thread, where the search reads it, together with the refill.
        withContext(Dispatchers.Main) {
            paymentProviders.clear()
            paymentProviders.addAll(allCards)
            if (hasAll) {
                // With hasAll, the placeholder row heads the list.
                paymentListAdapter.setWithEmpty(emptyPaymentProvider, topPayment, allCards)
            } else {
                paymentListAdapter.setData(topPayment, allCards)
            }
        }
    }

    private fun requestPayment() {
        // 加载缓存的provider数据，只是展示礼品卡的数据
        lifecycleScope.launch(Dispatchers.IO) {
            val language = LocaleUtils.getLanguage(ColaApplication.getContext())
            withContext(Dispatchers.Main) {
                showLoadingDialog()
            }
            // Cached providers are shown before the request completes. The cache can hold other
            // channels, so only GIFT_CARD entries are kept.
            val temp = PaymentDataStore.getPaymentProviders(otcType, language)
            if (!temp.isNullOrEmpty()) {
                val cache = temp.filter { it.channel == "GIFT_CARD" }
                setSplitData(cache)
            }
            // runCatching sends any thrown error, including a null response hitting !!, to
            // onFailure.
            runCatching {
                RetrofitClient.instance
                    .advertiseApi
                    .getPaymentType(otcType)!!
            }.onSuccess {
                // On an unsuccessful response the cached list stays, and the message is shown only
                // when nothing is listed at all.
                if (!it.success) {
                    withContext(Dispatchers.Main) {
                        dismissLoadingDialog()
                        if (paymentListAdapter.itemCount == 0) {
                            showToast(it.message)
                        }
                    }
                    return@launch
                }
                val providers = it.data?.payment_providers
                // If data or its provider list is null, the cached list stays and only the dialog
                // is closed.
                if (it.data != null && providers != null) {
                    val cardsOnly = providers.filter { it.channel == "GIFT_CARD" }
                    setSplitData(cardsOnly)
                    // The unfiltered list is saved, so the cache keeps every channel for this type
                    // and language; the filter on read is what narrows it to gift cards.
                    PaymentDataStore.savePaymentProviders(otcType, language, providers)
                }
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    // As with an unsuccessful response, the error is shown only when there is no
                    // list to fall back on.
                    if (paymentListAdapter.itemCount == 0) {
                        showToast(it.message)
                    }
                }
            }
        }
    }

}
