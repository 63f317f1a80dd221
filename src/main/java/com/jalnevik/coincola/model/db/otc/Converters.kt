/*
 * Room type converters for the payment-provider column: a null list stays null both ways,
 * otherwise it round-trips as JSON text.
 */
package com.jalnevik.coincola.model.db.otc

import androidx.room.TypeConverter
import com.fasterxml.jackson.core.type.TypeReference
import com.jalnevik.coincola.bean.otc.OldPaymentProvider
import com.jalnevik.coincola.support.JsonUtils

/**
 * Stores a conversation's payment providers as one JSON column.
 */
class Converters {

    @TypeConverter
    fun fromPaymentProviders(list: List<OldPaymentProvider>?): String? = list?.let { JsonUtils.toJson(it) }

    /**
     * The anonymous TypeReference keeps the element type, so entries come back as
     * OldPaymentProvider.
     */
    @TypeConverter
    fun toPaymentProviders(json: String?): List<OldPaymentProvider>? =
        json?.let { JsonUtils.mapper.readValue(it, object : TypeReference<List<OldPaymentProvider>>() {}) }
}
