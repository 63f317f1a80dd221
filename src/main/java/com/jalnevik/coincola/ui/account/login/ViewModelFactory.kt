package com.jalnevik.coincola.ui.account.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.ui.account.login.vm.BiometricLoginViewModel

/**
 * Makes the biometric sign-in screen's view model with the screen's injected IM repository.
 */
class ViewModelFactory(private val imRepository: ImRepository) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BiometricLoginViewModel(imRepository) as T
}
