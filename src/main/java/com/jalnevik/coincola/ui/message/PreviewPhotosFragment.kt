/*
 * A full-screen dialog for paging through the photos a shared view model offers, toggling which
 * ones are selected, and confirming the send. The view model supplies two lists: the pager shows
 * the selectable list, and the horizontal strip shows the live selected list. Toggling the check
 * box updates the photo's `selected` flag, the strip adapter and the view model together. An
 * observer on the selected list then refreshes the send label and whether the strip is shown.
 * Tapping a strip item moves the pager to the matching photo, found by `fileUri`. Create it
 * through `newInstance` so the start position and confirm listener are set.
 */
package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.common.adapter.BrowsePhotoAdapter
import com.jalnevik.coincola.ui.common.adapter.PreviewPhotoSelectAdapter
import com.jalnevik.coincola.ui.message.viewmodel.PhotoPreviewViewModel
import com.jalnevik.coincola.view.ItemClickListener
import com.jalnevik.coincola.view.SpacingItemDecoration
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.PreviewPhotosBinding
import java.util.Locale
import kotlin.jvm.JvmStatic

class PreviewPhotosFragment : DialogFragment() {

    /**
     * Zero-based page to show. It is read from the arguments in `onViewCreated`, and strip taps
     * rewrite it before calling `initPhotosPager`.
     */
    private var previewPosition = 0
    /**
     * Assigned at the start of `initView`; reading it earlier throws.
     */
    private lateinit var selectableList: List<MaterialBean>

    private var browseAdapter: BrowsePhotoAdapter? = null
    private var selectAdapter: PreviewPhotoSelectAdapter? = null

    private var onClickListener: DialogInterface.OnClickListener? = null

    private lateinit var binding: PreviewPhotosBinding

    /**
     * Scoped to the activity, so this dialog and the screen that opened it share one selection
     * state.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity()).get(PhotoPreviewViewModel::class.java)
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_Dialog_Full
    }

    /**
     * Needs `binding` inflated and `previewPosition` already read. The title is one-based, e.g.
     * position 0 of 5 photos reads "1/5".
     */
    fun initView() {
        selectableList = viewModel.getSelectableList()
        // The `!!` requires the selected-list LiveData to already hold a value when the view is
        // built.
        val selectList = viewModel.getSelectedList().value!!
        binding.titleView.setTextCenter("${previewPosition + 1}/${selectableList.size}")
        binding.titleView.setOnBackClickListener { view ->
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        binding.titleView.getTitleRightText().setOnClickListener {
            // The confirm click dismisses the dialog and then forwards the dialog and clicked view
            // id; with no listener it is only tracked.
            if (null != onClickListener) {
                dismiss()
                onClickListener!!.onClick(dialog, it.id)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        updateSendString(selectList)
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.rcSelected.layoutManager = layoutManager
        val decoration = SpacingItemDecoration(SystemUtils.dip2px(8f), 0)
        binding.rcSelected.addItemDecoration(decoration)
        val adapter = PreviewPhotoSelectAdapter(requireContext(), selectList)
        binding.rcSelected.adapter = adapter
        adapter.setItemClickListener(SelectableItemClickListener(adapter, this))
        selectAdapter = adapter

        // The strip is hidden while nothing is selected; `clickSelected` and the observer keep
        // this rule afterwards.
        if (selectList.isNotEmpty()) {
            binding.rcSelected.visibility = View.VISIBLE
        } else {
            binding.rcSelected.visibility = View.GONE
        }
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Keeps the title counter, the check box and the strip highlight in step with the
            // swiped page.
            override fun onPageSelected(position: Int) {
                binding.titleView.setTextCenter("${position + 1}/${selectableList.size}")
                val currentBean = selectableList[position]
                updateSelectedPosition(currentBean)
            }
        })
        // `initPhotosPager` calls `updateSelectedPosition` itself, so the first page's check state
        // and highlight are set without waiting for a page change.
        initPhotosPager()
        binding.cbSelected.setOnClickListener {
            clickSelected()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Acts on the photo on the current pager page. Deselecting updates the flag, the check box,
     * the strip and the view model. Selecting is allowed only while the strip holds fewer than the
     * maximum; e.g. with a maximum of 9 and 9 in the strip, a toast is shown instead.
     */
    private fun clickSelected() {
        val currentBean = selectableList[binding.viewPager.currentItem]
        if (currentBean.selected) {
            currentBean.selected = false
            setSelectedPhoto(false)
            selectAdapter!!.removeItem(currentBean)
            viewModel.removeSelected(currentBean)

            // Hides the strip as soon as the last item is removed.
            if (selectAdapter!!.itemCount == 0) {
                binding.rcSelected.visibility = View.GONE
            }
        } else {
            if (selectAdapter!!.itemCount < viewModel.getMaxCount()) {
                currentBean.selected = true
                setSelectedPhoto(true)
                selectAdapter!!.addItem(currentBean)
                viewModel.addSelected(currentBean)

                binding.rcSelected.visibility = View.VISIBLE
            } else {
                (requireActivity() as BaseActivity).showToast(
                    getString(R.string.common_select_photo_max_count, viewModel.getMaxCount())
                )
            }
        }
    }

    /**
     * The first call creates the pager adapter; later calls, from strip taps, reuse it and reset
     * its list.
     */
    @SuppressLint("NotifyDataSetChanged")
    internal fun initPhotosPager() {
        if (browseAdapter == null) {
            browseAdapter = BrowsePhotoAdapter(requireContext(), selectableList)
            binding.viewPager.adapter = browseAdapter
        } else {
            browseAdapter!!.resetMaterialList(selectableList)
        }
        // A `previewPosition` at or past the end of the list leaves the pager page unchanged.
        if (selectableList.size > previewPosition) {
            binding.viewPager.currentItem = previewPosition
            updateSelectedPosition(selectableList[previewPosition])
        }
    }

    /**
     * Bound to the view lifecycle, so updates stop once the dialog's view is destroyed.
     */
    private fun registerObserver() {
        viewModel.getSelectedList().observe(viewLifecycleOwner, Observer {
            updateSendString(it)
            if (it.isNotEmpty()) {
                binding.rcSelected.visibility = View.VISIBLE
            } else {
                binding.rcSelected.visibility = View.GONE
            }
        })
    }

    @SuppressLint("ResourceType")
    private fun setSelectedPhoto(isSelected: Boolean) {
        binding.cbSelected.isChecked = isSelected
    }

    /**
     * Finds the highlight index as the first selected item with the same `fileUri`; e.g. the third
     * selected photo gives 2. An unselected photo gives -1, which clears the highlight and
     * unchecks the box.
     */
    private fun updateSelectedPosition(photoItem: MaterialBean) {
        if (photoItem.selected) {
            selectAdapter!!.selectedPosition = viewModel.getSelectedList().value?.indexOfFirst {
                it.fileUri == photoItem.fileUri
            }!!
            setSelectedPhoto(true)
        } else {
            selectAdapter!!.selectedPosition = -1
            setSelectedPhoto(false)
        }
    }

    /**
     * The label gets a count suffix, e.g. 2 selected with a maximum of 9 appends "(2/9)". The
     * button is disabled while the list is empty.
     */
    private fun updateSendString(selectList: List<MaterialBean>) {
        var baseString = getString(R.string.otc_trade_chat_send)

        if (selectList.isNotEmpty()) {
            baseString += String.format(Locale.getDefault(), "(%d/%d)", selectList.size, viewModel.getMaxCount())
        }
        binding.titleView.getTitleRightText().isEnabled = selectList.isNotEmpty()
        binding.titleView.getTitleRightText().text = baseString
    }

    /**
     * Holds the fragment so a strip tap can write its `previewPosition` and re-run pager setup.
     */
    class SelectableItemClickListener(
        private val adapter: PreviewPhotoSelectAdapter,
        private val fragment: PreviewPhotosFragment
    ) : ItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            // Tapping the item already highlighted does nothing.
            if (position == adapter.selectedPosition) return

            adapter.selectedPosition = position
            // Converts the strip position into a pager position by matching `fileUri` against the
            // selectable list.
            fragment.previewPosition = fragment.selectableList.indexOfFirst {
                adapter.items[position].fileUri == it.fileUri
            }
            fragment.initPhotosPager()
        }

        override fun onItemLongClick(view: View, position: Int) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PreviewPhotosBinding.inflate(inflater, container, false)
        return binding.getRoot()
    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, `previewPosition` stays 0.
        arguments?.let {
            previewPosition = it.getInt(EXTRA_PREVIEW_POSITION)
        }
        // `initView` must run before `registerObserver`, because the observer writes to views and
        // the adapters that `initView` sets up.
        initView()
        registerObserver()
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    /**
     * 神策埋点 - FragmentTrackHelper
     */
    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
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

    companion object {
        private const val EXTRA_PREVIEW_POSITION = "preview_position"

        @JvmStatic
        fun newInstance(previewPosition: Int, onConfirmListener: DialogInterface.OnClickListener): PreviewPhotosFragment {
            val playerFragment = PreviewPhotosFragment()
            val bundle = Bundle()
            bundle.putInt(EXTRA_PREVIEW_POSITION, previewPosition)
            playerFragment.arguments = bundle
            // The confirm listener is kept only in a field, not in the bundle.
            playerFragment.onClickListener = onConfirmListener
            return playerFragment
        }
    }
}
