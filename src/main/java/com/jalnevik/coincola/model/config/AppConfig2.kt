package com.jalnevik.coincola.model.config

import com.jalnevik.coincola.bean.config.ShareBusinessType
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.Utils
import java.io.File
import java.util.Locale

/**
 * Reads the platform config that AppConfig.localConfig holds: share links, ad minimum amounts and
 * the chat templates offered before an order.
 */
object AppConfig2 {

    private val local: LocalConfig
        get() = AppConfig.instance.localConfig

    /**
     * Loads the configs saved by the last update, so they are there before the next update
     * finishes, and starts that update. Needs PathManager's folders.
     */
    fun load() {
        val config = AppConfig.instance
        val dir = PathManager.getDownloadPath()
        File(dir, config.localConfig.name).takeIf { it.isFile }?.let { config.localConfig.load(it) }
        File(dir, config.remoteConfig.fileName).takeIf { it.isFile }?.let { config.remoteConfig.load(it) }
        WorkManager.getInstance(Utils.getContext()).enqueueUniqueWork(
            "config", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(UpdateConfigWorker::class.java)
        )
    }

    /**
     * The share link of one business type for a language-country ("zh-CN"), or null when the
     * platform config has none.
     */
    fun getUrl(langCountry: String?, @ShareBusinessType type: String): String? =
        local.operation?.share_url?.get(langCountry)?.get(type)

    /**
     * The least amount an ad of this type (GENERAL or GIFT_CARD) may set in the fiat currency;
     * 0 when none is configured.
     */
    fun getMinAmount(adType: String?, currency: String?): Float {
        val otc = local.otc ?: return 0f
        val config = if (adType == "GIFT_CARD") otc.GIFT_CARD else otc.GENERAL
        return config?.min_amount?.get(currency) ?: 0f
    }

    /**
     * The message templates a user can send in an ad chat before ordering. They are chosen by ad
     * type, fiat currency and the ad's side (SELL or BUY); the advertiser gets other templates than
     * the customer (the advertiser of a SELL ad is its seller). Templates are per language tag
     * ("zh-CN"), falling back to the language ("en"); null when there are none.
     */
    fun getMessageTemplates(
        adType: String?,
        locale: Locale,
        tradeType: String?,
        isSeller: Boolean,
        currency: String?
    ): List<String>? {
        val container = local.chat?.chat_before_order?.get(adType)?.get(currency) ?: return null
        val side = if (tradeType == "SELL") container.ad_sell else container.ad_buy
        val isAdvertiser = isSeller == (tradeType == "SELL")
        val templates = (if (isAdvertiser) side?.advertiser else side?.customer) ?: return null
        return templates[locale.toLanguageTag()] ?: templates[locale.language]
    }
}
