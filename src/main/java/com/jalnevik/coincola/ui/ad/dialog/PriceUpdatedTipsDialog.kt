/*
 * Shows a modal dialog saying an ad price has changed, in one of three layouts chosen by an
 * integer type. newInstance puts the old price, new price, unit and type into the fragment
 * arguments and sets the two callbacks on the instance. onCreate reads the arguments back, and
 * onViewCreated fills the inflated binding and wires the buttons for that type. Each button
 * dismisses the dialog before it runs its callback.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.DialogPriceUpdatedTipsBinding

class PriceUpdatedTipsDialog : DialogFragment() {

    /**
     * Only the Tip layout runs this, from its primary button. It is called with a safe call, so a
     * null value just closes the dialog.
     */
    var onContinued: (() -> Unit)? = null
    var onExploreOther: (() -> Unit)? = null


    // Allowed values for the dialog type: Tip, Alert, Limit
    @Retention(AnnotationRetention.SOURCE)
    annotation class Marker
    /**
     * Tip, Alert and Limit are the type values checked in onViewCreated. Any value other than Tip
     * or Limit, including Alert, gets the alert layout.
     */
    companion object {
        const val Tip = 0
        const val Alert = 1
        const val Limit = 2
        private const val EXTRA_OLD_PRICE = "old_price"
        private const val EXTRA_UNIT = "unit"
        private const val EXTRA_NEW_PRICE = "new_price"
        private const val EXTRA_TYPE = "type"

        @JvmStatic
        fun newInstance(oldPrice: String, newPrice: String,unit:String, type: Int, onContinued: () -> Unit, onExploreOther: () -> Unit): PriceUpdatedTipsDialog {
            val dialog = PriceUpdatedTipsDialog().apply {
                this.onContinued = onContinued
                this.onExploreOther = onExploreOther
            }
            val args = Bundle().apply {
                putString(EXTRA_OLD_PRICE, oldPrice)
                putString(EXTRA_NEW_PRICE, newPrice)
                putString(EXTRA_UNIT, unit)
                putInt(EXTRA_TYPE, type)
            }
            dialog.arguments = args
            return dialog
        }
    }

    private lateinit var binding: DialogPriceUpdatedTipsBinding
    private lateinit var oldPrice: String
    private lateinit var newPrice: String
    private lateinit var unit: String
    private var type:Int = Tip

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog)
        // These double-bang reads throw if the dialog has no arguments or these keys are missing,
        // so the dialog must be built through newInstance.
        oldPrice = arguments?.getString(EXTRA_OLD_PRICE)!!
        newPrice = arguments?.getString(EXTRA_NEW_PRICE)!!
        unit = arguments?.getString(EXTRA_UNIT)!!
        // getInt returns 0 for a missing key, and 0 equals Tip, so a bundle without a type shows
        // the tip layout.
        type = arguments?.getInt(EXTRA_TYPE)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = DialogPriceUpdatedTipsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // For example, type 1 (Alert) matches neither named branch and falls to else, which shows
        // the alert title and puts the prices in the alert text.
        when (type) {
            Tip -> {
                binding.title.text = getString(R.string.otc_ad_price_updated_title)
                binding.primaryButton.text = getString(R.string.otc_ad_price_updated_continue)
                binding.primaryButton.setOnClickListener {
                    dismiss()
                    onContinued?.invoke()
                }
                binding.btnExplore.visibility = View.VISIBLE
                binding.btnExplore.setOnClickListener{
                    dismiss()
                    onExploreOther?.invoke()
                }
                // The resource is formatted with oldPrice, newPrice and unit in that order, then
                // parsed as HTML so any markup in it renders as styled text.
                binding.tvDesc.text  = HtmlCompat.fromHtml(getString(R.string.otc_ad_price_updated_desc,oldPrice,newPrice,unit),HtmlCompat.FROM_HTML_MODE_LEGACY)

            }
            Limit -> {
                binding.title.text = getString(R.string.otc_ad_price_updated_title_alert)
                binding.primaryButton.text = getString(R.string.otc_ad_price_updated_explore)
                binding.primaryButton.setOnClickListener {
                    dismiss()
                    onExploreOther?.invoke()
                }
                // The Limit and alert layouts show one button, and it leads to onExploreOther. The
                // limit text uses no prices and is set without HTML parsing.
                binding.btnExplore.visibility = View.GONE
                binding.tvDesc.text  = getString(R.string.otc_ad_price_updated_desc_limit)
            }
            else -> {
                binding.title.text = getString(R.string.otc_ad_price_updated_title_alert)
                binding.primaryButton.text = getString(R.string.otc_ad_price_updated_explore)
                binding.primaryButton.setOnClickListener {
                    dismiss()
                    onExploreOther?.invoke()
                }
                binding.btnExplore.visibility = View.GONE
                binding.tvDesc.text  = HtmlCompat.fromHtml(getString(R.string.otc_ad_price_updated_desc_alert,oldPrice,newPrice,unit),HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
    }
}
