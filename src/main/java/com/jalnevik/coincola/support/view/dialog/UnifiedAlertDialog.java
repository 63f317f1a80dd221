/*
 * Builds and shows a prompt dialog from one inflated layout. Builder collects text, listeners,
 * message alignment, a style and an optional custom view, and create() passes itself to the
 * private constructor. The constructor runs initView, then create() shows the dialog at once.
 * initView chooses which close and cancel controls appear for the style, fills in the title,
 * message and confirm button, swaps in the custom view when one is given, and caps the height of
 * the scroll area. The dismiss listener detaches the custom view again so the same view can be
 * handed to a later dialog.
 */
package com.jalnevik.coincola.support.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.jalnevik.coincola.support.view.scroll.MaxHeightScrollView;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UnifiedAlertDialog extends AlertDialog {
    /**
     * Read by initView, and read again by the button handlers, which look up the listener fields
     * on each click.
     */
    private Builder builder;


    @Retention(RetentionPolicy.SOURCE)
    public @interface StyleType {
        int STYLE_GENERAL = 0; //通用
        int STYLE_SPECIAL = 1; //特例
        int STYLE_RTL = 2; //按钮RTL
    }


    private LinearLayout contentLayout;

    private void initButtonRtlStyleView(View view) {
        // Setting RTL on the root makes descendants that follow layout direction lay out from
        // right to left; everything else matches the general style.
        ViewCompat.setLayoutDirection(view, ViewCompat.LAYOUT_DIRECTION_RTL);
        initGeneralStyleView(view);
    }

    private void initGeneralStyleView(View view) {
        ImageView ivClose = view.findViewById(R.id.iv_close);
        ivClose.setVisibility(View.GONE);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        // A button appears only when a listener is set, so text passed without a listener is
        // ignored. A click passes the view id as the which argument and does not dismiss the
        // dialog.
        if (builder.negativeListener == null) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(builder.negativeText);
            btnCancel.setOnClickListener((v) -> {
                builder.negativeListener.onClick(UnifiedAlertDialog.this, v.getId());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
        }


    }

    /**
     * The close icon is the only control here that dismisses the dialog by itself: it dismisses
     * first, then calls the negative listener if one was set.
     */
    private void initSpecialStyleView(View view) {
        //特殊视图仅仅有个关闭按钮，取消按钮不展示
        ImageView ivClose = view.findViewById(R.id.iv_close);
        ivClose.setVisibility(View.VISIBLE);
        ivClose.setOnClickListener((v) -> {
            dismiss();
            if (builder.negativeListener != null) {
                builder.negativeListener.onClick(UnifiedAlertDialog.this, v.getId());
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.GONE);
    }

    private void initView() {
        View view = getLayoutInflater().inflate(R.layout.dilaog_prompt_alert, null);
        setView(view);
        // The back key always cancels; builder.cancelable, set through setCancelable2, only
        // controls taps outside the dialog.
        setCancelable(true);
        setCanceledOnTouchOutside(builder.cancelable);
        // A style value outside the three constants matches no case, so neither the close icon nor
        // the cancel button is touched and both keep their layout defaults.
        switch (builder.style) {
            case UnifiedAlertDialog.StyleType.STYLE_SPECIAL:
                initSpecialStyleView(view);
                break;
            case StyleType.STYLE_GENERAL:
                initGeneralStyleView(view);
                break;
            case StyleType.STYLE_RTL:
                initButtonRtlStyleView(view);
                break;
        }

        //标题
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        if (TextUtils.isEmpty(builder.title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(builder.title);
        }

        //内容
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvContent.setText(builder.message);
        tvContent.setGravity(builder.gravity);
        // LinkMovementMethod makes clickable spans in the message react to taps; plain strings
        // skip it.
        if (builder.message instanceof Spannable) {
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        }

        //确定按钮
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        if (builder.positiveListener == null) {
            btnOk.setVisibility(View.GONE);
        } else {
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setText(builder.positiveText);
            btnOk.setOnClickListener((v) -> {
                builder.positiveListener.onClick(UnifiedAlertDialog.this, v.getId());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
        }

        contentLayout = view.findViewById(R.id.ll_content);
        if (builder.contentView != null) {
            // A View can have only one parent, so the view is detached from any earlier container
            // before it is added; otherwise addView would throw IllegalStateException.
            if (builder.contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) (builder.contentView.getParent())).removeView(builder.contentView);
            }
            contentLayout.addView(builder.contentView);
            //设置内容视图时，无需要内容控件占位
            tvContent.setVisibility(View.GONE);
        }

        MaxHeightScrollView msvContent = view.findViewById(R.id.sl_content);
        int[] screen = SystemUtils.getScreenDisplay(getContext());
        // Caps the scroll area at two thirds of the second value from getScreenDisplay; for
        // example, 1920 gives 1280 after integer division.
        msvContent.setMaxHeight(screen[1] * 2 / 3);
        setOnDismissListener((dialog) -> {
            if (builder.contentView != null) {
                contentLayout.removeView(builder.contentView);
            }
        });

    }


    private UnifiedAlertDialog(Context context, Builder builder) {
        super(context);
        this.builder = builder;
        initView();
    }

    /**
     * The defaults are the general style, a centred message, outside taps that cancel, and no
     * title or buttons.
     */
    public static class Builder {
        private Context context;


        private String positiveText;
        private String negativeText;
        private CharSequence title;
        private CharSequence message;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;


        private int gravity;
        private boolean cancelable;
        @StyleType
        private int style;
        private View contentView;


        public Builder(Context context) {
            this.style = StyleType.STYLE_GENERAL;
            this.cancelable = true;
            this.gravity = Gravity.CENTER;
            this.context = context;
        }


        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        /**
         * 点击外部是否可取消
         */
        public Builder setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }


        public Builder setContentView(View view) {
            contentView = view;
            return this;
        }

        public Builder setMessage(@StringRes int resId) {
            message = context.getString(resId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setNegativeButton(@StringRes int resId, final OnClickListener listener) {
            this.negativeText = context.getString(resId);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, final OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }


        public Builder setPositiveButton(@StringRes int resId, final OnClickListener listener) {
            this.positiveText = context.getString(resId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text,  final OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * 默认无标题
         */
        public Builder setTitle(@StringRes int resId) {
            this.title = context.getString(resId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }


        /**
         * Returns a dialog that is already showing.
         */
        public UnifiedAlertDialog create() {
            UnifiedAlertDialog dialog = new UnifiedAlertDialog(context, this);
            dialog.show();
            return dialog;
        }
    }
}
