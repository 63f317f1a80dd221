package com.jalnevik.coincola.support.base

/**
 * The outcome of a load: under way, its data, or its failure (its message; error is the failure
 * itself where a caller tells failures apart by it).
 */
sealed class Resource<out T> {
    object Loading : Resource<Nothing>()
    data class Success<out T>(val data: T) : Resource<T>()
    data class Error(val message: String?) : Resource<Nothing>() {
        var error: Throwable = Throwable(message)
            private set

        constructor(error: Throwable) : this(error.message) {
            this.error = error
        }
    }
}
