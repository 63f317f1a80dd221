/*
 * Wraps one content view in a FrameLayout and switches between it and empty, loading and error
 * views, so that one state is visible at a time. Every state view sits in one map. The content
 * view is keyed by its view id and the other views by their layout resource id. Each state layout
 * is inflated only when it is first shown. Icon, text and listener settings are kept in fields,
 * applied when the empty or error layout is inflated, and pushed at once into views that already
 * exist. The static wrap helpers put the layout in place of an existing view; when inflated from
 * XML, the first child becomes the content.
 */
package com.jalnevik.coincola.support.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.jalnevik.coincola.R;
import com.jalnevik.coincola.model.network.NoConnectionException;
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException;
import com.jalnevik.coincola.model.network.retrofit.ResponseException;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;
import java.util.Map;

/**
 * 有状态的页面包裹布局.<br/>
 * 类似于 {@link android.widget.ViewFlipper},
 * 但支持只包裹容器子元素(全屏包裹)
 *
 */
public class StatefulLayout extends FrameLayout {
    /**
     * Layout resource ids of the state views; they are also their keys in views, and the
     * constructors always replace the -1 defaults.
     */
    private int emptyLayoutId = -1;
    private int loadingLayoutId = -1;
    private int errorLayoutId = -1;
    /**
     * View id of the content view and its key in views; -1 until a content view is set.
     */
    private int contentId = -1;

    /**
     * Holds the content view and every state view inflated or set so far; showLayout hides all of
     * them before showing one.
     */
    private final Map<Integer, View> views = new HashMap<>();

    private LayoutInflater inflater;
    private OnViewInflatedListener emptyViewListener;
    private OnViewInflatedListener errorViewListener;

    private CharSequence emptyText;
    private CharSequence errorText;
    private CharSequence retryText;

    private int emptyIconResId;
    private int errorIconResId;
    private View.OnClickListener clickListener;
    /**
     * Used only by the error layout's retry button: it forwards the click to clickListener when
     * one is set, then reports the click to the analytics tracker.
     */
    private final View.OnClickListener retryClickListener = new OnClickListener() {
        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    };

    /**
     * Minimum height in pixels for state views inflated after it is set; -1 or 0 leaves their
     * height alone, since only values above 0 are applied.
     */
    private int minContentHeight = -1;

    public StatefulLayout(Context context) {
        this(context, null, R.attr.styleStatefulLayout);
    }

    public StatefulLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.styleStatefulLayout);
    }

    @SuppressWarnings("WeakerAccess")
    public StatefulLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflater = LayoutInflater.from(context);
        // Values missing from the XML and the theme attribute come from
        // R.style.StatefulLayout_Style.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatefulLayout, defStyleAttr, R.style.StatefulLayout_Style);

        // indices into R.styleable.StatefulLayout
        emptyIconResId = a.getResourceId(0, -1);
        emptyText = a.getString(2);
        errorIconResId = a.getResourceId(3, -1);
        errorText = a.getString(5);
        retryText = a.getString(8);
        // Layout ids fall back to the bundled layouts. Icon ids fall back to -1, which the check
        // for values above 0 in getOrInflateView skips.
        emptyLayoutId = a.getResourceId(1, R.layout.stateful_layout_empty);
        loadingLayoutId = a.getResourceId(6, R.layout.stateful_layout_loading);
        errorLayoutId = a.getResourceId(4, R.layout.stateful_layout_error);
        minContentHeight = a.getDimensionPixelSize(7, -1);
        // Recycled only after every attribute has been read.
        a.recycle();
    }

    /**
     * Reads the same attributes as the three-argument constructor, but takes style defaults from
     * the caller's defStyleRes.
     */
    public StatefulLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflater = LayoutInflater.from(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatefulLayout, defStyleAttr, defStyleRes);
        emptyIconResId = a.getResourceId(0, -1);
        emptyText = a.getString(2);
        errorIconResId = a.getResourceId(3, -1);
        errorText = a.getString(5);
        retryText = a.getString(8);
        emptyLayoutId = a.getResourceId(1, R.layout.stateful_layout_empty);
        loadingLayoutId = a.getResourceId(6, R.layout.stateful_layout_loading);
        errorLayoutId = a.getResourceId(4, R.layout.stateful_layout_error);
        minContentHeight = a.getDimensionPixelSize(7, -1);
        a.recycle();
    }

    public interface OnViewInflatedListener {
        void onViewInflated(View view);
    }

    /**
     * Changes the icon only if the layout is already inflated; otherwise the icon id stored by the
     * caller reaches the view at inflation.
     */
    private void setLayoutIcon(int layoutId, int iconViewId, @DrawableRes int iconResId) {
        if (views.containsKey(layoutId)) {
            ImageView iconIv = views.get(layoutId).findViewById(iconViewId);
            if (null != iconIv) {
                iconIv.setImageResource(iconResId);
            }
        }
    }

    /**
     * Returns the cached view, or inflates it with this layout as parent and attachToRoot false,
     * so it gets FrameLayout params, then adds and caches it. Stored icon, text and listener reach
     * the empty and error layouts only here, once, at first inflation.
     */
    private View getOrInflateView(int layoutId) {
        View child;
        if (views.containsKey(layoutId)) {
            child = views.get(layoutId);
        } else {
            child = inflater.inflate(layoutId, this, false);
            if (minContentHeight > 0) {
                child.setMinimumHeight(minContentHeight);
            }
            // A new view starts hidden; only showLayout makes a view visible.
            child.setVisibility(GONE);
            addView(child);
            views.put(layoutId, child);
            if (layoutId == emptyLayoutId) {
                ImageView iconView = child.findViewById(R.id.empty_icon);
                if (null != iconView && emptyIconResId > 0) {
                    iconView.setImageResource(emptyIconResId);
                }
                TextView textView = child.findViewById(R.id.empty_text);
                if (null != textView) {
                    textView.setText(emptyText);
                }
                if (null != emptyViewListener) {
                    emptyViewListener.onViewInflated(child);
                }
            } else if (layoutId == errorLayoutId) {
                ImageView iconView = child.findViewById(R.id.error_icon);
                if (null != iconView && errorIconResId > 0) {
                    iconView.setImageResource(errorIconResId);
                }
                TextView textView = child.findViewById(R.id.error_text);
                if (null != textView) {
                    textView.setText(errorText);
                }
                TextView btn = child.findViewById(R.id.retry_button);
                if (null != btn) {
                    btn.setText(retryText);
                    btn.setOnClickListener(retryClickListener);
                }
                if (null != errorViewListener) {
                    errorViewListener.onViewInflated(child);
                }
            }
        }
        return child;
    }

    /**
     * Drops the cached view so that the next show inflates again from the new layout id.
     */
    private void removeLayoutView(int layoutId) {
        if (views.containsKey(layoutId)) {
            removeView(views.remove(layoutId));
        }
    }

    /**
     * Inflates the target only after the loop has hidden the others; a newly inflated view is
     * added hidden and then made visible here.
     */
    private void showLayout(int layoutId) {
        for (View v : views.values()) {
            v.setVisibility(GONE);
        }
        getOrInflateView(layoutId).setVisibility(VISIBLE);
    }

    /**
     * A view without an id is keyed by View.NO_ID, which is -1.
     */
    private void setContentView(final View child) {
        contentId = child.getId();
        views.put(contentId, child);
    }

    private void setLayoutText(int layoutId, int textViewId, CharSequence text) {
        if (views.containsKey(layoutId)) {
            TextView textView = views.get(layoutId).findViewById(textViewId);
            if (null != textView) {
                textView.setText(text);
            }
        }
    }

    /**
     * Wraps the first child of the activity's content frame. If the activity has no content view
     * yet, that child is null and wrapContentView throws.
     */
    public static StatefulLayout wrapActivityContent(Activity activity) {
        ViewGroup contentWrapper = activity.findViewById(android.R.id.content);
        return wrapContentView(contentWrapper.getChildAt(0));
    }

    /**
     * Puts the new layout at the content view's old index, with its old LayoutParams. The view
     * must leave its parent before it is added to the new layout, since a view has only one
     * parent. onFinishInflate does not run here, so the content keeps its visibility until a show
     * method is called.
     */
    public static StatefulLayout wrapContentView(View contentView) {
        if (contentView == null) {
            throw new RuntimeException("content view can not be null");
        }

        ViewGroup contentViewParent = (ViewGroup) contentView.getParent();
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();

        int contentViewIndex = contentViewParent.indexOfChild(contentView);
        contentViewParent.removeView(contentView);

        StatefulLayout statefulLayout = new StatefulLayout(contentView.getContext());
        contentViewParent.addView(statefulLayout, contentViewIndex, lp);
        statefulLayout.addView(contentView);
        statefulLayout.setContentView(contentView);

        return statefulLayout;
    }

    public static StatefulLayout wrapFragmentContent(Fragment fragment) {
        // Before the fragment has created its view, getView() is null, which makes wrapContentView
        // throw.
        return wrapContentView(fragment.getView());
    }

    /**
     * A new id removes the old cached empty view but does not show anything; the next showEmpty
     * inflates the new layout.
     */
    public StatefulLayout setEmptyLayoutId(@LayoutRes int layoutId) {
        if (emptyLayoutId != layoutId) {
            removeLayoutView(emptyLayoutId);
            emptyLayoutId = layoutId;
        }
        return this;
    }

    public StatefulLayout setEmptyIcon(@DrawableRes int iconResId) {
        emptyIconResId = iconResId;
        setLayoutIcon(emptyLayoutId, R.id.empty_icon, iconResId);
        return this;
    }

    public StatefulLayout setEmptyText(CharSequence text) {
        emptyText = text;
        setLayoutText(emptyLayoutId, R.id.empty_text, text);
        return this;
    }

    /**
     * Only sets text and icon and does not call showError. A no-connection error also sets the
     * network icon; other errors keep the current icon. Response errors get their code appended,
     * so message "Server error" with code 500 becomes "Server error(500)". A JSON mapping error
     * uses a fixed string resource instead of its message.
     */
    public StatefulLayout setError(Throwable throwable) {
        if (throwable instanceof NoConnectionException) {
            setErrorText(throwable.getMessage());
            setErrorIcon(R.drawable.icon_no_network);
        } else {
            String desc = throwable.getMessage();
            if (throwable instanceof ResponseException) {
                desc += "(" + ((ResponseException) throwable).getCode() + ")";
            } else if (throwable instanceof ApiResponseException) {
                desc += "(" + ((ApiResponseException) throwable).getResponseCode() + ")";
            } else if (throwable instanceof JsonMappingException) {
                desc = getContext().getString(R.string.response_parsing_failed);
            }
            setErrorText(desc);
        }

        return this;
    }

    public StatefulLayout setErrorIcon(@DrawableRes int iconResId) {
        errorIconResId = iconResId;
        setLayoutIcon(errorLayoutId, R.id.error_icon, iconResId);
        return this;
    }

    public StatefulLayout setErrorText(CharSequence text) {
        errorText = text;
        setLayoutText(errorLayoutId, R.id.error_text, text);
        return this;
    }

    public StatefulLayout setLoadingLayoutId(@LayoutRes int layoutId) {
        if (loadingLayoutId != layoutId) {
            removeLayoutView(loadingLayoutId);
            loadingLayoutId = layoutId;
        }
        return this;
    }

    /**
     * If the empty view is already inflated, the listener runs on it now; otherwise it runs when
     * the view is inflated.
     */
    public StatefulLayout setEmptyViewListener(OnViewInflatedListener listener) {
        this.emptyViewListener = listener;
        if (null != listener && views.containsKey(emptyLayoutId)) {
            listener.onViewInflated(views.get(emptyLayoutId));
        }
        return this;
    }

    public StatefulLayout setErrorViewListener(OnViewInflatedListener listener) {
        this.errorViewListener = listener;
        if (null != listener && views.containsKey(errorLayoutId)) {
            listener.onViewInflated(views.get(errorLayoutId));
        }
        return this;
    }

    /**
     * Called only by the error layout's retry button.
     */
    public StatefulLayout setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public StatefulLayout setRetryText(CharSequence text) {
        retryText = text;
        setLayoutText(errorLayoutId, R.id.retry_button, text);
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // With no XML children, nothing is set and no state is shown.
        if (getChildCount() == 0) {
            return;
        }

        // Only the first XML child is kept as content; any other children are removed.
        if (getChildCount() > 1) {
            removeViews(1, getChildCount() - 1);
        }

        setContentView(getChildAt(0));

        // The layout preview shows the content; at runtime the layout starts in the loading state.
        if (isInEditMode()) {
            showContent();
        } else {
            showLoading();
        }
    }

    public void showContent() {
        showLayout(contentId);
    }

    public void showEmpty() {
        showLayout(emptyLayoutId);
    }

    public void showError() {
        showLayout(errorLayoutId);
    }

    /**
     * Uses a view built by the caller as the empty state, keyed by its id or a generated one, and
     * replaces the old empty view when the key differs. Stored empty text, icon and listener are
     * not applied to it, because only getOrInflateView applies them. It stays hidden until
     * showEmpty.
     */
    public void setEmptyView(View emptyView) {
        int emptyId = emptyView.getId();
        if (emptyId == -1) {
            emptyId = View.generateViewId();
        }
        if (emptyId == -1 || emptyLayoutId != emptyId) {
            removeLayoutView(emptyLayoutId);
            emptyLayoutId = emptyId;
        }

        views.put(emptyLayoutId, emptyView);
        emptyView.setVisibility(GONE);
        addView(emptyView);
    }

    /**
     * 设置empty, loading, error元素的高度, 若设置该值, 会为每个状态布局都设置此最小高度
     *
     * @param minHeight 最小高度, px为单位
     */
    public void setMinContentHeight(int minHeight) {
        // Already inflated state views keep their current minimum height.
        this.minContentHeight = minHeight;
    }

    public void showLoading() {
        showLayout(loadingLayoutId);
    }
}
