/*
 * Shows each emitted value in tvValue, with an empty string shown as "--", and then ends the
 * fragment's refresh layout.
 */
package com.jalnevik.coincola.ui.ad

import kotlinx.coroutines.flow.FlowCollector

class ValueCollector(val adListFragment:GeneralAdListFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        bindValue(value)
    }
}

private suspend fun ValueCollector.bindValue(value: String) {
    if(value.isEmpty()){
        adListFragment.binding?.tvValue?.text = "--"
    }else{
        adListFragment.binding?.tvValue?.text = value
    }
    adListFragment.finishRefreshLayout()
}
