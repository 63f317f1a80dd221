/*
 * One quick-entrance item: number, picture and redirect, each possibly null.
 */
package com.jalnevik.coincola.bean.common

data class QuickEntrancesData(val serial_number: Int?, val pic: String?, val redirect: String?) {
}
