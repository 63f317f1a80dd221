/*
 * Base for centred dialogs that share the CenterDialogBinding layout. onCreateView inflates it
 * into binding for subclasses to fill. onStart centres the window and sets its width to the screen
 * display width minus SystemUtils.dip2px(64f). The height wraps the content, and the window
 * background is transparent.
 */
package com.jalnevik.coincola.view.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.databinding.CenterDialogBinding

abstract class BaseCenterDialogFragment : AppCompatDialogFragment() {






    /**
     * Assigned in onCreateView; subclasses should touch it only after super.onCreateView has run.
     */
    protected lateinit var binding : CenterDialogBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CenterDialogBinding.inflate(inflater,container,false)

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            window?.let {
                val attrs = it.attributes
                attrs.gravity = Gravity.CENTER
                attrs.width = SystemUtils.getScreenDisplayWidth(requireContext()) - SystemUtils.dip2px(64f)
                attrs.height = WindowManager.LayoutParams.WRAP_CONTENT
                // Writing the attributes back is what applies the changed gravity and size to the
                // window.
                it.attributes = attrs
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }
}
