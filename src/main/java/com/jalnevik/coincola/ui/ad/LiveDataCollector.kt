/*
 * Feeds every item of the view model's value flow to a ValueCollector.
 */
package com.jalnevik.coincola.ui.ad

suspend fun LiveDataCollector(adListFragment: GeneralAdListFragment){
    adListFragment.generalViewModel.valueFlow().collect(ValueCollector(adListFragment))
}
