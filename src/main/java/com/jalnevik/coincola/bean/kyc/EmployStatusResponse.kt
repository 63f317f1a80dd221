/*
 * Wraps a nullable list of employment status key/value entries.
 */
package com.jalnevik.coincola.bean.kyc

data class EmployStatusResponse(val employ_status: List<EmployStatusBean>?)
