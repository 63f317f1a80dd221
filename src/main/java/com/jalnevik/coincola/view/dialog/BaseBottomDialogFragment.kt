/*
 * Base for bottom-docked dialogs built from a ViewBinding. onCreateView gets the binding from the
 * subclass, stores it and calls initView before returning the root, so subclasses wire their views
 * there. onStart then stretches the window to full width, docks it bottom-centre with a height
 * from getPeekHeight, clears the decor padding and makes the window background transparent.
 */
package com.jalnevik.coincola.view.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.R

abstract class BaseBottomDialogFragment<T : ViewBinding> : AppCompatDialogFragment() {
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var binding: T
    protected abstract fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): T

    protected abstract fun initView(binding: T)

    /**
     * Subclasses override this to give a fixed window height; the default wraps the content.
     */
    protected open fun getPeekHeight(): Int {
        return WindowManager.LayoutParams.WRAP_CONTENT
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Bottom)
    }
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                // The size is set in onStart because the dialog's window exists by then.
                window.setLayout(MATCH_PARENT, getPeekHeight())
                window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                // Clearing the decor padding lets the content reach the screen edges.
                window.decorView.setPadding(0, 0, 0, 0)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = getLayoutViewBinding(inflater, container)
        initView(binding)
        return binding.root
    }

    }
