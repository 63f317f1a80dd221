/*
 * A bottom sheet that turns a list of GenderBean passed in its arguments into one TextView row per
 * entry inside actionLayout. create puts the list into the arguments bundle and the click listener
 * into a field. When a row is tapped, the listener receives the view and the row's index, and the
 * sheet then dismisses. The rows are built in onViewCreated, after onCreateView has set the
 * binding.
 */
package com.jalnevik.coincola.ui.account.kyc.dialog

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.GenderBean
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment
import com.jalnevik.coincola.view.OnItemClickListener
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.jalnevik.coincola.databinding.GenderChooseBinding

class GenderChooseDialog : BaseBottomSheetDialogFragment() {
    private lateinit var binding: GenderChooseBinding
    private var onItemClickListener: OnItemClickListener? = null

    companion object {

        private const val EXTRA_DATA = "gender_list"


        fun create(
            data: ArrayList<GenderBean>,
            onItemClickListener: OnItemClickListener
        ): GenderChooseDialog {
            val args = Bundle().apply {
                putParcelableArrayList(EXTRA_DATA, data)
            }
            return GenderChooseDialog().apply {
                arguments = args
                // The listener lives only in this field and not in the bundle, so a re-created
                // sheet has none, and its rows get no click handlers.
                this.onItemClickListener = onItemClickListener
            }
        }


    }


    private fun initView(){
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // If the list is missing, the method returns before any rows or click handlers are added.
        val list = arguments?.getParcelableArrayList<GenderBean>(EXTRA_DATA)?: return

        list.forEach {
            val bean = it
            val text = TextView(context)
            text.text = bean.name
            text.textSize = 14f
            text.setTextColor(ContextCompat.getColor(text.context, R.color.dark_primary))
            // The padding is 8 dp on the left, 18 dp on the top, 0 on the right and 18 dp on the
            // bottom, converted with the display density; at density 2.0 this gives 16, 36, 0 and
            // 36 px.
            text.setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, text.resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, text.resources.displayMetrics).toInt(),0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, text.resources.displayMetrics).toInt())
            binding.actionLayout.addView(text, params)

        }

        if (onItemClickListener != null) {
            // The index passed is the child's position within actionLayout, counting every child
            // the layout holds at this point.
            binding.actionLayout.children.forEachIndexed { index, view ->
                view.setOnClickListener {
                    // Here the listener runs before the dismiss, so the sheet is still showing
                    // when it is called.
                    onItemClickListener!!.onItemClick(it, index)
                    dismiss()

                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
            }
        }

    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = GenderChooseBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
       // This must come after onCreateView, because it reads the binding created there.
       initView()
    }
}
