package com.jalnevik.coincola.support

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

/**
 * The app's one Jackson mapper: unknown properties are skipped and Kotlin data classes are read
 * through their constructors.
 */
object JsonUtils {

    @JvmField
    val mapper: ObjectMapper = ObjectMapper()
        .registerModule(KotlinModule.Builder().build())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Null when the object cannot be written.
     */
    @JvmStatic
    fun toJson(obj: Any?): String? = try {
        mapper.writeValueAsString(obj)
    } catch (e: Exception) {
        null
    }

    /**
     * Null when the text is null or cannot be read as the class.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = try {
        json?.let { mapper.readValue(it, type) }
    } catch (e: Exception) {
        null
    }

    /**
     * A JSON object as a map with keys and values of the given classes; empty when the text is
     * null or cannot be read so.
     */
    @JvmStatic
    fun <K, V> fromJsonMap(json: String?, keyType: Class<K>, valueType: Class<V>): Map<K, V> = try {
        json?.let { mapper.readValue<Map<K, V>>(it, mapper.typeFactory.constructMapType(LinkedHashMap::class.java, keyType, valueType)) }
            ?: emptyMap()
    } catch (e: Exception) {
        emptyMap()
    }
}
