/*
 * Tracks whether a fragment is the page currently selected in its enclosing ViewPager2, and
 * reports changes through onFirstVisible, called once per view, and onVisibleChanged. Visibility
 * is checked again when the view is created, when it is attached to the pager, on each page
 * selection and on resume, and is dropped on pause. Changes cascade to child fragments of the same
 * type, and a child can't become visible while its parent of this type is hidden. onDestroyView
 * unregisters the page callback and resets the flags, so a recreated view is treated as first
 * visible again.
 */
package com.jalnevik.coincola.support.base

import android.os.Bundle
import android.view.View
import androidx.core.view.doOnAttach
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.jalnevik.coincola.R

/**
 * 自定义支持PageFragment与ViewPager2的生命周期绑定
 */
abstract class ViewPager2BindingFragment<VB : ViewBinding> : BaseBindingFragmentDelegate<VB>() {
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    private var isFirstVisible = true //是否尚未首次可见

    protected var rootView: View? = null //根布局
    var isFragmentVisible = false //片段目前是否可见
        private set
    private var hasViewCreated = false

    /*
     * Fragment首次可见时调用
     */
    protected open fun onFirstVisible() { //数据懒加载
    }

    /**
     * onResume时调用可见，onPause时调用不可见
     * @param isVisible 可见返回true，否则返回false
     */
    protected open fun onVisibleChanged(isVisible: Boolean) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasViewCreated = false
        isFragmentVisible = false
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        this.rootView = rootView
        hasViewCreated = true
        initView(rootView, savedInstanceState)
        // A page's view joins its pager only after onViewCreated, so the callback is registered,
        // and the visibility checked again, once the view is attached.
        rootView.doOnAttach {
            // Skips the work if onDestroyView has already run by the time the view attaches.
            if (hasViewCreated) {
                setupPageChangeCallback()
                checkVisibility()
            }
        }
        //监听Fragment的onResume和onPause事件
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // The first visibility is left to the checks in onViewCreated and on attach; later
                // resumes check again, since onPause hid the page.
                if (!isFirstVisible) {
                    checkVisibility()
                }
            }

            override fun onPause(owner: LifecycleOwner) {
                if (isFragmentVisible) {
                    dispatchUserVisibleHint(false)
                }
            }
        })
        checkVisibility() //处理Fragment首次可见的逻辑
    }

    protected abstract fun initView(rootView: View?, savedInstanceState: Bundle?)


    /**
     * 查找ViewPager2实例
     */
    private fun findViewPager(): ViewPager2? {
        //从父fragment查找
        var fragment: Fragment? = this
        // Walks this fragment and its ancestors; the first whose view has a ViewPager2 as an
        // ancestor view wins.
        while (fragment != null) {
            val view = fragment.view
            var parent = view?.parent //寻找与自己有关的ViewPager2
            while (parent != null && parent !is ViewPager2) {
                parent = parent.parent
            }
            if (parent is ViewPager2) {
                return parent
            }
            fragment = fragment.parentFragment
        }
        //从Activity查找--针对非Fragment中的ViewPager2
        var viewPager2: ViewPager2? = null
        // Falls back to a view with id viewPager in the host activity, for pagers not inside any
        // fragment; without a host activity it returns null.
        if (activity != null) {
            viewPager2 = requireActivity().findViewById(R.id.viewPager)
        }
        return viewPager2
    }

    /**
     * 获取Fragment在ViewPager2中的位置，ViewPager2是一个继承自ViewGroup的容器类实例
     */
    private fun getFragmentPosition(): Int {
        // The position is the adapter position of the pager item whose view holds this fragment's
        // view.
        val viewPager2 = findViewPager() ?: return -1

        val recyclerView = viewPager2.getChildAt(0) as? RecyclerView ?: return -1
        var child: View? = view
        // Climbs from this fragment's view up to the direct child of the pager's RecyclerView; if
        // the view is not inside it, the result is -1.
        while (child != null && child.parent !== recyclerView) {
            child = child.parent as? View
        }

        return if (child != null) recyclerView.getChildAdapterPosition(child) else -1
    }

    /**
     * 设置ViewPager2页面变化监听器
     */
    private fun setupPageChangeCallback() {
        val viewPager2 = findViewPager()
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            // Any page selection checks this page again, so both the newly selected page and the
            // previously selected one update themselves.
            override fun onPageSelected(position: Int) {
                checkVisibility()
            }
        }
        if (viewPager2 != null) {
            viewPager2.registerOnPageChangeCallback(pageChangeCallback!!)
        }
    }

    /**
     * 检查Fragment可见性
     */
    private fun checkVisibility() {
        if (!hasViewCreated) {
            return
        }
        val viewPager2 = findViewPager()
        if (viewPager2 == null) {
            return
        }
        val currentItem = viewPager2.currentItem
        val fragmentPosition = getFragmentPosition()
        // Example: with currentItem 2, a page at position 2 becomes visible and one at position 1
        // becomes hidden; a position of -1 never matches, so such a page is treated as hidden.
        if (currentItem == fragmentPosition && !isFragmentVisible) {
            dispatchUserVisibleHint(true)
        } else if (currentItem != fragmentPosition && isFragmentVisible) {
            dispatchUserVisibleHint(false)
        }
    }

    /**
     * 父Fragment是否不可见
     */
    private val isParentInvisible: Boolean
        get() {
            val parentFragment = parentFragment
            if (parentFragment is ViewPager2BindingFragment<*>) {
                val fragment = parentFragment
                // A parent that is hidden or has no view counts as invisible; a parent of any
                // other type never blocks.
                return !fragment.isFragmentVisible || !fragment.hasViewCreated
            }
            return false
        }


    /**
     * 分发可见性变化事件
     */
    private fun dispatchUserVisibleHint(isVisible: Boolean) {
        //当前Fragment布局状态与父Fragment不一致，以父Fragment为主，即使设置了visible
        if (isVisible && isParentInvisible) {
            return
        }
        // Repeated calls with the same state are ignored, so callbacks fire only on real changes.
        if (isFragmentVisible == isVisible) {
            return
        }

        // Set before the children are notified, so their isParentInvisible check already sees this
        // fragment as visible.
        isFragmentVisible = isVisible
        if (isVisible) {
            if (isFirstVisible) {
                isFirstVisible = false
                onFirstVisible()
            }
            onVisibleChanged(true)
            dispatchChildVisibleState(true)
        } else {
            // Hiding notifies the children first and this fragment last, the reverse of the order
            // used when showing.
            dispatchChildVisibleState(false)
            onVisibleChanged(false)
        }
    }

    /**
     * 分发子Fragment可见性状态
     */
    private fun dispatchChildVisibleState(isVisible: Boolean) {
        val fragmentManager = childFragmentManager
        val fragments = fragmentManager.fragments
        for (child in fragments) {
            if (child is ViewPager2BindingFragment<*>) {
                val childFragment = child
                // Children whose view does not exist yet are skipped; they check their own
                // visibility once their view is created.
                if (childFragment.hasViewCreated) {
                    childFragment.dispatchUserVisibleHint(isVisible)
                }
            }
        }
    }

    /**
     * 清理资源
     */
    override fun onDestroyView() {
        //移除ViewPager2页面变化监视器
        if (pageChangeCallback != null) {
            val viewPager2 = findViewPager()
            if (viewPager2 != null) {
                viewPager2.unregisterOnPageChangeCallback(pageChangeCallback!!)
            }
        }
        pageChangeCallback = null
        super.onDestroyView()

        hasViewCreated = false
        isFragmentVisible = false
        // Resetting this lets onFirstVisible run again for the next view.
        isFirstVisible = true
        rootView = null
    }
}
