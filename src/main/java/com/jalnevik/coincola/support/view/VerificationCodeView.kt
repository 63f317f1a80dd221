/*
 * Compound input for a verification code with a send button that runs a countdown. A click on send
 * moves to counting only from ready, stopped or finished, and only when the listener allows it.
 * Counting starts a timer job whose ticks write whole seconds onto the button. Finishing or
 * cancelling stops the job and restores the button label. `state` and `countdownJob` are shared by
 * these steps, and `registerLifecycle` lets the owner's destroy event cancel a running timer.
 */
package com.jalnevik.coincola.support.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.jalnevik.coincola.R
import com.jalnevik.coincola.utils.CountdownTimers
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.ViewVerificationCodeBinding
import kotlin.jvm.JvmOverloads
import kotlinx.coroutines.Job

/**
 * 发送验证码及
 * <pre>
 *     $lifecycleOwner.lifecycle.addObserver(this)
 * </pre>
 */
class VerificationCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), LifecycleObserver {

    companion object {
        /**
         * 可进行发送验证码状态
         */
        const val STATE_READY = 1

        /**
         * 正在倒数中状态
         */
        const val STATE_COUNTING = 2

        /**
         * 停止倒数状态
         */
        const val STATE_STOPPED = 3

        /**
         * 倒数结束状态
         */
        const val STATE_FINISHED = 4
    }
    /**
     * Passing `this` as the parent attaches the inflated input and button directly inside this
     * layout.
     */
    private val binding: ViewVerificationCodeBinding = ViewVerificationCodeBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Holds one of the `STATE_` constants; only ready, stopped and finished accept a new send.
     */
    private var state = STATE_READY
    /**
     * Non-null only between starting a countdown and stopping or finishing it.
     */
    private var countdownJob: Job? = null

    /**
     * [CountdownTimers.start] 的总倒计时时间
     */
    var totalTime = 1L * 60 * 1000

    init {
        setBackgroundResource(R.drawable.selector_edit_bg_white_to_blue)
        // 从XML中设置输入框的Hint
        val hint = if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeView)
            val hint = a.getString(0)
            a.recycle()
            hint
        } else {
            null
        }
        if (hint != null) {
            binding.etValidateCode.hint = hint
        }
        // `onFocusChanged` copies the input's focus into this view's selected state.
        binding.etValidateCode.setOnFocusChangeListener(::onFocusChanged)
        binding.tvSendCode.setOnClickListener(::onSendClick)
    }

    /**
     * 验证码输入框的文本值
     */
    val validateCode: String
        get() = binding.etValidateCode.text.toString()

    fun setValidateCodeHint(hint: String?) {
        binding.etValidateCode.hint = hint
    }

    /**
     * 注册生命周期，注册完成后，[lifecycleOwner] 在 [Lifecycle.Event.ON_DESTROY]
     *  事件时将自动执行 [onDestroy] 销毁倒计时器
     */
    fun registerLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * 启动倒计时
     */
    private fun startCountdown() {
        // The null check stops a second timer from starting while one still runs.
        if (countdownJob == null) {
            countdownJob = CountdownTimers.start(totalTime, {
                // onTick
                binding.tvSendCode.text = (it / 1000).toString()
            }, {
                // onFinish
                updateState(STATE_FINISHED)
            })
        }
    }

    private fun updateState(s: Int) {
        this.state = s
        when(state) {
            STATE_READY -> {
                binding.tvSendCode.text = resources.getString(R.string.verification_code_send)
            }
            STATE_COUNTING -> {
                startCountdown()
            }
            // Stopped and finished share one path. Clearing the job lets the next counting state
            // start a fresh timer.
            STATE_STOPPED, STATE_FINISHED -> {
                countdownJob?.cancel()
                countdownJob = null
                binding.tvSendCode.text = resources.getString(R.string.register_code_again)
            }
        }
    }

    /**
     * 接口，观察验证码发送事件
     */
    interface OnVerificationCodeSendListener {
        fun canSendCode(): Boolean
    }

    var onVerificationCodeSendListener: OnVerificationCodeSendListener? = null

    private fun onFocusChanged(view: View, focus: Boolean) {
        isSelected = focus
    }

    private fun onSendClick(view: View) {
        // With no listener, `canSendCode()` is never reached and the comparison is false, so
        // clicks are ignored. Clicks are also ignored while counting.
        if ((state == STATE_READY || state == STATE_STOPPED || state == STATE_FINISHED) && onVerificationCodeSendListener?.canSendCode() == true) {
            updateState(STATE_COUNTING)
        }
    }

    fun performSendClick() {
        // Goes through the same click listener, so the same state and listener checks apply.
        binding.tvSendCode.performClick()
    }

    /**
     * 停止倒数，可重新开始
     */
    fun cancelCountdown() {
        updateState(STATE_STOPPED)
    }

    /**
     * 绑定输入文本变化回调
     * <pre>
     *  {@code
     *      bindValidateCodeChanges(lifecycleScope) {
     *          updateSubmitState()
     *      }
     *  }
     * </pre>
     */
    fun bindValidateCodeChanges(lifecycleScope: LifecycleCoroutineScope, onChanges: (validateCode: String) -> Unit) {
        // The scope and callback are passed on to `textChangeWithAfter`, and the callback receives
        // the input's text.
        binding.etValidateCode.textChangeWithAfter(lifecycleScope, onChange = onChanges)
    }

    /**
     * Runs only if `registerLifecycle` was called; it cancels the job but leaves `state`
     * unchanged.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        countdownJob?.cancel()
    }

}
