package com.jalnevik.coincola.model.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.fasterxml.jackson.core.type.TypeReference
import com.jalnevik.coincola.bean.otc.FrequentSentenceBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import kotlinx.coroutines.flow.first
import session.UserSession

/**
 * Settings and one-time flags of the signed-in user, kept apart per user id (the device's guide
 * version is shared). The is*Shown and isFirstPublish checks answer true the first time they are
 * asked for a user and false after.
 */
object UserDataStore {

    private val store by preferencesStore("user")

    private fun <T> userKey(name: String, key: (String) -> Preferences.Key<T>): Preferences.Key<T> =
        key("${UserSession.getInstance().userId}_$name")

    private suspend fun firstTime(name: String): Boolean {
        val key = userKey(name, ::booleanPreferencesKey)
        if (store.read(key) == true) return false
        store.write(key, true)
        return true
    }

    /**
     * Reads the store once, so the reads that follow need no disk access.
     */
    suspend fun refresh() {
        store.data.first()
    }

    /**
     * True the first time the user publishes an ad, when the publishing explanation shows.
     */
    suspend fun isFirstPublish(): Boolean = firstTime("publish_explained")

    /**
     * The dot on the security center's login-password row.
     */
    suspend fun isBadgeShown(): Boolean = firstTime("badge_shown")

    /**
     * The dot on the security center's payment-password row.
     */
    suspend fun isBadge2Shown(): Boolean = firstTime("badge2_shown")

    /**
     * The fiat currency the user chose for a scene (WALLET ...), or null.
     */
    suspend fun readCurrency(scene: String): String? = store.read(userKey("currency_$scene", ::stringPreferencesKey))

    suspend fun saveCurrency(scene: String, currency: String) {
        store.write(userKey("currency_$scene", ::stringPreferencesKey), currency)
    }

    /**
     * The app version code whose guide was last shown on this device, 0 before any.
     */
    suspend fun getShownVersion(): Int = store.read(intPreferencesKey("guide_version")) ?: 0

    suspend fun saveGuideVersion(versionCode: Int) {
        store.write(intPreferencesKey("guide_version"), versionCode)
    }

    /**
     * The hash of the deposit reminder the user last acknowledged for an account, coin and chain.
     */
    suspend fun getReminderHash(assetType: String, coin: String, tokenType: String): Int? =
        store.read(userKey("reminder_${assetType}_${coin}_$tokenType", ::intPreferencesKey))

    suspend fun saveReminderHash(assetType: String, coin: String, tokenType: String, hash: Int) {
        store.write(userKey("reminder_${assetType}_${coin}_$tokenType", ::intPreferencesKey), hash)
    }

    /**
     * Records that the user has placed a spot order.
     */
    suspend fun markOrderPlaced() {
        store.write(userKey("spot_order_placed", ::booleanPreferencesKey), true)
    }

    /**
     * The spot tutorial's "do not show again" box.
     */
    suspend fun saveChecked(checked: Boolean) {
        store.write(userKey("spot_tutorial_checked", ::booleanPreferencesKey), checked)
    }

    /**
     * True once the spot tutorial has shown, or its "do not show again" box was ticked.
     */
    suspend fun isSpotTutorialShown(): Boolean =
        store.read(userKey("spot_tutorial_shown", ::booleanPreferencesKey)) == true ||
            store.read(userKey("spot_tutorial_checked", ::booleanPreferencesKey)) == true

    suspend fun setSpotTutorialShown() {
        store.write(userKey("spot_tutorial_shown", ::booleanPreferencesKey), true)
    }

    /**
     * The exchange guide's "do not remind again" box, false until saved.
     */
    suspend fun loadFlag(): Boolean = store.read(userKey("guide_start_flag", ::booleanPreferencesKey)) ?: false

    suspend fun saveFlag(checked: Boolean) {
        store.write(userKey("guide_start_flag", ::booleanPreferencesKey), checked)
    }

    /**
     * The user's quick replies as buyer; the first call takes them from the server.
     */
    suspend fun fetchSentencesLocal(): FrequentSentenceBean? = sentences("BUYER")

    /**
     * The user's quick replies as seller; the first call takes them from the server.
     */
    suspend fun fetchSentencesRemote(): FrequentSentenceBean? = sentences("SELLER")

    /**
     * Sets the buyer's quick reply at position 0 to 3.
     */
    suspend fun saveSentenceAsBuyer(position: Int, sentence: String) {
        saveSentence("BUYER", position, sentence)
    }

    suspend fun saveSentenceAsSeller(position: Int, sentence: String) {
        saveSentence("SELLER", position, sentence)
    }

    private suspend fun sentences(role: String): FrequentSentenceBean? {
        val key = "${UserSession.getInstance().userId}_sentences_$role"
        store.readJson(key, object : TypeReference<FrequentSentenceBean>() {})?.let { return it }
        val fresh = RetrofitClient.instance.execute {
            RetrofitClient.instance.tradeKTApi.getFrequentSentence(true, role)
        }?.getOrNull()?.takeIf { it.success }?.data?.let { if (role == "BUYER") it.buyer else it.seller }
        fresh?.let { store.writeJson(key, it) }
        return fresh
    }

    private suspend fun saveSentence(role: String, position: Int, sentence: String) {
        val bean = sentences(role) ?: FrequentSentenceBean(null, null, null, null)
        when (position) {
            0 -> bean.sentence1 = sentence
            1 -> bean.sentence2 = sentence
            2 -> bean.sentence3 = sentence
            3 -> bean.sentence4 = sentence
        }
        store.writeJson("${UserSession.getInstance().userId}_sentences_$role", bean)
    }
}
