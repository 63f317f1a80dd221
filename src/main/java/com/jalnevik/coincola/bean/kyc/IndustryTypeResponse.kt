/*
 * Wraps the industry list, and the list itself may be null.
 */
package com.jalnevik.coincola.bean.kyc

data class IndustryTypeResponse(val industries: List<IndustryTypeBean>?)
