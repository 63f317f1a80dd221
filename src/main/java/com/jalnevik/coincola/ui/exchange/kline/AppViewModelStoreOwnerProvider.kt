/*
 * Supplies, as a callable function, the application-wide view model store owner held by
 * ColaApplication.
 */
package com.jalnevik.coincola.ui.exchange.kline

import androidx.lifecycle.ViewModelStoreOwner
import com.jalnevik.coincola.ColaApplication

object AppViewModelStoreOwnerProvider : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ColaApplication.viewModelStoreOwner
    }
}
