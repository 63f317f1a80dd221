/*
 * Keeps a reference to the host activity between onAttach and onDetach, but only when that host is
 * a BaseActivity, and forwards toast and loading-dialog calls to it; while detached, or under
 * another kind of activity, those calls do nothing.
 */
package com.jalnevik.coincola.support.base

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trello.rxlifecycle3.components.support.RxFragment

@Deprecated("")
open class BaseFragment : RxFragment() {
    private var activity: BaseActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseActivity) {
            activity = context
        }
    }

    open val fragmentLayout: Int
        get() = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A fragmentLayout of -1 means no layout was given, so the superclass builds the view;
        // otherwise the layout is inflated without attaching it to the container.
        return if (fragmentLayout == -1) {
            super.onCreateView(inflater, container, savedInstanceState)
        } else inflater.inflate(fragmentLayout, container, false)
    }

    fun show(message: CharSequence?) {
        if (TextUtils.isEmpty(message)) {
            return
        }
        if (activity != null) {
            activity!!.showToast(message)
        }
    }

    fun showLoadingDialog() {
        if (activity != null) {
            activity!!.showLoadingDialog()
        }
    }

    fun dismissLoadingDialog() {
        if (activity != null) {
            activity!!.dismissLoadingDialog()
        }
    }

    override fun onDetach() {
        activity = null
        super.onDetach()
    }
}
