/*
 * Shows a bottom-sheet dialog that starts the exchange guide and hands the start tap back to its
 * host. The static show reuses the fragment already registered under TAG, or makes a new one, and
 * shows it only if it is not already added. On attach, the dialog takes its listener from the
 * parent fragment first and the host activity second. Tapping start dismisses the dialog and then
 * calls that listener. Toggling the checkbox saves the checked state through UserDataStore, and
 * showing the dialog calls UserDataStore.loadFlag; both run in coroutines.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.databinding.DialogGuideStartBinding
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.coroutines.launch

/**
 * 交易所新手引导开始弹窗
 * 保存勾选框的状态，并在用户点击开始按钮后回调监听器。
 */
class GuideStartDialog : BaseBottomDialogFragment<DialogGuideStartBinding>() {

    companion object {
        const val TAG = "GuideStartDialog"

        /**
         * 创建或获取已存在的 GuideStartDialog 实例并展示。
         * @param fragmentManager 用于展示弹窗的管理器
         */
        @JvmStatic
        fun show(fragmentManager: FragmentManager): GuideStartDialog {
            // findFragmentByTag returns null when nothing has that tag, and the safe cast fails
            // for a fragment of another type; in both cases a new GuideStartDialog is made.
            val fragment = fragmentManager.findFragmentByTag(TAG).let {
                it as? GuideStartDialog ?: GuideStartDialog()
            }
            // Skipping show for an instance that is already added keeps it from being added twice.
            // The caller gets the same instance back either way.
            if (!fragment.isAdded) fragment.show(fragmentManager, TAG)
            return fragment
        }
    }

    private var onStartClickListener: OnStartClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // 兼容父 Fragment 和附着 Activity 两种回调定义方式。
        when {
            // When both the parent fragment and the activity implement the interface, the parent
            // fragment wins. When neither does, the listener stays null and the start button only
            // dismisses the dialog.
            parentFragment is OnStartClickListener -> {
                onStartClickListener = parentFragment as OnStartClickListener
            }
            activity is OnStartClickListener -> {
                onStartClickListener = activity as OnStartClickListener
            }
        }
    }


    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogGuideStartBinding {
        return DialogGuideStartBinding.inflate(inflater, container, false)
    }

    override fun initView(binding: DialogGuideStartBinding) {
        binding.btnStart.setOnClickListener { v ->
            onStartButtonClicked(v)
        }
        binding.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onRemindCheckedChanged(buttonView, isChecked)
        }
    }


    @SensorsDataInstrumented
    private fun onStartButtonClicked(v: View) {
        // Dismiss is requested before the listener runs, so the callback fires while the dialog is
        // already closing.
        dismiss()
        onStartClickListener?.onStartClick(v)
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }


    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // The load runs in the dialog's own lifecycleScope, so it is cancelled if that lifecycle
        // is destroyed first.
        lifecycleScope.launch {
            UserDataStore.loadFlag()
        }
    }

    @SensorsDataInstrumented
    private fun onRemindCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // 将勾选状态持久化下来。
        lifecycleScope.launch {
            // Each toggle launches its own save with the new value.
            UserDataStore.saveFlag(isChecked)
        }
        // The click is reported to the analytics auto-track helper after the save is launched.
        SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
    }
}
