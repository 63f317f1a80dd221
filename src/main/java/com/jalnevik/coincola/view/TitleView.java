/*
 * Renders a title bar with a back button, a centre title and optional right-hand text, configured
 * from XML attributes or at runtime. The constructors chain into initAttrs, which inflates the
 * layout and applies the chosen style first. It then applies the individual attributes, so those
 * override the style's defaults. By default the back button calls a public method on the host
 * Context through reflection; setOnBackClickListener replaces that behaviour. The right text view
 * is exposed so callers can add their own handling.
 */
package com.jalnevik.coincola.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TitleView extends RelativeLayout {
    /**
     * Values accepted by setStyle and by the style attribute read at index 5. Any other value
     * makes setStyle do nothing.
     */
    public static final int STYLE_BLUE_GRADIENT = 0;
    public static final int STYLE_GIFT          = 1;
    public static final int STYLE_WHITE         = 2;
    public static final int STYLE_TRANSPARENT   = 3;

    private TextView     titleText;
    private ImageButton  backButton;
    private TextView     rightText;

    public TitleView(Context context) {
        this(context, null);
    }

    /**
     * Turns an absent attribute into an empty string, so setText never receives null.
     */
    private String getStringAttr(TypedArray typedArray, int index){
        String res = typedArray.getString(index);
        if(res == null){
            res = "";
        }
        return res;
    }

    /**
     * Inflation and the view lookups must come first, because setStyle and every attribute below
     * write to these three views.
     */
    private void initAttrs(final Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.view_title, this);
        backButton = (ImageButton) findViewById(R.id.img_tile_left);
        titleText = (TextView) findViewById(R.id.tv_title);
        rightText = findViewById(R.id.title_right_text);

        //读取属性
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TitleView);

        // The style is applied before the other attributes, so an explicit background, title
        // colour, right-text colour or back icon set in XML overrides what the style set.
        int style = arr.getInt(5, STYLE_BLUE_GRADIENT);
        setStyle(style);

        if(arr.hasValue(0)){
            setBackgroundColor(ContextCompat.getColor(context, arr.getResourceId(0, R.color.blue_primary)));
        }

        String title = getStringAttr(arr, 6);
        titleText.setText(title);
        if(arr.hasValue(7)){
            int color = arr.getColor(7, Color.WHITE);
            titleText.setTextColor(color);
        }

        // The right text is made visible only when this attribute is present; an empty value still
        // makes it visible.
        if(arr.hasValue(3)){
            String text = getStringAttr(arr, 3);
            rightText.setVisibility(VISIBLE);
            rightText.setText(text);
        }
        if(arr.hasValue(4)){
            // A colour state list is preferred so that per-state colours work; when none resolves,
            // the single colour is used, with white as the default.
            ColorStateList stateList = arr.getColorStateList(4);
            if(stateList == null){
                rightText.setTextColor(arr.getColor(4, Color.WHITE));
            }else {
                rightText.setTextColor(stateList);
            }
        }

        if(arr.hasValue(1)){
            backButton.setImageResource(arr.getResourceId(1, R.drawable.vector_back_white));
        }

        // 返回按钮通过反射调用宿主Context上的方法，默认为finish
        String backMethod = arr.getString(2);
        // backMethod is copied into a local before arr is recycled at the end, so the listener
        // never reads the recycled array.
        backButton.setOnClickListener(new OnClickListener() {
            private Method method;
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                String name = backMethod;
                if (TextUtils.isEmpty(name)) {
                    name = "finish";
                }
                try {
                    // The resolved Method is cached for later clicks. getMethod finds only public
                    // methods, inherited ones included, on the Context's runtime class. With no
                    // attribute set, an Activity host gets finish() and closes.
                    if (method == null) {
                        method = getContext().getClass().getMethod(name);
                    }
                    method.invoke(getContext());

                } catch (Exception ex1) {
                    // Any other failure, typically no public no-argument method with that name,
                    // falls through to a lookup of name(View), which is invoked with the clicked
                    // view.
                    if (ex1 instanceof InvocationTargetException) {
                        // The method was found and ran but failed; its own failure is rethrown.
                        IllegalStateException ex3 = new IllegalStateException(ex1.getCause());
                        // The click is tracked before each throw as well as at the end, so every
                        // path records it.
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        throw ex3;
                    }
                    try {
                        if (method == null) {
                            method = getContext().getClass().getMethod(name, View.class);
                        }
                        method.invoke(getContext(), v);
                    } catch (Exception ex2) {
                        // If neither signature exists or the call fails, the click crashes with an
                        // IllegalStateException.
                        IllegalStateException ex3 = new IllegalStateException(ex2);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        throw ex3;
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        arr.recycle();
    }

    /**
     * Replaces the reflective listener set in initAttrs, so the back method attribute no longer
     * has any effect.
     */
    public void setOnBackClickListener(View.OnClickListener onClickListener){
        backButton.setOnClickListener(onClickListener);
    }

    public TextView getTitleRightText(){
        return rightText;
    }

    /**
     * STYLE_GIFT also tints the status bar, but only when the Context is an Activity.
     * STYLE_BLUE_GRADIENT changes only the background and the icon, leaving text colours
     * untouched. Unknown values fall through the switch unchanged.
     */
    public void setStyle(int style) {
        switch (style) {
            case STYLE_GIFT:
                if(getContext() instanceof Activity){
                    SystemUtils.setStatusBarColor((Activity) getContext(),
                            ContextCompat.getColor(getContext(), R.color.gift_style));
                }
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gift_style));
                backButton.setImageResource(R.drawable.vector_back_white);
                titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                rightText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.white));
                break;
            case STYLE_WHITE:
                setBackgroundResource(R.color.white);
                backButton.setImageResource(R.drawable.vector_back_black);
                titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
                rightText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
                break;
            case STYLE_TRANSPARENT:
                setBackgroundResource(R.color.transparent);
                backButton.setImageResource(R.drawable.vector_back_white);
                titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                rightText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                break;
            case STYLE_BLUE_GRADIENT:
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_bg_blue_gradient));
                backButton.setImageResource(R.drawable.vector_back_white);
        }
    }


    /**
     * A null or empty text is ignored and the current title stays; otherwise the title is set and
     * forced visible.
     */
    public void setTextCenter(CharSequence text){
        if (!TextUtils.isEmpty(text)){
            titleText.setText(text);
            titleText.setVisibility(View.VISIBLE);
        }
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so inflation and attribute reading run once per
     * instance.
     */
    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }
}
