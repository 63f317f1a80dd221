/*
 * A bottom tab bar that pairs each tab view with a Fragment class and swaps those fragments inside
 * a container view. Tabs are added with addTab. Before restoreState or setCurrentTab, selectTab
 * needs a FragmentManager and a container id, and clicks need the tab-selected listener. A
 * selection hides the current fragment and shows the target, creating it by reflection the first
 * time. setCurrSelectedTabByTag then restyles the old and new tabs. currentTag names the fragment
 * on screen; saveState stores it so restoreState can select it again.
 */
package com.jalnevik.coincola.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnevik.coincola.R;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Navigate Tab Bar
 */
public class MainNavigateTabBar extends LinearLayout {

    /**
     * Bundle key under which saveState stores the selected fragment tag.
     */
    private final static String STATE_KEY = "com.jalnevik.coincola.view.MainNavigateTabBar";


    /**
     * One-entry lookup used by checkAppCompatTheme to test that the theme defines colorPrimary.
     */
    private static final int[] ATTRS = new int[]{
            R.attr.colorPrimary
    };

    private FragmentManager fragmentManager;


    private OnTabSelectedListener tabSelectedListener;

    /**
     * True between attach and detach; clicks are ignored while it is false.
     */
    private boolean attached = false;
    /**
     * Tag of the fragment now shown and highlighted; null until the first selection.
     */
    private String currentTag;

    /**
     * Tag read from a saved Bundle. It is cleared once a matching tab is found and kept otherwise,
     * so a later restoreState call can try it again.
     */
    private String restoredTag;
    /**
     * Index of the selected tab in tabHolders; it starts at 0, which restoreState falls back to.
     */
    private int selectedIndex;
    private int frameLayoutId;
    private float tabTextSize;
    private ColorStateList tabTextColor;
    private ColorStateList selectedTabTextColor;

    private List<ViewHolder> tabHolders;

    public MainNavigateTabBar(Context context) {
        this(context, null);
    }

    public MainNavigateTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainNavigateTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        // Styleable values are read by position: 0 into frameLayoutId as a resource id, 1 as the
        // selected text colour, 2 as the text colour, 3 as the text size in pixels.
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.MainNavigateTabBar, 0, 0);
        ColorStateList textColor = a.getColorStateList(2);
        ColorStateList selectedTextColor = a.getColorStateList(1);
        tabTextSize = a.getDimensionPixelSize(3, 0);
        frameLayoutId = a.getResourceId(0, 0);
        a.recycle();

        // With no text colour set, dark_secondary is used. With no selected colour set, the
        // theme's colorPrimary is used instead.
        this.tabTextColor = textColor == null ? AppCompatResources.getColorStateList(context, R.color.dark_secondary) : textColor;
        if (selectedTextColor != null) {
            this.selectedTabTextColor = selectedTextColor;
        } else {
            checkAppCompatTheme(context);
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            // resourceId is non-zero when colorPrimary refers to a colour resource, which may be a
            // selector; otherwise data holds the raw colour.
            this.selectedTabTextColor = value.resourceId != 0
                    ? AppCompatResources.getColorStateList(context, value.resourceId)
                    : ColorStateList.valueOf(value.data);
        }
        tabHolders = new ArrayList<>();
    }

    /**
     * Throws when the theme has no colorPrimary, so the fallback above does not read an unresolved
     * attribute.
     */
    private void checkAppCompatTheme(Context context) {
        TypedArray a = context.obtainStyledAttributes(MainNavigateTabBar.ATTRS);
        boolean failed = !a.hasValue(0);
        a.recycle();
        if (failed) {
            throw new IllegalArgumentException("You need to use a Theme.AppCompat theme "
                    + "(or descendant) with the design library.");
        }
    }


    /**
     * 隐藏未被选择的选项卡的Fragment
     *
     * @param ft
     * @param tag
     * @return 返回是否为当前选中的
     */
    private boolean hideCurrentFragment(FragmentTransaction ft, String tag) {
        // Returns true when the tag is already current, and the caller then skips the whole
        // switch. With no current tag there is nothing to hide. Clearing menu visibility and the
        // user-visible hint tells the hidden fragment it is off screen.
        if (TextUtils.equals(tag, currentTag)) {
            return true;
        }
        if (TextUtils.isEmpty(currentTag)) {
            return false;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(currentTag);
        if (fragment != null && !fragment.isHidden()) {
            ft.hide(fragment);
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return false;
    }

    @SensorsDataInstrumented
    private void onTabClicked(final ViewHolder holder, final View view) {
        // The listener can veto the switch by returning false. Clicks before attach or after
        // detach do nothing, but tracking still runs for every click.
        if (attached && tabSelectedListener.onTabSelected(holder)) {
            selectTab(holder);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    private Fragment createFragment(String tag) {
        for (ViewHolder holder : tabHolders) {
            if (TextUtils.equals(tag, holder.tag)) {
                try {
                    // Finds the holder by tag and instantiates its class through a public
                    // no-argument constructor; any reflection failure is logged and null is
                    // returned.
                    return (Fragment) Class.forName(holder.fragmentClass.getName()).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return null;
    }


    /**
     * Record for one tab: its position, fragment class, tag, icon parameters and inflated views.
     */
    public static class ViewHolder {
        public int index;
        public Class<? extends Fragment> fragmentClass;
        public String tag;
        public TabParam param;
        public ImageView icon;
        public TextView titleView;
        public View badgeView;
    }


    private void selectTab(ViewHolder holder) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (holder == null || holder.tag == null) {
            return;
        }
        // The old index and tag are kept so a failed commit can restore the previous selection and
        // highlight.
        int oldIndex = selectedIndex;
        String oldTag = currentTag;
        selectedIndex = holder.index;

        if (hideCurrentFragment(ft, holder.tag)) {
            return;
        }
        // The highlight moves before the commit; the catch below moves it back if the commit or
        // the pending execution throws.
        setCurrSelectedTabByTag(holder.tag);
        Fragment fragment = fragmentManager.findFragmentByTag(holder.tag);
        if (fragment == null) {
            fragment = createFragment(holder.tag);
            ft.add(frameLayoutId, fragment, holder.tag);
        } else {
            ft.show(fragment);
        }

        try {
            ft.commit();
            // executePendingTransactions runs the commit now, so the fragment is already added or
            // shown when its visibility flags are set.
            fragmentManager.executePendingTransactions();
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        } catch (Exception e) {
            selectedIndex = oldIndex;
            setCurrSelectedTabByTag(oldTag);
            e.printStackTrace();
        }

    }


    private void setCurrSelectedTabByTag(String tag) {
        if (TextUtils.equals(currentTag, tag)) {
            return;
        }
        // One pass updates both tabs: the holder with the old tag gets its normal icon and colour,
        // and the one with the new tag gets the selected icon and colour.
        for (ViewHolder holder : tabHolders) {
            if (TextUtils.equals(currentTag, holder.tag)) {
                holder.icon.setImageResource(holder.param.iconRes);
                holder.titleView.setTextColor(tabTextColor);
            } else if (TextUtils.equals(tag, holder.tag)) {
                holder.icon.setImageResource(holder.param.iconSelectedRes);
                holder.titleView.setTextColor(selectedTabTextColor);
            }
        }
        currentTag = tag;
    }

    public void addTab(@NonNull Class<? extends Fragment> fragmentClass, @NonNull TabParam tabParam) {

        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.main_navigate_tab_view, null);
        itemView.setFocusable(true);
        ViewHolder holder = new ViewHolder();
        // The index is the count of registered tabs, so it matches the holder's position in
        // tabHolders.
        holder.index = tabHolders.size();
        holder.fragmentClass = fragmentClass;
        // The tag is the class simple name, so tabs built from the same fragment class share one
        // tag and one fragment instance.
        holder.tag = fragmentClass.getSimpleName();
        holder.param = tabParam;
        holder.icon = itemView.findViewById(R.id.tab_icon);
        holder.titleView = itemView.findViewById(R.id.tab_title);
        holder.badgeView = itemView.findViewById(R.id.view_badge);
        holder.titleView.setText(tabParam.title);
        // A size of 0, meaning the attribute was not set, keeps the layout's own text size.
        if (tabTextSize != 0) {
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
        }
        if (tabTextColor != null) {
            holder.titleView.setTextColor(tabTextColor);
        }
        if (tabParam.iconRes > 0) {
            holder.icon.setImageResource(tabParam.iconRes);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        // Only a tab with both icons is made clickable and registered; otherwise it is shown but
        // can never be selected.
        if (tabParam.iconRes > 0 && tabParam.iconSelectedRes > 0) {
            itemView.setOnClickListener(view -> onTabClicked(holder, view));
            tabHolders.add(holder);
        }
        // Weight 1 spreads the tabs evenly across the bar.
        addView(itemView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
    }

    public ViewHolder getTab( int index) {
        // The index refers to registered tabs only.
        return tabHolders.get(index);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoredTag = savedInstanceState.getString(STATE_KEY);
        }
        ViewHolder found = null;
        // A saved tag selects its tab. With no tag, or no registered tab with that tag, the tab at
        // selectedIndex is selected. For example, a Bundle holding the second tab's tag sets
        // selectedIndex to 1.
        if (!TextUtils.isEmpty(restoredTag)) {
            int index = 0;
            for (ViewHolder holder : tabHolders) {
                if (TextUtils.equals(restoredTag, holder.tag)) {
                    found = holder;
                    selectedIndex = index;
                    restoredTag = null;
                    break;
                }
                index++;
            }
        }
        if (found == null) {
            found = tabHolders.get(getSelectedIndex());
        }
        selectTab(found);
    }

    public void saveState(Bundle outState) {
        // The tag is stored rather than the index, so restoring matches by fragment class name.
        outState.putString(STATE_KEY, currentTag);
    }

    public int getCurrentTab() {
        return selectedIndex;
    }

    public void setCurrentTab(int index) {
        // Indexes outside the registered tabs are ignored.
        if (index < 0 || index >= tabHolders.size()) {
            return;
        }
        selectedIndex = index;
        selectTab(tabHolders.get(index));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;

        // A container id is required once the bar is attached; it can come from XML or from
        // setFrameLayoutId before attach.
        if (frameLayoutId == 0) {
            throw new RuntimeException("mFrameLayoutId Cannot be 0");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        attached = false;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setFrameLayoutId(int frameLayoutId) {
        this.frameLayoutId = frameLayoutId;
    }

    public void setOnTabSelectListener(OnTabSelectedListener tabSelectListener) {
        this.tabSelectedListener = tabSelectListener;
    }

    public void setSelectedTabTextColor(ColorStateList selectedTabTextColor) {
        this.selectedTabTextColor = selectedTabTextColor;
    }

    public void setTabTextColor(ColorStateList tabTextColor) {
        this.tabTextColor = tabTextColor;
    }

    public void setSelectedTabTextColor(int selectedTabTextColor) {
        this.selectedTabTextColor = ColorStateList.valueOf(selectedTabTextColor);
    }

    public void setTabTextColor(int tabTextColor) {
        this.tabTextColor = ColorStateList.valueOf(tabTextColor);
    }

    public static class TabParam {
        int iconRes;
        int iconSelectedRes;
        String title;

        public TabParam(int iconRes, int iconSelectedRes, String title) {
            super();
            this.iconRes = iconRes;
            this.iconSelectedRes = iconSelectedRes;
            this.title = title;
        }
    }

    public interface OnTabSelectedListener {
        /**
         * 是否切换选项
         *
         * @param holder
         * @return
         */
        boolean onTabSelected(ViewHolder holder);
    }
}
