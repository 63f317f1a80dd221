package com.jalnevik.coincola.utils

/**
 * Drops what the utils keep in memory in the app's language, after the language changes.
 */
class CacheManager private constructor() {

    fun clear() {
        GiftCardTagRepository.getInstance().clear()
    }

    companion object {
        private val instance = CacheManager()

        @JvmStatic
        fun getInstance(): CacheManager = instance
    }
}
