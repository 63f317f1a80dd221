/*
 * A bottom-sheet dialog that collects a payment password and passes it, with the bundle it was
 * shown with, to a listener found on its parent fragment or hosting activity. The host calls show,
 * which returns any instance already registered under the tag. It then reports the outcome through
 * setError or setSuccess. Typing in the field clears the error state again, and the
 * forgot-password link opens the payment password recovery screen and closes the sheet.
 */
package com.jalnevik.coincola.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.ui.account.security.NewPasswordActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.databinding.PaymentPasswordDialogBinding
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * 支付密码输入弹窗（BottomSheet）。
 * 通过 parentFragment 或 activity 回调 [PasswordInputListener] 返回输入结果。
 * 用户可通过 [show] 查找已有实例后单独调用 [setError]/[setSuccess] 更新状态。
 */
class PaymentPasswordDialog : BaseBottomSheetDialogFragment() {
    /**
     * Set in onAttach. It stays null when neither the parent fragment nor the context implements
     * the interface, and then confirm clicks deliver nothing.
     */
    private var listener: PasswordInputListener? = null
    /**
     * Non-null only between onCreateView and onDestroyView. The safe calls in setError and
     * setSuccess make them do nothing while no view exists.
     */
    private var binding: PaymentPasswordDialogBinding? = null

    /** 密码输入回调。 */
    interface PasswordInputListener {
        fun onPasswordEntered(password: String, extra: Bundle?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // 优先使用 Parent Fragment，其次 Host Activity
            listener = parentFragment as? PasswordInputListener ?: context as? PasswordInputListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement PasswordInputListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 密码弹窗不允许点击外部关闭
        val res = super.onCreateDialog(savedInstanceState)
        // This blocks only taps outside the sheet. Other ways of closing it are left to the base
        // dialog.
        res.setCanceledOnTouchOutside(false)
        return res
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PaymentPasswordDialogBinding.inflate(inflater, container, false)

        // 确认按钮：提交密码并回调
        binding!!.btnConfirm.setOnClickListener {
            binding!!.btnConfirm.requestFocus()
            // The sheet stays open after submitting, so the host must answer with setError or
            // setSuccess. The arguments bundle is the extra given to show and may be null.
            listener?.onPasswordEntered(binding!!.etPassword.text.toString(), arguments)
        }

        // 忘记密码：跳转至找回支付密码页
        binding!!.tvForgotPassword.setOnClickListener {
            binding!!.tvForgotPassword.requestFocus()
            val intent = NewPasswordActivity.createIntent(requireContext(), "RETRIEVING_PAYMENT_PASSWORD")
            ActivityNavigator.start(requireContext(), intent)
            // The recovery screen is started first, and then the sheet is dismissed so it does not
            // remain on the previous screen.
            dismiss()
        }

        binding!!.tvError.text = ""

        // 输入变化时自动清除错误状态
        binding?.etPassword?.doAfterTextChangeFlow()
            ?.onEach {
                it?.let {
                    it.toString()
                    binding?.tvError?.text = ""
                    binding?.etPassword?.setBackgroundResource(R.drawable.new_input_background)
                }
            }
            ?.catch { }
            ?.launchIn(lifecycleScope)

        return binding!!.root
    }

    override fun onDestroyView() {
        // Dropping the binding stops the fragment from keeping the destroyed view hierarchy alive.
        binding = null
        super.onDestroyView()
    }

    /**
     * 设置错误状态。
     * @param error 错误提示文本，null 时清空文本
     */
    fun setError(error: String?) {
        binding?.tvError?.text = error ?: ""
        // The error background is shown even when error is null and the text is cleared.
        binding?.etPassword?.setBackgroundResource(R.drawable.new_input_background_error_4)
    }

    /**
     * 设置成功状态并自动关闭弹窗。
     */
    fun setSuccess() {
        binding?.tvError?.text = ""
        binding?.etPassword?.setBackgroundResource(R.drawable.new_input_background)
        // Dismissing here ends the password flow, and no listener call is made.
        dismiss()
    }

    companion object {
        private const val TAG = "PaymentPasswordDialog"
        const val EXTRA_GUIDED = "guided"

        /**
         * 查找已有实例，不存在则创建新实例并以 [extra] 作为额外参数。
         * @param extra 传递给 [PasswordInputListener.onPasswordEntered] 的透传参数
         */
        @JvmStatic
        fun show(
            fragmentManager: FragmentManager,
            extra: Bundle? = null
        ): PaymentPasswordDialog {
            // A reused instance keeps the arguments it was first shown with, so the extra passed
            // on this call is ignored.
            val existing = fragmentManager.findFragmentByTag(TAG) as? PaymentPasswordDialog
            if (existing != null) {
                return existing
            }
            val dialog = PaymentPasswordDialog()
            dialog.arguments = extra
            // Showing under TAG registers the instance that a later show call finds through
            // findFragmentByTag.
            dialog.show(fragmentManager, TAG)
            return dialog
        }
    }
}
