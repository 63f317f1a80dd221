/*
 * Builds a shareable card for one of the user's own advertisements and hands a snapshot of it to a
 * share dialog. onCreate reads the ad from the intent, and bindAdInfo fills the labels, the
 * volume, the price and the payment tags. For gift-card ads, the price waits on an exchange-rate
 * fetch in a coroutine, and only then does showShareDialog run; general ads call it right away.
 * showShareDialog builds the link and QR code off the main thread, stores the link in shareUrl,
 * then captures the card view as a bitmap for ShareHelper. Closing that dialog finishes the
 * activity.
 */
package com.jalnevik.coincola.ui.ad.manage

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.AdapterConstrain
import com.jalnevik.coincola.bean.otc.CurrencyExchangeRateBean
import com.jalnevik.coincola.bean.otc.Tag
import com.jalnevik.coincola.bean.otc.advertise.AdItemBean
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.barcodescanner.QrCodeEncoder
import com.jalnevik.coincola.lib.utils.BitmapUtils
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.model.repository.otc.OtcMarketRepository
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.SimpleSingleCallback
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.ad.adapter.AdListPaymentAdapter
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.ShareHelper
import com.jalnevik.coincola.databinding.ActivityAdShareBinding
import helper.ClockHelper
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import javax.inject.Inject
import kotlinx.coroutines.launch
import session.UserSession

class AdShareActivity : BaseBindingActivityKT<ActivityAdShareBinding>(), Injectable {

    @Inject
    lateinit var otcMarketRepository: OtcMarketRepository

    private var adItem: MyAdvertisementItemBean? = null
    /**
     * Written on the io thread inside showShareDialog's Single and read on the main thread in
     * onSuccess; null until that Single has run.
     */
    private var shareUrl: String? = null

    override fun finish() {
        super.finish()
        // Runs on every finish, including the one triggered when the share dialog is dismissed, so
        // the screen always leaves with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the extra is absent, in which case nothing is bound and no share dialog is
        // shown.
        adItem = intent.getParcelableExtra(EXTRA_MY_AD_ITEM)
        adItem?.let { bindAdInfo(it) }
    }

    @SuppressLint("SetTextI18n")
    private fun bindAdInfo(c: MyAdvertisementItemBean) {
        binding.tvUserName.text = UserSession.getInstance().getNickname()
        binding.tvCryptoCurrency.text = c.crypto_currency
        //set volume
        if (c.exact_amounts.isEmpty()) {
            binding.tvVolume.text =
                c.min_amount.toPlainString() + " - " + c.max_amount.toPlainString() + " " + c.currency
        } else {
            var volume = ""
            for (i in 0 until c.exact_amounts.size) {
                volume += c.exact_amounts[i].toInt()
                if (i < c.exact_amounts.size - 1) {
                    volume += "/"
                }
            }
            volume += " " + c.currency
            binding.tvVolume.text = volume
        }

        //position
        val layoutParams = binding.layoutPosition.layoutParams as ConstraintLayout.LayoutParams
        // Only the "cn" language code gets the narrower 0.9 weight; every other locale uses 1.3.
        if (LocaleUtils.getLanguageCountry(this@AdShareActivity) == "cn") { //中文的时候
            layoutParams.horizontalWeight = 0.9f
        } else {
            layoutParams.horizontalWeight = 1.3f
        }
        binding.layoutPosition.layoutParams = layoutParams

        if (c.advertisement_type == "GIFT_CARD") {
            binding.ivAdType.setImageResource(R.drawable.ad_share_resource_giftcard)
            binding.tvPriceLabel.text = getString(R.string.otc_ad_publish_label_discount)
            if (c.payment_providers.isNotEmpty()) {
                // Payment providers come first, then the ad's tags wrapped as Tag, so one adapter
                // shows both in a single flow; when there are no providers, the tags are not shown
                // either.
                val list = ArrayList<AdapterConstrain>()
                list.addAll(c.payment_providers)
                val tags = c.tags.map { Tag(it) }
                list.addAll(tags)
                showPaymentProviders(list)
            }
            // Only "SELL" and "BUY" set a title and hint; any other type leaves the layout
            // defaults.
            if (c.type == "SELL") {
                binding.tvTitle.text = getString(R.string.ad_share_giftcard_buy)
                binding.tvScanHint.text = getString(R.string.ad_share_scan_sell)
            } else if (c.type == "BUY") {
                binding.tvTitle.text = getString(R.string.ad_share_giftcard_sell)
                binding.tvScanHint.text = getString(R.string.ad_share_scan_buy)
            }

            // The share dialog is started inside the coroutine, after the price text is set on
            // both success and failure, so the snapshot taken later always contains the final
            // price.
            lifecycleScope.launch {
                runCatching {
                    otcMarketRepository.getExchangeRates("USD")
                }.onSuccess {
                    // The discount rate goes on the first line and the converted price on the
                    // second; trimMargin removes the indentation up to each '|'. The quote
                    // currency is CNY for "cn" and NGN otherwise.
                    if (LocaleUtils.getLanguageCountry(this@AdShareActivity) == "cn") {
                        binding.tvPrice.text =
                            """${c.discount_rate}
                            |≈ ${formatConvertedPrice("CNY", it, c)} CNY/${c.currency}""".trimMargin()
                    } else {
                        binding.tvPrice.text =
                            """${c.discount_rate}
                            |≈ ${formatConvertedPrice("NGN", it, c)} NGN/${c.currency}""".trimMargin()
                    }
                }.onFailure {
                    // Any exception from the rate fetch falls back to showing the bare discount
                    // rate.
                    binding.tvPrice.text = c.discount_rate
                }
                showShareDialog()
            }
        } else if (c.advertisement_type == "GENERAL") {
            binding.ivAdType.setImageResource(R.drawable.ad_share_resource_general)
            binding.tvPriceLabel.text = getString(R.string.otc_trade_unit_price)
            showPaymentProviders(c.payment_providers)
            if (c.type == "BUY") {
                binding.tvTitle.text = getString(R.string.ad_share_general_buy, c.crypto_currency)
                binding.tvScanHint.text = getString(R.string.ad_share_scan_sell)
            } else if (c.type == "SELL") {
                binding.tvTitle.text = getString(R.string.ad_share_general_sell, c.crypto_currency)
                binding.tvScanHint.text = getString(R.string.ad_share_scan_buy)
            }
            // With a margin price, e.g. 1500 and NGN, the text reads "1500 NGN/USD" and then "≈  "
            // plus the formatted price and currency on a second line; otherwise it is the price
            // and currency alone.
            if (c.currency_to_usd_margin_price != null) {
                binding.tvPrice.text =
                    c.currency_to_usd_margin_price.toPlainString() + " " + c.currency + "/USD\n≈  " + AmountFormatter.format(c.price.toDouble(),
                        true) + " " + c.currency
            } else {
                binding.tvPrice.text = c.price.toPlainString() + " " + c.currency
            }
            showShareDialog()
        }
    }

    private fun showPaymentProviders(constrainList: List<AdapterConstrain>) {
        binding.rvPaymentProviders.apply {
            // On repeat calls the existing adapter is refreshed in place; the first call creates
            // it together with a flexbox layout manager whose rows wrap.
            if (adapter is AdListPaymentAdapter) {
                val adapter = (adapter as AdListPaymentAdapter)
                adapter.updateData(constrainList)
            } else {
                val adapter = AdListPaymentAdapter(constrainList)
                val layoutManager = FlexboxLayoutManager(context)
                // 0 = row direction, 1 = wrap
                layoutManager.flexDirection = 0
                layoutManager.flexWrap = 1
                binding.rvPaymentProviders.layoutManager = layoutManager
                binding.rvPaymentProviders.adapter = adapter
            }
            // Guarded by the decoration count so that repeat calls do not stack extra spacing; the
            // empty GradientDrawable, sized 12dp by 8dp, only supplies the gap size.
            if (itemDecorationCount == 0) {
                val divider = FlexboxItemDecoration(this@AdShareActivity)
                divider.setOrientation(2)
                val drawable = GradientDrawable()
                drawable.setSize(SystemUtils.dip2px(12f), SystemUtils.dip2px(8f))
                divider.setDrawable(drawable)
                addItemDecoration(divider)
            }
        }


    }

    private fun formatConvertedPrice(quoteCurrency: String,
                                     exchangeRateMap: Map<String, CurrencyExchangeRateBean>,
                                     adItemBean: AdItemBean): String? {
        // A missing quote currency makes every safe call below short-circuit, so the result is
        // null.
        val quoteRate = exchangeRateMap[quoteCurrency]
        if (adItemBean.currency == "USD") {
            // A USD ad multiplies the quote rate directly, e.g. 7.2 × 0.95 = 6.840, which is
            // rounded to "6.84".
            return quoteRate?.exchange_rate?.multiply(BigDecimal(adItemBean.discount_rate))
                ?.setScale(2, RoundingMode.HALF_UP)?.toPlainString()
        }
        // Other currencies are converted through USD first: CNY 7.2 / EUR 0.9 = 8.0000 (4 places),
        // × 0.95 = 7.60. A missing quote or base rate yields null.
        val baseRate = exchangeRateMap[adItemBean.currency]?.exchange_rate ?: return null
        return quoteRate?.exchange_rate?.divide(baseRate,
            4,
            RoundingMode.HALF_UP)?.multiply(BigDecimal(adItemBean.discount_rate))
            ?.setScale(2, RoundingMode.HALF_UP)?.toPlainString()
    }

    private fun showShareDialog() {
        // The Single runs on the io thread, so building the URLs and encoding the QR code stay off
        // the main thread.
        Single.create { emitter: SingleEmitter<Bitmap> ->
            val size: Int = SystemUtils.dip2px(90f)
            val host =
                Uri.parse(AppConfig2.getUrl(LocaleUtils.getLanguageCountry(this@AdShareActivity),
                    "h5_page"))
            var linkUrlBuilder = host.buildUpon()
                .appendPath("ad-detail")
                .appendPath(adItem?.id)
            val ref: String? = ClockHelper.getReferralCode()

            // The shared link carries utm_source=link; the same builder is reused for the QR
            // target below.
            shareUrl =
                linkUrlBuilder.appendQueryParameter("ref", ref).appendQueryParameter("utm_source",
                    "link").toString()

            // The builder is mutable and already holds the link's query, so clearQuery is
            // required; without it the QR URL would carry both utm_source values.
            var qrResult =
                linkUrlBuilder.clearQuery().appendQueryParameter("ref", ref).appendQueryParameter(
                    "utm_source",
                    "qrcode").toString()
            // Encodes a 90dp square code and passes the decoded launcher icon bitmap to the
            // encoder.
            val bitmap =
                QrCodeEncoder.createQrCode(qrResult, size, size, 0, BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.ic_launcher))
            // A null bitmap throws here, and Single.create turns that into an error, so onSuccess
            // is never reached.
            emitter.onSuccess(bitmap!!)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // Setting the QR image before the flatMap means the captured card includes the
                // code.
                binding.ivQrCode.setImageBitmap(it)
            }
            .observeOn(AndroidSchedulers.mainThread()).flatMap {
                // The capture must run on the main thread because it reads the view hierarchy; the
                // bitmap uses ARGB_8888.
                return@flatMap Single.just(BitmapUtils.getViewDrawingCache(binding.layoutShareContent,
                    Bitmap.Config.ARGB_8888))
            }
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : SimpleSingleCallback<Bitmap>() {
                override fun onSuccess(bitmap: Bitmap) {
                    ShareHelper.showShareDialog(this@AdShareActivity,
                            "ad",
                            "ad",
                            bitmap,
                            shareUrl)
                        .apply {
                            // No background dimming and no dismiss on outside taps, so only the
                            // dialog's own actions can close it, and closing it ends the activity.
                            window?.setDimAmount(0f)
                            setCanceledOnTouchOutside(false)
                            setOnDismissListener { finish() }
                        }
                }
            })
    }

    companion object {
        private const val EXTRA_MY_AD_ITEM = "MyAdvertisementItemBean"

        /**
         * The bean is stored as a Parcelable under EXTRA_MY_AD_ITEM, the same key onCreate reads
         * it back with.
         */
        fun createIntent(context: Context, adItemBean: MyAdvertisementItemBean): Intent {
            val intent = Intent(context, AdShareActivity::class.java)
            intent.putExtra(EXTRA_MY_AD_ITEM, adItemBean)
            return intent
        }
    }
}
