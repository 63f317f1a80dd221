/*
 * Lets the user pick one payment provider for a scene type and returns it to the caller as an
 * activity result. Providers load first from the local PaymentDataStore cache and then from the
 * network API; each load is grouped by channel and fed to a bank-transfer adapter and an
 * online-wallet adapter. The two channel buttons swap which adapter the list shows. A debounced
 * search box filters the combined provider list into a third adapter. Tapping an item in any
 * adapter sets RESULT_OK with the provider under RESULT_PAYMENT_KEY and finishes.
 */
package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.model.datastore.PaymentDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.PaymentSingleChoiceBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import com.jalnevik.coincola.support.view.ListDividerDecoration as ItemDividerDecoration

class PaymentSingleChoiceActivity: BaseBindingActivity<PaymentSingleChoiceBinding>() {
    companion object {
        private const val SELECT_FROM_KEY = "SelectFrom"
        private const val SCENE_TYPE_KEY = "scene_type"
        private const val SELECTED_PAYMENT_KEY = "selected_payment"
        const val RESULT_PAYMENT_KEY = "result_payment"

        /**
         * Scene type is always put into the extras, while the selected payment and the source tag
         * are added only when non-null, so the activity reads them back as null when they were
         * left out.
         */
        fun createIntent(context: Context, sceneType: String, selectedPayment: String?, selectFrom: String?): Intent {
            val intent = Intent(context, PaymentSingleChoiceActivity::class.java).apply {
                putExtra(SCENE_TYPE_KEY, sceneType)
                if (selectedPayment != null) {
                    putExtra(SELECTED_PAYMENT_KEY, selectedPayment)
                }
                if (selectFrom != null) {
                    putExtra(SELECT_FROM_KEY, selectFrom)
                }
            }
            return intent
        }
    }

    /**
     * Set in onCreate from the required scene-type extra and used as the key for both the cache
     * lookup and the API call.
     */
    private lateinit var sceneType: String
    private var selectedPayment: String? = null
    private lateinit var bankPaymentAdapter: PaymentListAdapter
    private lateinit var onlinePaymentAdapter: PaymentListAdapter
    private lateinit var searchPaymentAdapter: PaymentListAdapter
    private val allPayments: MutableList<PaymentProvider> = mutableListOf()
    /**
     * Remembers the active tab so that clearing the search can restore whichever channel list was
     * showing before.
     */
    private var selectedChannel = "BANK_TRANSFER" //默认选中
    private var selectFrom: String? = null

    /**
     * Any channel other than "BANK_TRANSFER" is treated as the online wallet, so this is a two-way
     * switch over the button states and the RecyclerView adapter.
     */
    private fun updateChannel(channel: String) {
        selectedChannel = channel
        if (channel == "BANK_TRANSFER") {
            binding.btnBankTransfer.isSelected = true
            binding.btnOnlineWallet.isSelected = false

            binding.rvPayments.adapter = bankPaymentAdapter
        } else {
            binding.btnBankTransfer.isSelected = false
            binding.btnOnlineWallet.isSelected = true

            binding.rvPayments.adapter = onlinePaymentAdapter
        }
    }

    @Suppress("unused")
    private fun emptyHookOne() {
    }

    @Suppress("unused")
    private fun emptyHookTwo() {
    }

    /**
     * Both click handlers change the channel first and then report the click to Sensors Data
     * auto-tracking.
     */
    @SensorsDataInstrumented
    private fun onBankTransferClick(view: View) {
        updateChannel("BANK_TRANSFER")
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onOnlineWalletClick(view: View) {
        updateChannel("ONLINE_WALLET")
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Runs on the IO dispatcher and switches to Main for every dialog or toast. Cached data is
     * shown before the network call so the list can fill even when the request fails.
     */
    private fun requestPayment() {
        lifecycleScope.launch(Dispatchers.IO) {
            val language = LocaleUtils.getLanguage(ColaApplication.getContext())

            withContext(Dispatchers.Main) {
                showLoadingDialog()
            }

           // On a cache miss nothing is set here, and the lists stay empty until the network
           // answer arrives.
           val paymentList = PaymentDataStore.getPaymentProviders(sceneType, language)
            if (paymentList.isNotEmpty()) {
                setSplitData(paymentList.groupBy {
                    it.channel
                })
            }

            val resultData = runCatching {
                // A null response body throws at the !! operator, so runCatching turns it into a
                // failure just like a network exception.
                RetrofitClient.instance.advertiseApi.getPaymentType(sceneType)!!
            }
            // The error toast appears only when at least one channel list is still empty, so an
            // error stays quiet when cached data already filled both lists.
            if (resultData.isFailure) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    if (bankPaymentAdapter.itemCount == 0) {
                        showToast(resultData.exceptionOrNull()?.message)
                    } else {
                        if (onlinePaymentAdapter.itemCount == 0) {
                            showToast(resultData.exceptionOrNull()?.message)
                        }
                    }
                }
                return@launch
            }
            val response = resultData.getOrThrow()

            if (!response.success) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    if (bankPaymentAdapter.itemCount == 0) {
                        showToast(response.message)
                    } else {
                        if (onlinePaymentAdapter.itemCount == 0) {
                            showToast(response.message)
                        }
                    }
                }
                return@launch
            }

            // Fresh providers replace whatever the cache put in the adapters and are then written
            // back to the cache under the same scene type and language.
            response.data?.payment_providers?.let {
                setSplitData(it.groupBy { item ->
                    item.channel
                })

                PaymentDataStore.savePaymentProviders(sceneType, language, it)
            }

            withContext(Dispatchers.Main) {
                dismissLoadingDialog()
            }
        }
    }

    /**
     * Channels absent from the map leave that adapter untouched, so a missing channel keeps its
     * earlier data instead of being cleared.
     */
    private suspend fun setSplitData(paymentsMap: Map<String, List<PaymentProvider>>) {
        // 银行支付数据
        val bankData = paymentsMap["BANK_TRANSFER"]
        // The full list gets copies with is_popular set to false. A provider flagged popular
        // therefore appears twice: in the popular section it is tracked as "popular_payment", and
        // in the full section as "all_payment".
        val bankAllData = bankData?.map { (it.copy(is_popular = false)) }
        val bankPopularData = bankData?.filter { it.is_popular}

        // 在线主包数据
        val onlineData = paymentsMap["ONLINE_WALLET"]
        val onlineAllData = onlineData?.map { (it.copy(is_popular = false)) }
        val onlinePopularData = onlineData?.filter { it.is_popular }

        // Search filters allPayments, so it must hold exactly the items of the current full lists.
        // It is rebuilt on every call, on the main thread, where the search reads it.
        withContext(Dispatchers.Main) {
            allPayments.clear()
            bankAllData?.let {
                allPayments.addAll(it)
                bankPaymentAdapter.setData(bankPopularData, it)
            }

            onlineAllData?.let {
                allPayments.addAll(it)
                onlinePaymentAdapter.setData(onlinePopularData, it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Optional tag forwarded to EventTracker on selection. When it is null, selections are not
        // tracked.
        selectFrom = intent.getStringExtra(SELECT_FROM_KEY)

        binding.apply {
            // A missing scene type calls finish(), but the setup below still runs because finish()
            // does not return from onCreate.
            val sceneType = intent.getStringExtra(SCENE_TYPE_KEY)
            if (sceneType == null) {
                finish()
            } else {
                this@PaymentSingleChoiceActivity.sceneType = sceneType
            }
            selectedPayment = intent.getStringExtra(SELECTED_PAYMENT_KEY)

            // The bank and online adapters share the same result logic. Each gets the preselected
            // code so it can mark the current choice.
            bankPaymentAdapter = PaymentListAdapter(this@PaymentSingleChoiceActivity, selectedPayment) { payment ->
                val intent = Intent()
                intent.putExtra(RESULT_PAYMENT_KEY, payment)
                setResult(Activity.RESULT_OK, intent)
                finish()
                selectFrom?.let {from ->
                    EventTracker.trackPaymentSelected(from, if (payment.is_popular) "popular_payment" else "all_payment", payment.code)
                }
            }

            onlinePaymentAdapter = PaymentListAdapter(this@PaymentSingleChoiceActivity, selectedPayment) { payment ->
                val intent = Intent()
                intent.putExtra(RESULT_PAYMENT_KEY, payment)
                setResult(Activity.RESULT_OK, intent)
                finish()
                selectFrom?.let {from ->
                    EventTracker.trackPaymentSelected(from, if (payment.is_popular) "popular_payment" else "all_payment", payment.code)
                }
            }

            // Search results are always tracked as "search_payment", whatever their popular flag
            // is.
            searchPaymentAdapter = PaymentListAdapter(this@PaymentSingleChoiceActivity, selectedPayment) { payment ->
                val intent = Intent()
                intent.putExtra(RESULT_PAYMENT_KEY, payment)
                setResult(Activity.RESULT_OK, intent)
                finish()
                selectFrom?.let {from ->
                    EventTracker.trackPaymentSelected(from, "search_payment", payment.code)
                }
            }

            //搜索
            etSearch.doAfterTextChangeFlow().debounce(500).mapLatest {
                // Typing stops for 500 ms before this runs, and mapLatest cancels an unfinished
                // run when new text arrives.
                if (it == null) return@mapLatest
                // Clearing the query shows the channel tabs again and puts back the list of the
                // last selected channel.
                if (it.isEmpty()) {
                    laPaymentType.visibility = View.VISIBLE
                    searchPaymentAdapter.clear()
                    updateChannel(selectedChannel)
                } else {
                    laPaymentType.visibility = View.GONE
                    // Matches names case-insensitively across both channels. Providers with a null
                    // name never match.
                    val searchData = allPayments.filter { item ->
                        item.name?.contains(it, true) == true
                    }
                    searchPaymentAdapter.setItems(searchData)
                    binding.rvPayments.adapter = searchPaymentAdapter
                }
            }.catch { }.launchIn(lifecycleScope)

            // Method references to the instrumented handlers, so each click goes through
            // updateChannel and is then tracked.
            btnBankTransfer.setOnClickListener(this@PaymentSingleChoiceActivity::onBankTransferClick)
            btnOnlineWallet.setOnClickListener(this@PaymentSingleChoiceActivity::onOnlineWalletClick)

            // 设置 RecyclerView
            rvPayments.isNestedScrollingEnabled = false  //禁止嵌套滑动
            rvPayments.layoutManager = LinearLayoutManager(this@PaymentSingleChoiceActivity)
            rvPayments.adapter = bankPaymentAdapter
            rvPayments.addItemDecoration(ItemDividerDecoration(this@PaymentSingleChoiceActivity))
        }

        // 默认显示银行转账
        updateChannel(selectedChannel)

        // Started last, after every adapter is built, because the loading path writes into the
        // bank and online adapters and reads their item counts.
        requestPayment()
    }
}
