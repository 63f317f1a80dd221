/*
 * Deprecated panel for page states: loading, error, empty, no network or none. If a custom view is
 * registered for the state, showState hides the built-in wave, icon, text and hint and shows that
 * view, remembering it so the next call hides it. Otherwise showState fills the built-in widgets
 * for the state. A tap anywhere on the panel reports the state shown at that moment to the
 * listener set with setCustomOnClickListener, and to SensorsData click tracking.
 */
package com.jalnevik.coincola.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.jalnevik.coincola.R;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Deprecated
public class LoadingStateView extends LinearLayout {
    /**
     * Built in each constructor and set again on every showState, so the panel stays clickable
     * while shown.
     */
    private View.OnClickListener clickListener;
    private OnStateClickListener customClickListener;
    private WaveView waveView;
    private ImageView stateIcon;
    private TextView stateText, clickText;
    private int state;
    /**
     * Custom views keyed by state; a registered view replaces all the built-in widgets for that
     * state.
     */
    private SparseArray<View> customViews;
    /**
     * The last custom view shown. It is hidden at the start of every showState, including when the
     * new state uses the built-in widgets.
     */
    private View currentView;

    public interface OnStateClickListener {
        void onStateClick(View v, int state);
    }

    public LoadingStateView(Context context) {
        this(context, null);
    }

    public LoadingStateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        clickListener = v -> onInternalClick(v);
        initViews();
    }

    public LoadingStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clickListener = v -> onInternalClick(v);
        initViews();
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LoadingState.STATE_NONE, LoadingState.STATE_LOADING, LoadingState.STATE_ERROR, LoadingState.STATE_EMPTY, LoadingState.STATE_NO_NETWORK})
    public @interface LoadingState {
        int STATE_NONE = 0;
        int STATE_LOADING = 1;
        int STATE_ERROR = 2;
        int STATE_EMPTY = 3;
        int STATE_NO_NETWORK = 4;
    }

    private void attachView(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void initViews() {
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        View.inflate(getContext(), R.layout.view_loading_state, this);
        waveView = findViewById(R.id.wave_view);
        stateIcon = findViewById(R.id.iv_state);
        stateText = findViewById(R.id.tv_state);
        clickText = findViewById(R.id.tv_click_text);
        customViews = new SparseArray<>();
        state = LoadingState.STATE_NONE;
        // Starting in STATE_NONE hides the whole panel until a state is shown.
        showState(state, null);
    }

    @SensorsDataInstrumented
    private void onInternalClick(View v) {
        if (customClickListener != null) {
            // The state passed is the one current at click time, so a handler can tell an error
            // from no network.
            customClickListener.onStateClick(v, state);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public void registerView(@LoadingState int state, View view) {
        // SparseArray.append replaces any view already registered for the same state.
        customViews.append(state, view);
    }

    public void unregisterView(@LoadingState int state) {
        // A view already added as a child stays in the layout; it is hidden only if it was the
        // last one shown.
        customViews.remove(state);
    }

    /**
     * 設定顯示狀態
     * @param state
     * @param text 设置为空时使用默认描述
     */
    public void showState(@LoadingState int state, @Nullable CharSequence text) {
        this.state = state;
        setVisibility(VISIBLE);
        setOnClickListener(clickListener);
        // The text colour is reset on every call, so a colour set from outside lasts only until
        // the next showState.
        stateText.setTextColor(getResources().getColor(R.color.grey_5));
        if (currentView != null) {
            currentView.setVisibility(GONE);
        }
        View customView = customViews.get(state);

        if (customView == null) {
            stateText.setVisibility(VISIBLE);
            switch (state) {
                case LoadingState.STATE_NONE :
                    waveView.setVisibility(GONE);
                    // STATE_NONE hides the panel itself, and the icon and hint keep whatever the
                    // previous state set.
                    setVisibility(GONE);
                    break;
                case LoadingState.STATE_LOADING :
                    waveView.setVisibility(VISIBLE);
                    stateIcon.setVisibility(GONE);
                    clickText.setVisibility(GONE);
                    stateText.setText(R.string.loading);
                    break;
                case LoadingState.STATE_ERROR:
                    waveView.setVisibility(GONE);
                    stateIcon.setVisibility(VISIBLE);
                    clickText.setVisibility(VISIBLE);
                    stateIcon.setImageResource(R.drawable.icon_data_error);
                    stateText.setText(R.string.network_error);
                    break;
                case LoadingState.STATE_EMPTY:
                    waveView.setVisibility(GONE);
                    stateIcon.setVisibility(VISIBLE);
                    clickText.setVisibility(GONE);
                    stateIcon.setImageResource(R.drawable.icon_empty_data);
                    stateText.setText(R.string.no_data);
                    break;
                case LoadingState.STATE_NO_NETWORK:
                    waveView.setVisibility(GONE);
                    stateIcon.setVisibility(VISIBLE);
                    clickText.setVisibility(VISIBLE);
                    stateIcon.setImageResource(R.drawable.icon_no_network);
                    stateText.setText(R.string.not_connected);
                    break;
            }
            // A non-null text replaces the default message after the switch, for any state.
            if (text != null) {
                stateText.setText(text);
            }
        } else {
            waveView.setVisibility(GONE);
            stateIcon.setVisibility(GONE);
            stateText.setVisibility(GONE);
            clickText.setVisibility(GONE);
            // On first use the custom view is added with wrap_content size at the end of the
            // panel; later uses just make it visible again.
            if (indexOfChild(customView) < 0) {
                attachView(customView);
            } else {
                customView.setVisibility(VISIBLE);
            }
            currentView = customView;
        }
    }

    public void setCustomOnClickListener(@Nullable OnStateClickListener listener) {
        this.customClickListener = listener;
    }

    /**
     * 使用默认提示語
     * @param state 状态
     */
    public void setViewState(@LoadingState int state) {
        showState(state, null);
    }
}
