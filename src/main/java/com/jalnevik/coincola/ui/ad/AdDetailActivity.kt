package com.jalnevik.coincola.ui.ad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.databinding.ActivityAdDetailBinding
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.ui.ad.dialog.PriceUpdatedTipsDialog
import com.jalnevik.coincola.ui.ad.dialog.TradeKycGuideDialog
import com.jalnevik.coincola.ui.ad.view.BaseTradeCreateView
import com.jalnevik.coincola.ui.ad.view.BuyTradeCreateView
import com.jalnevik.coincola.ui.ad.view.GiftExactTradeCreateView
import com.jalnevik.coincola.ui.ad.view.GiftTradeCreateView
import com.jalnevik.coincola.ui.ad.view.SellTradeCreateView
import com.jalnevik.coincola.ui.ad.view.TradeActionCallback
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import javax.inject.Inject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.zip
import kotlinx.coroutines.launch

/**
 * One ad of another user, to trade on: loads the ad's detail into the trade-create view that fits
 * it (a gift-card ad by amount or by fixed amounts, else the fiat buy or sell view), and places the
 * order that view asks for (then the order screen opens), or opens the chat with the advertiser.
 * The user's side is tradeType: the opposite of the ad's own side.
 */
class AdDetailActivity : BaseBindingActivityKT<ActivityAdDetailBinding>(), Injectable, TradeActionCallback {

    @Inject
    lateinit var imDataSource: ImRepository

    var adDetailBean: AdvertiseDetailBean? = null

    private val advertisement: BaseAdvertisement? by lazy { intent.getParcelableExtra(EXTRA_ADVERTISEMENT) }

    val tradeType: String
        get() = intent.getStringExtra(EXTRA_TRADE_TYPE)
            ?: if (adDetailBean?.trade_type == "BUY") "SELL" else "BUY"

    val cryptoCurrency: String
        get() = adDetailBean?.crypto_currency ?: advertisement?.crypto_currency ?: ""

    private var tradeCreateView: BaseTradeCreateView? = null

    private val kycLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        loadAdDetail()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.btnChat.setOnClickListener { openChat() }
        loadAdDetail()
    }

    /** Loads the ad, then binds it; onLoaded gets the ad as it was before. */
    private fun loadAdDetail(onLoaded: (AdvertiseDetailBean?) -> Unit = {}) {
        val id = advertisement?.id ?: intent.getStringExtra(EXTRA_AD_ID) ?: return finish()
        lifecycleScope.launch {
            showLoadingDialog()
            val result = RetrofitClient.instance.request { getAdvertisement(id) }
            dismissLoadingDialog()
            result?.onSuccess {
                val old = adDetailBean
                bindAdDetail(it.advertisement)
                onLoaded(old)
            }?.onFailure { showToast(it.message) }
        }
    }

    private fun bindAdDetail(ad: AdvertiseDetailBean) {
        adDetailBean = ad
        binding.tvAdvertiser.text = ad.advertiser?.name
        binding.tvPrice.text = getString(R.string.otc_ad_detail_price, ad.price.toPlainString(), ad.currency)
        binding.tvLimit.text = getString(
            R.string.ad_list_limit, ad.min_amount?.toPlainString() ?: "", ad.max_amount?.toPlainString() ?: "", ad.currency
        )
        val view = tradeCreateView ?: createTradeView(ad).also {
            it.callback = this
            it.attachView(binding.layoutTradeCreate)
            tradeCreateView = it
        }
        view.bindAdDetail(ad)
    }

    private fun createTradeView(ad: AdvertiseDetailBean): BaseTradeCreateView = when {
        ad.advertisement_type == "GIFT_CARD" && !ad.exact_amounts.isNullOrEmpty() -> GiftExactTradeCreateView(this)
        ad.advertisement_type == "GIFT_CARD" -> GiftTradeCreateView(this)
        tradeType == "BUY" -> BuyTradeCreateView(this)
        else -> SellTradeCreateView(this)
    }

    /**
     * The ad's price changed since it was loaded: the ad is loaded again, and the user may go on at
     * the new price (the view checks the trade again) unless the amount is now outside its limits.
     */
    private fun onPriceChanged(amount: Double) {
        loadAdDetail { old ->
            val ad = adDetailBean ?: return@loadAdDetail
            val inLimits = amount.toBigDecimal().let {
                it >= (ad.min_amount ?: it) && it <= (ad.max_amount ?: it)
            }
            PriceUpdatedTipsDialog.newInstance(
                old?.price?.toPlainString().orEmpty(), ad.price.toPlainString(), ad.currency,
                if (inLimits) PriceUpdatedTipsDialog.Tip else PriceUpdatedTipsDialog.Limit,
                { tradeCreateView?.submitTrade() },
                { finish() }
            ).show(supportFragmentManager, "price_updated")
        }
    }

    private fun openChat() {
        if (adDetailBean == null) return
        showLoadingDialog()
        flow { ChatIdFetcher(this@AdDetailActivity, this) }
            .zip(flow { ImIdFetcher(this@AdDetailActivity, this) }, ::ChatPairCombiner)
            .onEach { ChatEntryOpener(this, it) }
            .catch { ChatErrorReporter(this@AdDetailActivity, it) }
            .onCompletion { ChatCompletionHandler(this@AdDetailActivity) }
            .launchIn(lifecycleScope)
    }

    override fun onKycRequired() {
        TradeKycGuideDialog().also { it.kycLauncher = kycLauncher }.show(supportFragmentManager, "trade_kyc_guide")
    }

    override fun onVerifyRequired() {
        showToast(getString(R.string.otc_trade_verify_required))
    }

    override fun submit(amount: Double, quantity: Double, couponId: String?) {
        if (adDetailBean == null) return
        lifecycleScope.launch {
            showLoadingDialog()
            val result = RetrofitClient.instance.request {
                TradeRequestCall(it, this@AdDetailActivity, amount, quantity, couponId,
                    R.string.auth_face_challenge_before_operator_create_trade)
            }
            dismissLoadingDialog()
            result?.onSuccess { trade ->
                OrderCreatedHandler(trade)
                ActivityNavigator.start(this@AdDetailActivity, OrderDetailActivity.createIntent(this@AdDetailActivity, trade))
                finish()
            }?.onFailure {
                if ((it as? ApiResponseException)?.getResponseCode() == CODE_PRICE_CHANGED) onPriceChanged(amount)
                else showToast(it.message)
            }
        }
    }

    companion object {
        /** The answer to an order at a price the ad no longer has. */
        private const val CODE_PRICE_CHANGED = 3010

        private const val EXTRA_ADVERTISEMENT = "advertisement"
        private const val EXTRA_AD_ID = "advertisement_id"
        private const val EXTRA_TRADE_TYPE = "trade_type"

        /** An ad from a list; tradeType is the user's side (BUY on a SELL ad). */
        fun createIntent(context: Context, ad: BaseAdvertisement, tradeType: String): Intent =
            Intent(context, AdDetailActivity::class.java)
                .putExtra(EXTRA_ADVERTISEMENT, ad)
                .putExtra(EXTRA_TRADE_TYPE, tradeType)

        /** An ad known by id only; the user's side follows from the ad's. */
        fun createIntent(context: Context, adId: String): Intent =
            Intent(context, AdDetailActivity::class.java).putExtra(EXTRA_AD_ID, adId)
    }
}
