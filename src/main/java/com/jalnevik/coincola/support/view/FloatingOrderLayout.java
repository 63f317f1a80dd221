/*
 * Floating pill-shaped button showing an order label, an order count with a "going" label, and a
 * badge, all from an inflated layout. The constructor reads the elevation and colour, inflates the
 * content and starts with a count of zero. Whichever of onAttachedToWindow or onSizeChanged runs
 * first then checks the child count and applies the elevation and a tinted ripple background.
 * setCount drives the empty flag, which decides whether onDraw paints the rounded fill and whether
 * the label pulses. show and hide switch visibility, optionally with scale animations.
 */
package com.jalnevik.coincola.support.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.SystemUtils;

public class FloatingOrderLayout extends FrameLayout {
    /**
     * Guards initLayout so it runs only once, whichever of attach or size change comes first.
     */
    private boolean initialized;
    /**
     * True while the count is zero; onDraw then skips the coloured fill.
     */
    private boolean empty;
    private int color;
    private float elevation;
    /**
     * Reused by onDraw on every pass, so drawing allocates no new shapes.
     */
    private RectF rect;
    private Path path;
    private Animation showAnimation, hideAnimation;
    private TextView otcOrderText, goingText;
    private TextView orderCountText;
    private View badgeView;

    public FloatingOrderLayout(@NonNull Context context) {
        this(context, null);
    }

    public FloatingOrderLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingOrderLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialized = false;
        empty = true;
        rect = new RectF();
        readAttributes(attrs);
        inflateViews(context);
        path = new Path();
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_scale_up);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_scale_down);
    }
    private void initLayout() {
        // The count is taken at first attach or size change, after the inflated content and any
        // children from XML have been added.
        if (getChildCount() > 1) {
            throw new IllegalStateException("Floating Action Layout must have only one direct child");
        }
        initialized = true;
        applyElevation();
        applyBackground();
        requestLayout();
    }

    private void inflateViews(Context context) {
        // Attaching to this adds the inflated content as children right away, so the lookups below
        // find the views inside this layout.
        View rootView = LayoutInflater.from(context).inflate(R.layout.widget_fab_order_menu, this, true);
        otcOrderText = rootView.findViewById(R.id.tv_otc_order);
        goingText = rootView.findViewById(R.id.tv_going);
        orderCountText = rootView.findViewById(R.id.tv_order_count);
        badgeView = rootView.findViewById(R.id.view_badge);
        // Starting at zero sets the empty state and hides the count and its label before the view
        // is shown.
        setCount(0);
    }

    private void applyBackground() {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.fab_circle_bg);
        // mutate gives this view its own drawable state, so the SRC_IN colour filter doesn't tint
        // other users of the same resource.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // The same tinted drawable serves as the ripple mask, keeping the white ripple (alpha 150)
        // inside its shape. The layer draws the fill below the ripple.
        RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(Color.argb(150, 255, 255, 255)), null, drawable);
        setBackground(new LayerDrawable(new Drawable[]{drawable, rippleDrawable}));
    }

    private void applyElevation() {
        ViewCompat.setElevation(this, elevation);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.FloatingActionButton,
                        0, 0);
        // The numbers are positions in the FloatingActionButton styleable. Missing attributes fall
        // back to the default elevation dimension and the accent colour.
        elevation = typedArray.getDimension(8,
                getResources().getDimension(R.dimen.fab_default_elevation));
        color = typedArray.getColor(6,
                ContextCompat.getColor(getContext(),
                        R.color.colorAccent));
        typedArray.recycle();
    }

    //-----------------------------------------------------------------------------------------

    private boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    private void startHideAnimation() {
        // Cancelling the opposite animation first stops a show and a hide from running on the view
        // at the same time.
        showAnimation.cancel();
        startAnimation(hideAnimation);
    }

    private void startShowAnimation() {
        hideAnimation.cancel();
        startAnimation(showAnimation);
    }

    public void hide(boolean animate) {
        if (isShowing()) {
            // With animate false the view simply becomes invisible, and the whole call does
            // nothing when the view is already hidden.
            if (animate) {
                startHideAnimation();
            }
            setVisibility(INVISIBLE);
        }
    }

    public void hideBadge() {
        badgeView.setVisibility(INVISIBLE);
    }

    public void show(boolean animate) {
        if (!isShowing()) {
            if (animate) {
                startShowAnimation();
            }
            setVisibility(VISIBLE);
        }
    }

    public void showBadge() {
        badgeView.setVisibility(VISIBLE);
    }

    public void startPulse() {
        // Fades the order label between 70% and full opacity every 300 ms, back and forth, until
        // stopPulse cancels it. Calling this again replaces the running animation.
        Animation animation = new AlphaAnimation(0.7f, 1.0f);
        animation.setDuration(300);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        otcOrderText.startAnimation(animation);
    }

    public void stopPulse() {
        // Only the animation currently set on the label is cancelled; when none is set, nothing
        // happens.
        if (otcOrderText.getAnimation() != null) {
            otcOrderText.getAnimation().cancel();
        }
    }

    //-----------------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!initialized) {
            initLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height is the radius of the rounded left end.
        float radius = getHeight() / 2.0f;
        if (!empty) {
            path.reset();
            // Worked: for a 120 by 48 view the radius is 24. The arc on the square 0..48 starts at
            // the bottom (90°) and sweeps 180° through the left side to the top. The rect from 24
            // to 120 covers the rest, giving a round left end and a square right end.
            rect.set(0, 0, radius * 2, getHeight());
            path.addArc(rect, 90, 180);
            rect.set(radius, 0, getWidth(), getHeight());
            path.addRect(rect, Path.Direction.CW);

            canvas.clipPath(path);
            // SRC_IN keeps the alpha of what is already drawn inside the clip and replaces its
            // colour with the configured colour.
            canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!initialized) {
            initLayout();
        }
    }

    /**
     * Shows the button at rest, or hides it.
     */
    public void setOrderButtonVisible(boolean visible) {
        // The pulse is stopped first, so a button shown this way stays at rest even if it was
        // pulsing.
        stopPulse();
        if (visible) show(true); else hide(true);
    }

    /**
     * Shows the button pulsing for the orders under way, or hides it.
     */
    public void setOrderButtonActive(boolean active) {
        setOrderButtonVisible(active);
        // The pulse starts after showing, so an active button is visible and pulsing, while
        // inactive hides it with no pulse.
        if (active) startPulse();
    }

    public void setCount(int count) {
        int padding = SystemUtils.dip2px(6);

        // Counts of two digits or more get 4dp vertical padding on top of the 6dp sides.
        if (count >= 10) {
            int vPadding = SystemUtils.dip2px(4);
            orderCountText.setPadding(padding, vPadding, padding, vPadding);
        } else {
            orderCountText.setPadding(padding, 0, padding, 0);
        }
        orderCountText.setText(String.valueOf(count));
        // Zero hides the count and its label and stops the pulse; any other value shows them and
        // starts the pulse. This means setCount also overrides the pulse chosen through
        // setOrderButtonVisible.
        empty = count == 0;
        if (empty) {
            goingText.setVisibility(GONE);
            orderCountText.setVisibility(GONE);
            stopPulse();
        } else {
            goingText.setVisibility(VISIBLE);
            orderCountText.setVisibility(VISIBLE);
            startPulse();
        }
    }
}
