package com.jalnevik.coincola.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ActionMenu

/**
 * A list of ActionMenu labels at the bottom of the screen; picking one calls the item click
 * listener and closes the dialog.
 */
class ActionMenuDialog(context: Context) : Dialog(context, R.style.AppTheme_Dialog_Bottom) {

    private val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
    private val list = ListView(context).apply { setBackgroundResource(android.R.color.white) }
    private var listener: AdapterView.OnItemClickListener? = null

    init {
        list.adapter = adapter
        list.setOnItemClickListener { parent, view, position, id ->
            listener?.onItemClick(parent, view, position, id)
            dismiss()
        }
        setContentView(list)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** A frame given as the content (a layout of the caller's) holds the list. */
    override fun setContentView(view: View) {
        super.setContentView(view)
        if (view !== list && view is ViewGroup && list.parent == null) view.addView(list)
    }

    fun setItems(items: List<ActionMenu<*>>) {
        adapter.clear()
        adapter.addAll(items.map { it.name.orEmpty() })
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        this.listener = listener
    }
}
