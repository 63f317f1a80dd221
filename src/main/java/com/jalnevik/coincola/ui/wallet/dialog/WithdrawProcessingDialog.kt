/*
 * Shows a bottom sheet with three fixed actions for a withdrawal that is in progress, and reports
 * which action was tapped. newInstance stores the caller's listener on the instance. onCreateView
 * inflates the binding, and onViewCreated then calls initView. initView adds the three action rows
 * and wires each row's click to call the listener with the row's position, then close the sheet.
 * Callers compare that position with the companion constants.
 */
package com.jalnevik.coincola.ui.wallet.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.ActionItemBinding
import com.jalnevik.coincola.databinding.WithdrawProcessingDialogBinding
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment
import com.jalnevik.coincola.view.OnItemClickListener

/**
 * WithdrawProcessingDialog 是一个显示提币处理中对话框的类，继承自 BaseBottomSheetDialogFragment。
 * 提供了复制地址、查看提币详情和撤销提币操作，并通过点击事件回调机制处理相应操作。
 */
class WithdrawProcessingDialog : BaseBottomSheetDialogFragment() {
    // 定义常用的常量表示操作类型：复制地址、查看提币详情、撤销提币
    companion object {
        /**
         * These values are the child positions passed to the listener. They match only while the
         * rows are added to actionLayout in this order and the layout has no other children.
         */
        const val CopyAddress = 0
        const val WithdrawDetail = 1
        const val WithdrawCancel = 2

        /**
         * 创建 WithdrawProcessingDialog 实例
         * @param onItemClickListener 点击事件的回调
         * @return 返回一个 WithdrawProcessingDialog 实例
         */
        @JvmStatic
        fun newInstance(onItemClickListener: OnItemClickListener): WithdrawProcessingDialog {
            val dialog = WithdrawProcessingDialog()
            // The listener is kept in a field, not in the arguments Bundle; when it is null,
            // initView attaches no click handlers.
            dialog.onItemClickListener = onItemClickListener
            return dialog
        }
    }

    /**
     * Assigned in onCreateView; initView reads it, so initView must run after that.
     */
    private lateinit var binding: WithdrawProcessingDialogBinding
    // 处理点击事件的回调接口
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * 初始化视图及相关的操作按钮
     */
    private fun initView() {
        // 设置对话框标题
        binding.title.text = getString(R.string.withdraw_processing)

        // 复制地址操作项
        val itemCopy = ActionItemBinding.inflate(layoutInflater)
        itemCopy.text.text = getString(R.string.wallet_copy_address)
        itemCopy.icon.setImageResource(R.drawable.vector_copy_icon)
        binding.actionLayout.addView(itemCopy.root)

        // 查看提币详情操作项
        val itemDetail = ActionItemBinding.inflate(layoutInflater)
        itemDetail.text.text = getString(R.string.withdraw_detail)
        itemDetail.icon.setImageResource(R.drawable.vector_withdraw_detail_icon)
        binding.actionLayout.addView(itemDetail.root)

        // 撤销提币操作项
        val itemCancel = ActionItemBinding.inflate(layoutInflater)
        itemCancel.text.text = getString(R.string.undo)
        itemCancel.icon.setImageResource(R.drawable.vector_cancel_icon)
        binding.actionLayout.addView(itemCancel.root)

        // 设置每个操作项的点击事件，触发回调并在点击后关闭对话框
        if (onItemClickListener != null) {
            // The index is the child's position, so copy is 0, detail is 1 and undo is 2, matching
            // CopyAddress, WithdrawDetail and WithdrawCancel.
            binding.actionLayout.children.forEachIndexed { index, view ->
                view.setOnClickListener {
                    onItemClickListener!!.onItemClick(it, index)
                    dismiss()
                }
            }
        }
    }

    /**
     * 创建并返回视图，通过 ViewBinding 加载布局
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = WithdrawProcessingDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * 视图创建完成后初始化关键视图内容
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

}
