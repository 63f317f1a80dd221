/*
 * Wraps a list of quick-entrance items; the list itself is non-null.
 */
package com.jalnevik.coincola.bean.common

data class SummaryResponse (val quick_entrances: List<QuickEntrancesData>) {
}
