/*
 * Bottom-sheet body that lists ItemData rows in a RecyclerView, with cancel and confirm buttons. A
 * row tap records its position and reports it through itemSelectCallback. Confirm then hands that
 * position and row to confirmCallback, or falls back to cancelCallback when nothing was picked.
 * setData replaces the rows and clears the pick.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrolix.mydeaslib.MyDealsResources

class BottomSheetTextPickerContent(context: Context, attributeSet: AttributeSet?): ConstraintLayout(context, attributeSet) {

    constructor(context: Context): this(context, null)

    /**
     * Created in setupRecycler during init, so it is ready before bindListeners attaches its click
     * listener.
     */
    lateinit var adapter: ItemAdapter
    var selectPosition: Int? = null
    var selectListener: SelectListener? = null

    init {
        inflate(context, MyDealsResources.LayoutRes.bottom_sheet_text_picker, this)
        setupRecycler()
        bindListeners()
    }

    fun setData(datas: List<ItemData>) {
        adapter.datas = datas
        // Clearing the pick stops a stale position from indexing into the new list on confirm.
        selectPosition = null
        adapter.notifyDataSetChanged()
    }

    private fun setupRecycler() {
        adapter = ItemAdapter(context, null)
        val layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(MyDealsResources.IdRes.rv)!!.adapter = adapter
        findViewById<RecyclerView>(MyDealsResources.IdRes.rv)!!.layoutManager = layoutManager
    }

    private fun bindListeners() {
        adapter.listener = (object : ItemAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, item: ItemData) {
                selectPosition = position
                // The row is read back from adapter.datas by position rather than taken from the
                // item argument.
                selectListener?.itemSelectCallback?.invoke(position, adapter.datas!![position]!!)
            }
        })

        findViewById<TextView>(MyDealsResources.IdRes.tv_cancel)!!.setOnClickListener {
            selectListener?.cancelCallback?.invoke()
        }

        findViewById<TextView>(MyDealsResources.IdRes.tv_confirm)!!.setOnClickListener {
            if (selectPosition == null) {
                selectListener?.cancelCallback?.invoke()
            }
            else {
                selectListener?.confirmCallback?.invoke(selectPosition!!, adapter.datas!![selectPosition!!]!!)
            }
        }
    }

    /**
     * All three callbacks default to null and each is invoked with ?., so any one left out is
     * simply skipped.
     */
    class SelectListener(val itemSelectCallback: ((position: Int, data: ItemData) -> Unit)? = null, val confirmCallback: ((position: Int, data: ItemData) -> Unit)? = null, val cancelCallback: (() -> Unit)? = null)
}
