/*
 * Shows one crypto price at a time in a centred two-line block and rotates through a list of
 * prices on the main thread. Two runnables schedule each other through a shared handler: one shows
 * the next item and queues the hide after 3000 ms, and the other hides the block and queues the
 * next show after 500 ms, so each item takes 3.5 s. Callers set data with setPriceData, then call
 * startCycling, and detaching from the window stops the loop. Visibility changes fade through a
 * layout transition installed on attach.
 */
package com.jalnevik.coincola.ui.home.view;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.jalnevik.coincola.model.network.retrofit.response.otc.CryptoCurrencyPriceResponse;

import java.util.ArrayList;
import java.util.List;

public class HomeOtcMarketView extends RelativeLayout {
    private LinearLayout container;
    private TextView priceView;
    private TextView currencyView;
    private List<CryptoCurrencyPriceResponse> priceList = new ArrayList<>();
    private int currentIndex;
    /**
     * Bound to the main looper so both tasks touch views on the UI thread and can be removed
     * together by stopCycling.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable showNextPriceTask = new Runnable() {
        @Override
        public void run() {
            showNextPrice();
            handler.postDelayed(hideContainerTask, 3000);
        }
    };
    private Runnable hideContainerTask = new Runnable() {
        @Override
        public void run() {
            container.setVisibility(GONE);
            handler.postDelayed(showNextPriceTask, 500);
        }
    };
    private String currency;

    public HomeOtcMarketView(@NonNull Context context) {
        this(context, null, 0);
    }

    public HomeOtcMarketView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeOtcMarketView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void setupLayoutTransition() {
        // The target is null because LayoutTransition sets each animated child as the target; both
        // fades last 500 ms, the same as the gap between a hide and the next show.
        ObjectAnimator appearing = ObjectAnimator.ofFloat(null, "alpha", 0f, 1f);
        appearing.setDuration(500);
        ObjectAnimator disappearing = ObjectAnimator.ofFloat(null, "alpha", 1f, 0f);
        disappearing.setDuration(500);

        LayoutTransition transition = new LayoutTransition();
        transition.setAnimator(LayoutTransition.APPEARING, appearing);
        transition.setAnimator(LayoutTransition.DISAPPEARING, disappearing);
        this.setLayoutTransition(transition);
    }

    private void initViews() {
        // 创建垂直布局容器
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(0, 0, 0, SystemUtils.dip2px(10));

        // 创建上半部分的 TextView
        priceView = new TextView(getContext());
        priceView.setTextColor(getContext().getResources().getColor(R.color.dark_9));
        priceView.setTextSize(10);
        priceView.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(priceView);

        // 创建下半部分的 TextView
        currencyView = new TextView(getContext());
        currencyView.setTextSize(12);
        currencyView.setTextColor(getContext().getResources().getColor(R.color.dark_13));
        currencyView.setGravity(Gravity.CENTER_HORIZONTAL);
        currencyView.setTypeface(Typeface.create("font/dinmitte", Typeface.NORMAL));
        LinearLayout.LayoutParams currencyParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Converts 3 dp to pixels for the gap between the two text lines.
        currencyParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        container.addView(currencyView, currencyParams);

        // 将容器添加到父布局
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(container, params);
    }

    public void showNextPrice() {
        // 获取当前索引的价格数据
        if (priceList.isEmpty()) {
            return;
        }
        // Wraps the index, so with three items an index of 3 becomes 0, and it stays valid after
        // setPriceData swaps in a shorter list.
        currentIndex %= priceList.size(); // 确保索引在列表范围内
        CryptoCurrencyPriceResponse priceItem = priceList.get(currentIndex);
        currentIndex++; // 更新索引

        // 更新视图
        priceView.setText(getContext().getString(R.string.home_otc_price_string, priceItem.crypto_currency));
        // Joins the raw price with the currency given to setPriceData, so a price of 7.12 with
        // currency CNY shows as "7.12 CNY".
        currencyView.setText(priceItem.price + " " + currency);
        // Making the block visible after it was GONE triggers the fade-in transition.
        container.setVisibility(VISIBLE);
    }

    public void setPriceData(List<CryptoCurrencyPriceResponse> priceList, String currency) {
        // A null list leaves both the old list and the old currency in place; otherwise the items
        // are copied into this view's own list.
        if(priceList == null){
            return;
        }
        this.currency = currency;
        this.priceList.clear();
        // Neither restarts nor resets the cycle, and currentIndex is kept, so startCycling must be
        // called for the new data to show.
        this.priceList.addAll(priceList);
    }

    public void startCycling() {
        // Clears pending tasks first so repeated calls never run two interleaved loops.
        stopCycling();
        if (priceList.isEmpty()) {
            return;
        }
        handler.post(showNextPriceTask);
    }

    public void stopCycling() {
        handler.removeCallbacks(showNextPriceTask);
        handler.removeCallbacks(hideContainerTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Installed on attach, so fades apply only once the view is in a window.
        setupLayoutTransition();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes both queued tasks so the handler loop does not keep running after the view
        // leaves the window.
        stopCycling();
    }
}
