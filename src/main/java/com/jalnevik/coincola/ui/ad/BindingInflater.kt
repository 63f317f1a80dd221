package com.jalnevik.coincola.ui.ad

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.databinding.FramgentGeneralAdListBinding

internal object BindingInflater : (LayoutInflater, ViewGroup?, Boolean) -> FramgentGeneralAdListBinding {

    override fun invoke(
        inflater: LayoutInflater,
        container: ViewGroup?,
        attachToParent: Boolean
    ): FramgentGeneralAdListBinding {
        // Passed where an inflate function is expected; attachToParent goes unchanged to the
        // generated inflate.
        return FramgentGeneralAdListBinding.inflate(inflater, container, attachToParent)
    }

}
