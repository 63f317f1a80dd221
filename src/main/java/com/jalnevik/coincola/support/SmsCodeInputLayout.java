/*
 * Provides a verification-code field with a send button that counts down. init inflates one of
 * three layouts picked by a styled attribute, finds the edit text, hint layout and send button,
 * and wires the focus and click handlers. A tap asks the PhoneNumberProvider for a number and
 * reports a state to the SmsCodeStateListener. When a number is present and no countdown is
 * running, it starts a one-second RxJava countdown that rewrites the button text. remainingSeconds
 * and countdownDisposable are shared by onSendClick, setSendState and resetCountdown.
 * setSendState(STATE_IDLE) re-enables the button and stops the countdown, and it runs when the
 * countdown completes and when the view is detached.
 */
package com.jalnevik.coincola.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalnevik.coincola.R;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 验证码输入框
 */
@SuppressWarnings("unused")
public class SmsCodeInputLayout extends RelativeLayout {
    /**
     * These are the values read from styleable index 1. init throws IllegalArgumentException for
     * any other value.
     */
    private static final int STYLE_DEFAULT = 0;
    private static final int STYLE_WHITE = 1;
    private static final int STYLE_OTHER = 2;

    /**
     * This is the length of every countdown. With 60, startCountdown emits 61 values and shows 60
     * down to 0.
     */
    private long countdownSeconds = 60;
    /**
     * A value above zero means a countdown is showing. onSendClick then reports STATE_COUNTING
     * instead of starting another one.
     */
    private long remainingSeconds = 0;

    private TextInputEditText validateCodeEdit;
    private TextInputLayout validateCodeLayout;
    private TextView sendCodeView;
    /**
     * This is assigned in onSubscribe and disposed before each new countdown, so only one
     * subscription updates the button text.
     */
    private Disposable countdownDisposable;
    private SmsCodeStateListener stateListener;
    private PhoneNumberProvider phoneNumberProvider;

    public SmsCodeInputLayout(Context context) {
        this(context, null);
    }

    public SmsCodeInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmsCodeInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SmsCodeInputLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * 初始化控件
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        // These defaults apply when the view is created in code without attributes: the default
        // layout and a null hint.
        int styleColor = STYLE_DEFAULT;
        String validateCodeHint = null;
        if (attrs != null) {
            // The attributes are read by raw position, 0 for the hint and 1 for the style. This
            // depends on the attribute order declared in R.styleable.SmsCodeInputLayout.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SmsCodeInputLayout);
            //获取主题
            styleColor = typedArray.getInt(1, STYLE_DEFAULT);
            validateCodeHint = typedArray.getString(0);
            typedArray.recycle();
        }

        //加载主体样式
        switch (styleColor) {
            case STYLE_DEFAULT:
                LayoutInflater.from(context).inflate(R.layout.widget_sms_code, this, true);
                break;
            case STYLE_WHITE:
                LayoutInflater.from(context).inflate(R.layout.widget_sms_code_white, this, true);
                // This background is a selector. onValidateFocusChanged drives it by toggling the
                // selected state.
                setBackgroundResource(R.drawable.selector_edit_bg_white_to_blue);
                break;
            case STYLE_OTHER:
                LayoutInflater.from(context).inflate(R.layout.widget_sms_code_other, this, true);
                break;
            default:
                // An unknown style fails construction, so every style value used in XML must map
                // to one of the three cases.
                throw new IllegalArgumentException("Style color error:" + styleColor);
        }

        //加载组件与事件
        validateCodeEdit = findViewById(R.id.et_validate_code);
        validateCodeLayout = findViewById(R.id.layout_validate_code);
        sendCodeView = findViewById(R.id.tv_sms_code);

        //设置验证码提示
        setValidateCodeHint(validateCodeHint);
        validateCodeEdit.setOnFocusChangeListener(this::onValidateFocusChanged);
        sendCodeView.setOnClickListener(this::onSendClick);
    }

    @NonNull
    public String getValidateCodeText() {
        Editable editable = validateCodeEdit.getText();
        if (editable == null) {
            // Returning an empty string keeps the result non-null for callers.
            return "";
        }
        return editable.toString();
    }

    public void setPhoneNumberProvider(PhoneNumberProvider phoneNumberProvider) {
        // A null provider is ignored, so once a provider is set it cannot be cleared through this
        // method.
        if (phoneNumberProvider != null) {
            this.phoneNumberProvider = phoneNumberProvider;
        }
    }

    public void addValidateCodeWatcher(TextWatcher textWatcher) {
        if (textWatcher != null) {
            // A null watcher is ignored. Watchers are added, never replaced, so repeated calls
            // stack them.
            validateCodeEdit.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Points the user at a code that was refused: the input takes the focus with its text selected.
     */
    public void showInputError() {
        validateCodeEdit.requestFocus();
        validateCodeEdit.selectAll();
    }

    public void performSendClick() {
        sendCodeView.performClick();
    }

    public boolean requestValidateCodeFocus() {
        return validateCodeEdit.requestFocus();
    }

    public void resetCountdown() {
        // Zeroing the count lets the next tap in onSendClick start a fresh countdown. Disposing
        // stops pending ticks from overwriting the text set below.
        remainingSeconds = 0;
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }

        if (sendCodeView != null) {
            sendCodeView.setText(getResources().getString(R.string.register_code_again));
        }
    }

    public void setCodeClickListener(SmsCodeStateListener smsCodeStateListener) {
        this.stateListener = smsCodeStateListener;
    }

    public void setRightViewVisible(int visibility) {
        sendCodeView.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        // 离开窗口时停止倒计时并恢复可发送状态
        setSendState(SmsCodeStateListener.STATE_IDLE);
        super.onDetachedFromWindow();
    }

    public void setSendClickListener(OnClickListener sendClickListener) {
        // This replaces the onSendClick handler set in init. After it, taps no longer consult the
        // provider, the listener or the countdown.
        sendCodeView.setOnClickListener(sendClickListener);
    }

    /**
     * 设置验证码状态
     */
    public void setSendState(int state) {
        // Only the two listed states act. STATE_PHONE_MISSING and any other value leave the view
        // unchanged.
        switch (state) {
            case SmsCodeStateListener.STATE_COUNTING:
                // 还在倒计时状态，为了防止错误，这里停止上一次倒计时
                sendCodeView.setEnabled(false);
                if (countdownDisposable != null) {
                    countdownDisposable.dispose();
                }

                //开始倒计时
                startCountdown();
                break;
            case SmsCodeStateListener.STATE_IDLE:
                sendCodeView.setEnabled(true);
                // resetCountdown also puts the "send again" text on the enabled button.
                resetCountdown();
                break;
            default:
                break;
        }
    }

    public void setValidateCodeHint(@Nullable String validateCodeHint) {
        validateCodeLayout.setHint(validateCodeHint);
        //如果没有开启HintEnabled时直接设置hint
        if (!validateCodeLayout.isHintEnabled()) {
            validateCodeEdit.setHint(validateCodeHint);
        }
    }

    /**
     * 验证码获取焦点时加载不同背景
     */
    private void onValidateFocusChanged(View view, boolean hasFocus) {
        // The view's selected state follows the input's focus, which switches a selector
        // background such as the white style's.
        setSelected(hasFocus);
    }

    /**
     * 点击获取验证码
     */
    @SensorsDataInstrumented
    private void onSendClick(View view) {
        // With no provider, the number stays null, and TextUtils.isEmpty treats that as missing.
        String phone = null;
        if (phoneNumberProvider != null) {
            phone = phoneNumberProvider.getPhoneNumber();
        }
        // Without a listener a tap only records the click event and starts no countdown.
        if (stateListener != null) {
            // remainingSeconds stays above zero until the final tick shows 0, so taps during that
            // time only report STATE_COUNTING.
            if (remainingSeconds > 0) {
                stateListener.onStateChanged(SmsCodeStateListener.STATE_COUNTING);
            } else {
                if (TextUtils.isEmpty(phone)) {
                    stateListener.onStateChanged(SmsCodeStateListener.STATE_PHONE_MISSING);
                } else {
                    if (countdownDisposable != null) {
                        countdownDisposable.dispose();
                    }
                    // This path keeps the button enabled, unlike setSendState(STATE_COUNTING).
                    // Later taps are handled by the remainingSeconds check above.
                    startCountdown();
                    //开始获取验证码
                    stateListener.onStateChanged(SmsCodeStateListener.STATE_IDLE);

                }

            }
        }
        // The click event is recorded on every tap, whichever branch ran.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * 开始验证码倒计时
     */
    private void startCountdown() {
        // 从0开始每秒发射一个数，共countdownSeconds + 1个
        Observable.intervalRange(0, countdownSeconds + 1, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The handle is kept so that resetCountdown, setSendState and onSendClick
                        // can stop this countdown.
                        countdownDisposable = d;
                    }

                    @Override
                    public void onNext(Long num) {
                        // For example, with 60 seconds, num 0 shows 60, num 59 shows 1 and num 60
                        // shows 0, then onComplete follows.
                        remainingSeconds = countdownSeconds - num;
                        sendCodeView.setText(getResources().getString(R.string.verification_countdown_fomat, String.valueOf(remainingSeconds)));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After an error the text keeps its last value, but the zero count lets
                        // the next tap start again.
                        remainingSeconds = 0;
                    }

                    @Override
                    public void onComplete() {
                        // 倒计时结束，恢复可发送状态
                        setSendState(SmsCodeStateListener.STATE_IDLE);
                    }
                });
    }

    //手机号码提供者
    public interface PhoneNumberProvider {
        /**
         * A null or empty result makes a tap report STATE_PHONE_MISSING.
         */
        String getPhoneNumber();
    }

    /**
     * 发送验证码状态监听器
     */
    public interface SmsCodeStateListener {
        /**
         * 空闲，可发送验证码
         */
        int STATE_IDLE = 0;
        /**
         * 正在倒计时
         */
        int STATE_COUNTING = 1;
        /**
         * 未填写手机号
         */
        int STATE_PHONE_MISSING = 2;

        /**
         * Receives one of the STATE_* values from onSendClick.
         */
        void onStateChanged(int state);
    }
}
