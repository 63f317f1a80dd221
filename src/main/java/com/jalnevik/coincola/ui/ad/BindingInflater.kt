/*
 * Inflates the general ad list binding, as a stateless singleton that can be passed wherever an
 * inflate-style function is expected.
 */
package com.jalnevik.coincola.ui.ad

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.databinding.GeneralAdListBinding

internal object BindingInflater : (LayoutInflater, ViewGroup?, Boolean) -> GeneralAdListBinding {

    override fun invoke(
        inflater: LayoutInflater,
        container: ViewGroup?,
        attachToParent: Boolean
    ): GeneralAdListBinding {
        // With attachToParent true, the root is added to the container right away.
        return GeneralAdListBinding.inflate(inflater, container, attachToParent)
    }

}
