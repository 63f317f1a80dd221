package com.jalnevik.coincola.bean.kyc

/**
 * A choice with its key and its label.
 */
data class EntityBean(val key: String, val value: String)
