/*
 * Gives BaseFragment subclasses a single visible-or-not state, kept in isFragmentVisible, for
 * fragments inside pagers, hide/show transactions and nested fragments. onViewCreated,
 * setUserVisibleHint, onHiddenChanged, onPause and onResume all call dispatchUserVisibleHint. That
 * method drops unchanged states, blocks showing under a hidden parent of this type and calls
 * onFirstVisible once per view. It then calls onVisibleChanged and forwards the state to eligible
 * child fragments.
 */
package com.jalnevik.coincola.support.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public abstract class ViewPagerFragment extends BaseFragment {

    /**
     * This holds the view passed to onViewCreated. It is non-null only once a view has been
     * created, which setUserVisibleHint checks.
     */
    protected View rootView;

    //是否视图准备完成
    private boolean hasViewCreated;
    //标识fragment是否可见
    private boolean isFragmentVisible;

    //是否第一次可见
    private boolean isFirstVisible;

    private void dispatchChildVisibleState(boolean visible) {
        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (!fragments.isEmpty()) {
            for (Fragment child : fragments) {
                // A child must be this type, not hidden, hinted visible and already have its view
                // before it is told.
                if (child instanceof ViewPagerFragment && !child.isHidden() && child.getUserVisibleHint()) {
                    ViewPagerFragment fragment = (ViewPagerFragment) child;
                    if (fragment.hasViewCreated) {
                        // fragment中传递
                        fragment.dispatchUserVisibleHint(visible);
                    }
                }
            }
        }
    }

    /**
     * 分发显示与隐藏fragment中的内容
     */
    private void dispatchUserVisibleHint(boolean visible) {
        //父Fragment不可见时不显示
        if (visible && isParentInvisible()) {
            // Showing under an invisible parent is deferred until the parent becomes visible and
            // dispatches to its children.
            return;
        }
        //可见状态未改变
        if (isFragmentVisible == visible) {
            // Because repeated states stop here, onVisibleChanged only ever alternates between
            // true and false.
            return;
        }

        //重置标识
        isFragmentVisible = visible;
        // On show the parent reacts before its children. On hide the children go first, so a child
        // is never visible while its parent is hidden.
        if (visible) {
            //处理显示状态
            if (isFirstVisible) {
                isFirstVisible = false;
                onFirstVisible();
            }
            onVisibleChanged(true);
            dispatchChildVisibleState(true);
        } else {
            //处理隐藏状态下的事件
            dispatchChildVisibleState(false);
            onVisibleChanged(false);
        }
    }

    /**
     * 判断当前父类是否不可见
     */
    private boolean isParentInvisible() {
        // Only a parent of this type is checked. A parent of any other type counts as
        // visible here.
        Fragment parent = getParentFragment();
        if (!(parent instanceof ViewPagerFragment)) {
            return false;
        }
        ViewPagerFragment parentFragment = (ViewPagerFragment) parent;
        // The parent counts as invisible while it is hidden or before its view exists.
        return parentFragment != null && (!parentFragment.isFragmentVisible || !parentFragment.hasViewCreated);
    }

    /**
     * 初始化视图
     */
    public abstract void initView(View rootView, @Nullable Bundle savedInstanceState);

    /**
     * 用户是否可见
     */
    public boolean isFragmentVisible() {
        return isFragmentVisible;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasViewCreated = false;
        // Nothing is reported visible until a view exists.
        isFragmentVisible = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hasViewCreated = false;
        // A recreated view counts as new, so onFirstVisible fires again on its first showing.
        isFirstVisible = true;
    }

    /**
     * 第一次可见的事件
     */
    protected void onFirstVisible() {
    }

    /**
     * 隐藏状态改变的方法-例如：解决手动hide(),show()的问题
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding through a transaction always reports invisible. Showing still passes the parent
        // check and the repeat guard.
        if (hidden) {
            dispatchUserVisibleHint(false);
        } else {
            dispatchUserVisibleHint(true);
        }
    }

    /**
     * 当前可见状态改变的事件，用户可见和不可见都会调用到的事件
     */
    protected void onVisibleChanged(boolean isVisible) {
    }

    /**
     * setUserVisibleHint方法在生命周期执行方法之前执行，所以获取视图ID为空
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // 只有当isVisibleToUser状态改变才需要执行
        // 如果isFragmentVisible=true && isVisibleToUser=true，那么说明fragment状态已经初始化过了
        if (rootView == null || !isAdded() || !hasViewCreated) {
            // A hint that arrives before attachment or view creation is only stored. onViewCreated
            // reads it through getUserVisibleHint.
            return;
        }
        if (isVisibleToUser && !isFragmentVisible) {
            dispatchUserVisibleHint(true);
        } else if (!isVisibleToUser && isFragmentVisible) {
            dispatchUserVisibleHint(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing hides only a fragment currently visible to the user. Pages the pager keeps off
        // screen are already invisible.
        if (isFragmentVisible && getUserVisibleHint()) {
            dispatchUserVisibleHint(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming re-shows only a fragment that was shown earlier in this view's life and is
        // still shown and hinted visible.
        if (!isFirstVisible && !isHidden() && !isFragmentVisible && getUserVisibleHint()) {
            dispatchUserVisibleHint(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // initView completes before visibility is tracked, so callbacks can rely on the views it
        // prepares.
        initView(view, savedInstanceState);
        isFirstVisible = true;
        // This is set before dispatching, because children and isParentInvisible read it through
        // this fragment.
        hasViewCreated = true;

        //如果当前Fragment没有隐藏，并且可见状态，显示
        if (!isHidden() && getUserVisibleHint()) {
            dispatchUserVisibleHint(true);
        }
    }

}
