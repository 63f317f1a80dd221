/*
 * Shows a centred tips dialog with one of two messages, chosen by an integer type stored in the
 * fragment arguments. newInstance puts the type in the arguments bundle and sets the two callbacks
 * as plain properties. onCreate reads the type back, onViewCreated fills the title, description
 * and buttons for it, and onStart sizes the window. Each button dismisses the dialog first and
 * then calls the callback for its choice.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.IntDef
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.databinding.BalanceTipsBinding

/**@Description: 资金/限额提醒弹窗
 * */
class BalanceTipsDialog : DialogFragment() {

    /**
     * Read from the arguments in onCreate and used to pick the branch in onViewCreated; any value
     * other than the two constants leaves the layout's own texts and sets no click handlers.
     */
    @BalanceTipsType
    private var type: Int = 0
    private lateinit var binding: BalanceTipsBinding

    /**
     * Called after dismiss by the confirm button when the balance is insufficient, and by the
     * explore button when the limit is exceeded.
     */
    var onExploreOther: (() -> Unit)? = null
    /**
     * Called only from the confirm button in the exceeded-limit case; the insufficient-balance
     * case never calls it.
     */
    var onContinued: (() -> Unit)? = null

    /**
     * Lint uses this to limit the type to the two companion constants; with source retention
     * nothing of it remains at runtime.
     */
    @IntDef(Insufficient_Balance, Limit_Exceeded)
    @Retention(AnnotationRetention.SOURCE)
    annotation class BalanceTipsType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must be set, as newInstance does; with no arguments the non-null assertion
        // throws, and a missing key gives 0, which is Insufficient_Balance.
        type = arguments?.getInt(EXTRA_TYPE)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BalanceTipsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            val params: WindowManager.LayoutParams = this.attributes
            params.gravity = Gravity.CENTER
            requireContext().let {
                // Leaves 64dp of total side margin; for example, if dip2px(64f) returns 192, a
                // 1080px-wide display gives a 888px-wide dialog.
                params.width = SystemUtils.getScreenDisplayWidth(it) - SystemUtils.dip2px(64f)
            }
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            this.attributes = params
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (type) {
            // Single-button case: confirm is relabelled as explore and leads to onExploreOther,
            // and the explore button is hidden.
            Insufficient_Balance -> {
                binding.tvTitle.text = getString(R.string.otc_trade_balance_insufficient_tips_title)
                binding.tvDesc.text = getString(R.string.otc_trade_balance_insufficient_tips_desc)
                binding.btnConfirm.text = getString(R.string.otc_ad_price_updated_explore)
                binding.btnExplore.visibility = View.GONE
                binding.btnConfirm.setOnClickListener {
                    dismiss()
                    onExploreOther?.invoke()
                }
            }

            // Two-button case: confirm continues and explore goes elsewhere, so the explore button
            // is made visible here.
            Limit_Exceeded -> {
                binding.tvTitle.text = getString(R.string.otc_trade_limit_exceeded_tips_title)
                binding.tvDesc.text = getString(R.string.otc_trade_limit_exceeded_tips_desc)
                binding.btnConfirm.text = getString(R.string.otc_trade_limit_exceeded_continue)
                binding.btnConfirm.setOnClickListener {
                    dismiss()
                    onContinued?.invoke()
                }
                binding.btnExplore.visibility = View.VISIBLE
                binding.btnExplore.setOnClickListener {
                    dismiss()
                    onExploreOther?.invoke()
                }
            }
        }
    }

    companion object {
        const val Insufficient_Balance = 0
        const val Limit_Exceeded = 1
        private const val EXTRA_TYPE = "type"

        /**
         * Only the type goes into the arguments; the callbacks are set directly on the instance,
         * so they are not part of the arguments bundle.
         */
        @JvmStatic
        fun newInstance(
            @BalanceTipsType type: Int,
            onContinued: () -> Unit,
            onExploreOther: () -> Unit
        ) = BalanceTipsDialog().also {
            it.onContinued = onContinued
            it.onExploreOther = onExploreOther
            val args = Bundle()
            args.putInt(EXTRA_TYPE, type)
            it.arguments = args
        }
    }
}
