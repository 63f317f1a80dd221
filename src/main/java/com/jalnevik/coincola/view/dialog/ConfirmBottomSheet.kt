/*
 * Shows a confirmation bottom sheet. Its title and optional description travel in fragment
 * arguments, which newInstance writes and onCreate reads back. Button text and click handlers are
 * kept in fields by setPositiveButton and setNegativeButton, so they can be set before the view
 * exists. onViewCreated then copies everything onto the inflated binding. Each button is made
 * visible only once a listener has been supplied, and the spacer appears only when both have been.
 */
package com.jalnevik.coincola.view.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.databinding.ConfirmDialogBinding
import kotlin.jvm.JvmStatic

open class ConfirmBottomSheet : BaseBottomSheetDialogFragment() {

    /**
     * Null until onCreateView inflates the layout; subclasses read it after calling
     * super.onViewCreated.
     */
    protected var binding: ConfirmDialogBinding? = null

    /**
     * Must be set in onCreate from the arguments before onViewCreated reads it, so the sheet
     * should be built through newInstance.
     */
    protected lateinit var title: String

    protected var description: String? = null

    private var positiveText: String? = null
    private var positiveClickListener: ((DialogFragment, View) -> Unit)? = null
    private var negativeText: String? = null
    private var negativeClickListener: ((DialogFragment, View) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The string template turns a missing title into the text "null" instead of leaving it
            // null.
            title = "${it.getString(EXTRA_TITLE)}"
            description = it.getString(EXTRA_DESCRIPTION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ConfirmDialogBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.tvTitle.text = title
        description?.let {
            binding!!.tvContent.text = it
            binding!!.tvContent.isVisible = true
        }
        positiveText?.let {
            binding!!.positive.text = it
        }
        // The handler is wrapped so the caller receives this dialog, which lets it dismiss the
        // sheet, along with the tapped view.
        positiveClickListener?.let { l ->
            binding!!.positive.isVisible = true
            binding!!.positive.setOnClickListener {
                l.invoke(this, it)
            }
        }

        negativeText?.let {
            binding!!.negative.text = it
        }
        negativeClickListener?.let { l ->
            binding!!.negative.isVisible = true
            binding!!.negative.setOnClickListener {
                l.invoke(this, it)
            }
        }
        // The spacer between the buttons is only needed when both are shown.
        if (negativeClickListener != null && positiveClickListener != null) {
            binding!!.spacingView.isVisible = true
        }
    }

    fun setPositiveButton(text: String, listener: (DialogFragment, View) -> Unit) {
        positiveText = text
        positiveClickListener = listener
        // If the view already exists, only the label updates here; visibility and the click
        // handler are applied in onViewCreated.
        binding?.positive?.text = text
    }

    fun setNegativeButton(text: String, listener: (DialogFragment, View) -> Unit) {
        negativeText = text
        negativeClickListener = listener
        binding?.negative?.text = text
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_DESCRIPTION = "description"

        @JvmStatic
        fun newInstance(title: String, description: String?): ConfirmBottomSheet = ConfirmBottomSheet().apply {
            arguments = Bundle().apply {
                putString(EXTRA_TITLE, title)
                // A null description is left out, so onCreate reads null and tvContent keeps its
                // layout state.
                description?.let { putString(EXTRA_DESCRIPTION, it) }
            }
        }
    }
}
