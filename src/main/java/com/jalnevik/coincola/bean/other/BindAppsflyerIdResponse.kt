/*
 * Holds a response's customer_user_id, which may be null.
 */
package com.jalnevik.coincola.bean.other

data class BindAppsflyerIdResponse (
    val customer_user_id: String?
)
