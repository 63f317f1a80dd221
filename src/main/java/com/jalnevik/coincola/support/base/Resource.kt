package com.jalnevik.coincola.support.base

/**
 * The outcome of a load: its data, or the message of its failure.
 */
sealed class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()
    data class Error(val message: String?) : Resource<Nothing>()
}
