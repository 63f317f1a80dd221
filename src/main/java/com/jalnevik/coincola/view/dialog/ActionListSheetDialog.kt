/*
 * Shows a bottom dialog listing ActionData items in a vertical RecyclerView and hands the tapped
 * item back to the host. showDialog packs the list and tag into the arguments Bundle. onAttach
 * picks the result listener from the parent fragment or activity. initView, called from
 * BaseBottomDialogFragment.onCreateView after onAttach, reads the arguments back and builds the
 * adapter. A tap sends the item and tag to onDialogResult and then dismisses, which also runs any
 * listener given to setOnDismissListener.
 */
package com.jalnevik.coincola.view.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.bean.common.ActionData
import com.jalnevik.coincola.databinding.ChooseAmountBinding

class ActionListSheetDialog<T : Parcelable> : BaseBottomDialogFragment<ChooseAmountBinding>() {

    companion object {
        private const val EXTRA_DATA_LIST = "data_list"
        private const val EXTRA_DIALOG_TAG = "dialog_tag"

        /**
         * Returns the shown instance typed as ActionListSheetDialog<*>, and callers can use it to
         * attach a dismiss listener.
         */
        fun <T : Parcelable> showDialog(
            fragmentManager: FragmentManager,
            dataList: ArrayList<ActionData<T>>,
            tag: String
        ): ActionListSheetDialog<*> {
            // A dialog already registered under the same tag is dismissed and replaced by a new
            // instance, so only one is shown. In both branches the new instance gets the new list.
            var dialog =
                fragmentManager.findFragmentByTag(tag) as? ActionListSheetDialog<*>
            if (dialog == null) {
                dialog = ActionListSheetDialog<T>()
                val bundle = Bundle()
                bundle.putParcelableArrayList(EXTRA_DATA_LIST, dataList)
                bundle.putString(EXTRA_DIALOG_TAG, tag)
                dialog.arguments = bundle
                dialog.show(fragmentManager, tag)
            } else {
                dialog.dismiss()
                val bundle =
                    Bundle().apply {
                        putParcelableArrayList(EXTRA_DATA_LIST, dataList)
                        putString(EXTRA_DIALOG_TAG, tag)
                    }
                dialog = ActionListSheetDialog<T>()
                dialog.arguments = bundle
                dialog.show(fragmentManager, tag)
            }

            return dialog
        }
    }

    /**
     * Set in onAttach, before initView needs it for the item click callback.
     */
    private var onDialogResultListener: OnDialogResultListener<ActionData<T>>? = null
    /**
     * Taken from the arguments, so the host can tell which dialog a result came from when several
     * share one listener.
     */
    private lateinit var tag: String
    private lateinit var dataList: ArrayList<ActionData<T>>
    private var dismissListener: DialogInterface.OnDismissListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onDialogResultListener =
            when {
                // The parent fragment is checked first, so it receives results even when the
                // activity also implements the interface. The casts to ActionData<T> are unchecked
                // because T is erased at runtime.
                parentFragment is OnDialogResultListener<*> -> {
                    parentFragment as OnDialogResultListener<ActionData<T>>
                }

                activity is OnDialogResultListener<*> -> {
                    activity as OnDialogResultListener<ActionData<T>>
                }

                else -> {
                    // Attaching fails unless the parent fragment or the activity implements
                    // OnDialogResultListener.
                    throw Throwable("parentFragment or activity not imp OnSymbolSelectedListener")
                }
            }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including the one that follows an item tap, after the
        // fragment's own dismiss handling.
        dismissListener?.onDismiss(dialog)
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        this.dismissListener = listener
    }

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): ChooseAmountBinding {
        return ChooseAmountBinding.inflate(inflater, container, false)
    }

    override fun initView(binding: ChooseAmountBinding) {
        // Falls back to "ActionSheetDialog" when the arguments hold no tag.
        tag = arguments?.getString(EXTRA_DIALOG_TAG) ?: "ActionSheetDialog"
        // An absent list gives an empty adapter rather than a crash.
        dataList = arguments?.getParcelableArrayList(EXTRA_DATA_LIST) ?: arrayListOf()
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@ActionListSheetDialog.context, LinearLayoutManager.VERTICAL, false)
            adapter = ActionListAdapter {
                // The result is delivered before dismiss(), so the host gets the item while the
                // dialog is still attached.
                onDialogResultListener?.onDialogResult(it, this@ActionListSheetDialog.tag)
                dismiss()
            }.apply {
                setData(this@ActionListSheetDialog.dataList)
            }
        }
    }
}
