/*
 * A bottom-anchored dialog fragment that shows dataList in a ListView, with each row built by the
 * caller's ItemViewBuilder. The caller hears about clicks through the listener set with
 * setOnBottomSingleDialogListener, which receives the position, the row view and this dialog. Once
 * the list has been laid out, the window is held to at most 60% of the screen height. The listener
 * must be set before onViewCreated runs to receive onDialogViewCreated, while item clicks read it
 * at click time. The lifecycle overrides forward visibility changes to the Sensors Data fragment
 * tracker.
 */
package com.jalnevik.coincola.ui.account.kyc.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.ChooseListDialogBinding

/**
 * 底部单个列表选中 Dialog
 */

class ChooseListDialog<T>(
    context: Context?,
    val dataList: List<T>,
    val onBuildView: ItemViewBuilder<T>?
) : AppCompatDialogFragment() {

    /**
     * The copy the system makes again after a rotation or a restore: the rows and callbacks it was
     * handed are gone, so onCreate closes it.
     */
    constructor() : this(null, emptyList(), null)

    /**
     * Held only in this field, so a re-created fragment starts with it null.
     */
    private var listener: BottomSingleListener<T>? = null
    /**
     * Built once, when the dialog is constructed, and only if a context was passed; with the
     * no-argument constructor it stays null, and the list gets no adapter.
     */
    private var adapter: ChooseListAdapter? = context?.let { ChooseListAdapter(it, dataList) }
    private lateinit var binding: ChooseListDialogBinding


    /**
     * Caps the window height. On a 2000 px display, a decor view 1500 px tall is set to 1200 px,
     * while one 900 px tall is left as it is.
     */
    private fun setHeight() {
        val window = dialog?.window ?: return
        val dm = resources.displayMetrics
        val params = window.attributes

        // This is 0 before the first layout, so the cap only takes hold once the window has been
        // measured, which is why the layout listener drives it.
        val measuredHeight = window.decorView.height
        if (measuredHeight >= (dm.heightPixels * 0.6).toInt()) {
            // 设置最高高度
            params.height = (dm.heightPixels * 0.6).toInt()
        }


        window.attributes = params
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ChooseListDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    @SensorsDataInstrumented
    override fun onPause() {
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        FragmentTrackHelper.trackFragmentResume(this)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        val layoutParams = window.attributes
        // The window is stretched to full width and pinned to the bottom, and its own background
        // is made transparent so that only the inflated layout is drawn.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.BOTTOM
        window.attributes = layoutParams
        window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), android.R.color.transparent)))


    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.listView.adapter = adapter
        // The dialog does not dismiss itself here; the listener receives this dialog so it can
        // decide whether to close it.
        binding.listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, clickedView: View?, position: Int, id: Long ->
                listener?.onItemClick(position, clickedView, this)
                SensorsDataAutoTrackHelper.trackListView(
                    parent,
                    clickedView,
                    position
                )
            }
        listener?.onDialogViewCreated(view, this)
        // Each layout pass of the list runs setHeight again, so the cap follows the rows once they
        // are measured.
        binding.listView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

            setHeight()
        }
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }


    /**
     * Before the dialog exists, dialog is null and this call does nothing.
     */
    fun setCanceledOnTouchOutside(isCanceledOnTouchOutside: Boolean) {
        dialog?.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
    }


    fun setOnBottomSingleDialogListener(listener: BottomSingleListener<T>) {
        this.listener = listener
    }

    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

    /**
     * Inner, so that getView can reach the enclosing dialog's onBuildView.
     */
    inner class ChooseListAdapter(
        val context: Context,
        val items: List<T>
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): T {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            // The row position serves as its id.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Null is passed instead of convertView, so the builder never gets a recycled row and
            // builds every row fresh.
            return onBuildView!!.buildView(position, null, context, parent, items)
        }
    }
}
