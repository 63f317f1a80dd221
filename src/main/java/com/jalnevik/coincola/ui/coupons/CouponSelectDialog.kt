package com.jalnevik.coincola.ui.coupons

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.jalnevik.coincola.R

/**
 * A list to pick one row from, the checked row marked; a tap closes it with that row's index.
 */
class CouponSelectDialog(
    context: Context,
    private val rows: List<String>,
    private val checked: Int,
    private val onPicked: (Int) -> Unit
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.coupon_choose)
        val list = ListView(context)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, rows)
        list.setItemChecked(checked, true)
        list.setOnItemClickListener { _, _, position, _ ->
            dismiss()
            onPicked(position)
        }
        setContentView(list)
    }
}
