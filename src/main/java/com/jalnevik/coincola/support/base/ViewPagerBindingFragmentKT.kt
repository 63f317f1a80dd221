/*
 * Tracks whether a ViewBinding fragment inside a ViewPager, or one shown and hidden by a fragment
 * manager, is really visible to the user, and turns that into onFirstVisible and onVisibleChanged
 * callbacks. Every path (onViewCreated, onResume, onPause, onHiddenChanged and setUserVisibleHint)
 * goes through dispatchUserVisibleHint. That method drops repeated states, holds back a "visible"
 * while a parent of this type is invisible, and passes each change on to child fragments of this
 * type. initView always runs inside onViewCreated, before any visibility callback.
 */
package com.jalnevik.coincola.support.base

import android.os.Bundle
import android.view.View
import androidx.viewbinding.ViewBinding

/**
 * ViewBinding的ViewPager内fragment基类
 */
abstract class ViewPagerBindingFragmentKT<VB : ViewBinding> : BaseBindingFragmentDelegate<VB>() {
    /**
     * Set in onViewCreated; while it is null, setUserVisibleHint ignores hints.
     */
    protected var rootView: View? = null

    /**
     * Fragment的View加载完毕的标记
     */
    private var hasViewCreated = false

    /**
     * 对用户第一次可见
     */
    private var isFirstVisible = false

    /**
     * 对用户是否可见
     */
    var isFragmentVisible = false
        /**
         * Parents read this on their children, and children read it on their parent, so its value
         * must follow the real on-screen state.
         */
        private set

    /**
     * 初始化View
     */
    abstract fun initView(view: View?, savedInstanceState: Bundle?)

    /**
     * 视图第一次对用户可见时回调
     */
    protected open fun onFirstVisible() {
    }

    /**
     * 视图对用户是否可见
     */
    protected open fun onVisibleChanged(isVisible: Boolean) {
    }

    /**
     * 父Fragment为本类型且对用户不可见或其View尚未创建时返回true
     */
    private val isParentInvisible: Boolean
        private get() {
            val parentFragment = parentFragment
            val parent =
                if (parentFragment is ViewPagerBindingFragmentKT<*>) parentFragment else null
            // With no parent of this type the result is false, so a top-level fragment is never
            // held back.
            return parent != null && (!parent.isFragmentVisible || !parent.hasViewCreated)
        }

    //region生命周期方法-----------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasViewCreated = false
        isFragmentVisible = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        initView(view, savedInstanceState)
        // Marked here so that the first successful "visible" dispatch after the view exists fires
        // onFirstVisible.
        isFirstVisible = true
        hasViewCreated = true

        // Hints that ViewPager sent before the view existed were only stored, so they are applied
        // here once the view is ready.
        if (!isHidden && userVisibleHint) {
            dispatchUserVisibleHint(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hasViewCreated = false
        // A recreated view gets onFirstVisible again.
        isFirstVisible = true
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Repeated hidden flags are absorbed by the same-state check in dispatchUserVisibleHint.
        dispatchUserVisibleHint(!hidden)
    }

    override fun onResume() {
        super.onResume()
        // While isFirstVisible is still true, the first showing is left to onViewCreated or to a
        // parent's dispatch; this branch only restores visibility after a pause.
        if (!isFirstVisible && !isHidden && !isFragmentVisible && userVisibleHint) {
            dispatchUserVisibleHint(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Going to the background marks the page invisible, and onResume undoes it.
        if (isFragmentVisible && userVisibleHint) {
            dispatchUserVisibleHint(false)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // ViewPager can call this before attach or view creation, and the hint is then picked up
        // in onViewCreated.
        if (rootView == null || !isAdded || !hasViewCreated) {
            return
        }
        if (isVisibleToUser && !isFragmentVisible) {
            dispatchUserVisibleHint(true)
        } else if (!isVisibleToUser && isFragmentVisible) {
            dispatchUserVisibleHint(false)
        }
    }
    //endregion

    /**
     * 统一处理用户是否可见的逻辑
     */
    private fun dispatchUserVisibleHint(isVisible: Boolean) {
        // 如果当前可见，父Fragment还不可见，就直接返回
        if (isVisible && isParentInvisible) {
            // The parent pushes "true" to this fragment through dispatchChildVisibleState once it
            // becomes visible itself.
            return
        }

        // 去重逻辑判断
        if (isFragmentVisible == isVisible) {
            return
        }
        isFragmentVisible = isVisible
        if (isVisible) {
            // Order matters: onFirstVisible runs before onVisibleChanged(true), and then the
            // children are shown. When hiding, the children go first and this fragment goes last.
            if (isFirstVisible) {
                isFirstVisible = false
                onFirstVisible()
            }
            onVisibleChanged(true)
            dispatchChildVisibleState(true)
        } else {
            dispatchChildVisibleState(false)
            onVisibleChanged(false)
        }
    }

    /**
     * 向已创建View且未隐藏的子Fragment分发可见状态
     */
    private fun dispatchChildVisibleState(visible: Boolean) {
        val childFragmentManager = childFragmentManager
        val fragments = childFragmentManager.fragments
        if (fragments.isEmpty()) {
            return
        }
        // Children that are hidden, have a false hint or have no view yet are skipped; they catch
        // up through their own onViewCreated.
        for (child in fragments) {
            if (child is ViewPagerBindingFragmentKT<*>
                && !child.isHidden() && child.getUserVisibleHint()
            ) {
                if (child.hasViewCreated) {
                    child.dispatchUserVisibleHint(visible)
                }
            }
        }
    }
}
