/*
 * Lets the user pick payment providers from bank-transfer and online-wallet lists, or from a name
 * search across both, and returns the picks to the caller as a result. selectedPaymentsByCode
 * holds the chosen providers. Each of the three adapters reports a toggle through its callback,
 * and the callback updates the map, passes the change to the other two adapters, rebuilds the chip
 * row and schedules a rebind of all lists. Provider data arrives from a cache and then from the
 * network. setSplitData is the single point that fills the adapters and the flat search list.
 * Confirm sends the map's values back through RESULT_SELECTED_PAYMENTS.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.model.datastore.PaymentDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.databinding.ActivityPaymentMultipleChoiceBinding
import com.jalnevik.coincola.databinding.ExactAmountItemBinding
import com.jalnevik.coincola.support.view.ListDividerDecoration as ItemDividerDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PaymentMultipleChoiceActivity : BaseBindingActivity<ActivityPaymentMultipleChoiceBinding>() {

    companion object {
        const val RESULT_SELECTED_PAYMENTS = "result_selected_payments"

        private const val EXTRA_SELECTED_PAYMENTS = "selected_payments"

        /**
         * Used here only to fill the tvSelectedMax label.
         */
        private const val MAX_SELECTED_PAYMENTS = 3

        fun createIntent(
            context: Context,
            selectedPayments: ArrayList<PaymentProvider>?
        ): Intent {
            return Intent(context, PaymentMultipleChoiceActivity::class.java).apply {
                putExtra(EXTRA_SELECTED_PAYMENTS, selectedPayments)
            }
        }
    }

    private lateinit var bankPaymentAdapter: PaymentProviderAdapter
    private lateinit var onlinePaymentAdapter: PaymentProviderAdapter
    private lateinit var searchPaymentListAdapter: PaymentProviderAdapter

    /**
     * Null when the caller passed no selection; it seeds the map and all three adapters.
     */
    private var initialSelectedPayments: ArrayList<PaymentProvider>? = null

    /**
     * Remembered so that leaving search puts the user back on the tab they last had open.
     */
    private var currentPaymentChannel = "BANK_TRANSFER"

    /**
     * Flat list of both channels, searched by name; setSplitData clears and refills it on every
     * load.
     */
    private val allPaymentProviders = mutableListOf<PaymentProvider>()

    /**
     * Keyed by provider code, so picking the same code twice keeps one entry. mutableMapOf keeps
     * insertion order, and that order carries through to the chips and the confirmed result.
     */
    private var selectedPaymentsByCode = mutableMapOf<String, PaymentProvider>()

    private fun notifyAllAdapters() {
        onlinePaymentAdapter.notifyDataSetChanged()
        bankPaymentAdapter.notifyDataSetChanged()
        searchPaymentListAdapter.notifyDataSetChanged()
    }

    /**
     * Runs on IO and switches to Main for the dialog and toasts. A non-empty cache fills the lists
     * at once, and a successful response replaces them and rewrites the cache.
     */
    private fun requestPayment() {
        lifecycleScope.launch(Dispatchers.IO) {
            val currentLanguage = LocaleUtils.getLanguage(ColaApplication.getContext())
            withContext(Dispatchers.Main) { showLoadingDialog() }
            // Show cached providers first, then refresh them from the server
            val cacheProviders = PaymentDataStore.getPaymentProviders(
                businessType,
                currentLanguage
            )
            if (cacheProviders.isNotEmpty()) {
                setSplitData(cacheProviders.groupBy { it.channel })
            }
            val baseResponse = runCatching {
                // A null response hits `!!`, so it lands in getOrElse like a network exception
                // does.
                RetrofitClient.instance.advertiseApi.getPaymentType(businessType)!!
            }.getOrElse {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    // The error toast appears only while one of the tab lists is still empty, that
                    // is, when the cache did not cover both channels.
                    if (bankPaymentAdapter.itemCount == 0 || onlinePaymentAdapter.itemCount == 0) {
                        showToast(it.message)
                    }
                }
                return@launch
            }

            if (!baseResponse.success) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    if (bankPaymentAdapter.itemCount == 0 || onlinePaymentAdapter.itemCount == 0) {
                        showToast(baseResponse.message)
                    }
                }
                return@launch
            }

            // A successful response with no data or no provider list changes nothing; it only
            // dismisses the dialog.
            baseResponse.data?.payment_providers?.let { paymentProviders ->
                setSplitData(paymentProviders.groupBy { it.channel })
                PaymentDataStore.savePaymentProviders(
                    businessType,
                    currentLanguage,
                    paymentProviders
                )
            }
            withContext(Dispatchers.Main) { dismissLoadingDialog() }
        }
    }

    /**
     * Used as a key by both the API call and the provider cache.
     */
    private var businessType = "OTC_GENERAL"

    private fun updateSelectedPayments(paymentMethods: List<PaymentProvider>) {
        binding.laSelected.isVisible =
            paymentMethods.isNotEmpty()

        // Chips are rebuilt only when the count differs from the views on screen. A chip's own
        // remove button takes its view out directly, so the later call with the same count skips
        // the rebuild.
        if (paymentMethods.size == binding.flSelected.childCount) {
            return
        }

        binding.flSelected.removeAllViews()
        paymentMethods.forEach { paymentProvider ->
            val paymentBinding = ExactAmountItemBinding.inflate(layoutInflater)
            paymentBinding.tvName.text = paymentProvider.name
            // Runs only on click, after onCreate has set up the lateinit adapters, even though the
            // first chips are built before the adapters exist.
            paymentBinding.ivRemove.setOnClickListener {
                binding.flSelected.removeView(paymentBinding.root)
                bankPaymentAdapter.removeItem(paymentProvider)
                onlinePaymentAdapter.removeItem(paymentProvider)
                searchPaymentListAdapter.removeItem(paymentProvider)
                selectedPaymentsByCode.remove(paymentProvider.code)
                if (binding.flSelected.childCount == 0) {
                    binding.laSelected.isVisible = false
                }
            }
            binding.flSelected.addView(paymentBinding.root)
        }
    }

    /**
     * Called from the IO coroutine. The lists are built on that thread and handed to the adapters
     * on Main. A channel missing from the map leaves that adapter's items as they were.
     */
    private suspend fun setSplitData(
        paymentsMap: Map<String, List<PaymentProvider>>
    ) {
        // The full list is copied with is_popular cleared, while the popular subset keeps its
        // flags. This keeps the popular flag off every entry in the full list and in the search
        // list.
        val bankAllProviders =
            paymentsMap["BANK_TRANSFER"]?.map { it.copy(is_popular = false) }
        val bankPopularProviders =
            paymentsMap["BANK_TRANSFER"]?.filter { it.is_popular }

        val onlineWalletAllProviders =
            paymentsMap["ONLINE_WALLET"]?.map { it.copy(is_popular = false) }
        val onlineWalletPopularProviders =
            paymentsMap["ONLINE_WALLET"]?.filter { it.is_popular }

        allPaymentProviders.clear()
        withContext(Dispatchers.Main) {
            bankAllProviders?.let {
                allPaymentProviders.addAll(it)
                bankPaymentAdapter.setSplitItems(bankPopularProviders, it)
            }
            onlineWalletAllProviders?.let {
                allPaymentProviders.addAll(it)
                onlinePaymentAdapter.setSplitItems(onlineWalletPopularProviders, it)
            }
        }
    }

    /**
     * Any value other than "BANK_TRANSFER" selects the online-wallet tab.
     */
    private fun setPaymentChannel(paymentChannel: String) {
        currentPaymentChannel = paymentChannel
        if (paymentChannel == "BANK_TRANSFER") {
            binding.tvBankTransfer.isSelected = true
            binding.tvOnlineWallet.isSelected = false
            binding.recyclerView.adapter = bankPaymentAdapter
        } else {
            binding.tvBankTransfer.isSelected = false
            binding.tvOnlineWallet.isSelected = true
            binding.recyclerView.adapter = onlinePaymentAdapter
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refreshAdapters() {
        // Posting defers the full rebind until the adapter callback that caused it has returned.
        binding.recyclerView.post {
            notifyAllAdapters()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialSelectedPayments =
            intent.getParcelableArrayListExtra(
                EXTRA_SELECTED_PAYMENTS
            )
        // The map is seeded before the adapters so that their first toggles already find the
        // initial picks.
        initialSelectedPayments?.forEach { paymentProvider ->
            selectedPaymentsByCode[paymentProvider.code] = paymentProvider
        }
        initialSelectedPayments?.let { updateSelectedPayments(it) }
        // In each of the three callbacks, the adapter that raised the toggle is left out, and the
        // other two get addItem or removeItem.
        bankPaymentAdapter = PaymentProviderAdapter(
            this,
            initialSelectedPayments
        ) { selected, provider ->
            if (selected) {
                selectedPaymentsByCode[provider.code] = provider
                onlinePaymentAdapter.addItem(provider)
                searchPaymentListAdapter.addItem(provider)
            } else {
                selectedPaymentsByCode.remove(provider.code)
                onlinePaymentAdapter.removeItem(provider)
                searchPaymentListAdapter.removeItem(provider)
            }
            updateSelectedPayments(selectedPaymentsByCode.values.toList())
            refreshAdapters()
        }

        onlinePaymentAdapter = PaymentProviderAdapter(
            this,
            initialSelectedPayments
        ) { selected, provider ->
            if (selected) {
                selectedPaymentsByCode[provider.code] = provider
                bankPaymentAdapter.addItem(provider)
                searchPaymentListAdapter.addItem(provider)
            } else {
                selectedPaymentsByCode.remove(provider.code)
                bankPaymentAdapter.removeItem(provider)
                searchPaymentListAdapter.removeItem(provider)
            }
            updateSelectedPayments(selectedPaymentsByCode.values.toList())
            refreshAdapters()
        }

        searchPaymentListAdapter = PaymentProviderAdapter(
            this,
            initialSelectedPayments
        ) { selected, provider ->
            if (selected) {
                selectedPaymentsByCode[provider.code] = provider
                bankPaymentAdapter.addItem(provider)
                onlinePaymentAdapter.addItem(provider)
            } else {
                selectedPaymentsByCode.remove(provider.code)
                bankPaymentAdapter.removeItem(provider)
                onlinePaymentAdapter.removeItem(provider)
            }
            updateSelectedPayments(selectedPaymentsByCode.values.toList())
            refreshAdapters()
        }
        binding.recyclerView.apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@PaymentMultipleChoiceActivity)
            adapter = bankPaymentAdapter
            addItemDecoration(ItemDividerDecoration(this@PaymentMultipleChoiceActivity))
        }

        // Waits 500 ms after the last edit. A null text does nothing, and an empty one puts back
        // the tabs and the current channel's list.
        binding.etSearch.doAfterTextChangeFlow()
            .debounce(500)
            .onEach {
                val keyword = it?.toString() ?: return@onEach
                if (keyword.isEmpty()) {
                    binding.ivClear.isVisible = false
                    binding.laPaymentType.isVisible = true
                    searchPaymentListAdapter.clearItems()
                    setPaymentChannel(currentPaymentChannel)
                    return@onEach
                }
                binding.ivClear.isVisible = true
                binding.laPaymentType.isVisible = false
                // Case-insensitive substring match, and a provider with a null name never matches;
                // for example "bank" matches "Bank A" and "BANK B".
                val filteredPaymentProviders = allPaymentProviders.filter {
                    it.name?.contains(keyword, ignoreCase = true) ?: false
                }
                searchPaymentListAdapter.setItems(filteredPaymentProviders)
                binding.recyclerView.adapter = searchPaymentListAdapter
            }
            .catch { }
            .launchIn(lifecycleScope)

        binding.tvBankTransfer.setOnClickListener {
            setPaymentChannel("BANK_TRANSFER")
        }

        binding.tvOnlineWallet.setOnClickListener {
            setPaymentChannel("ONLINE_WALLET")
        }

        // Restores the tab view at once instead of waiting for the debounced empty-text path,
        // which follows 500 ms later and repeats the same steps.
        binding.ivClear.setOnClickListener {
            binding.etSearch.text.clear()
            binding.ivClear.isVisible = false
            binding.laPaymentType.isVisible = true
            searchPaymentListAdapter.setItems(ArrayList())
            setPaymentChannel(currentPaymentChannel)
        }

        binding.btnClearAll.setOnClickListener {
            selectedPaymentsByCode.clear()
            // An empty list hides the selected section and removes any chips left on screen.
            updateSelectedPayments(selectedPaymentsByCode.values.toList())
            onlinePaymentAdapter.clearSelections()
            bankPaymentAdapter.clearSelections()
            searchPaymentListAdapter.clearSelections()
        }

        binding.btnConfirm.setOnClickListener {
            // The map's values are copied into an ArrayList in insertion order.
            val resultIntent = Intent().apply {
                putExtra(
                    RESULT_SELECTED_PAYMENTS,
                    ArrayList(selectedPaymentsByCode.values)
                )
            }
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        binding.tvSelectedMax.text =
            getString(R.string.payment_selected_max_text, MAX_SELECTED_PAYMENTS.toString())
        // Applies the tab state before loading, so providers that arrive later land in the adapter
        // that is already showing.
        setPaymentChannel(currentPaymentChannel)
        requestPayment()
    }

}
