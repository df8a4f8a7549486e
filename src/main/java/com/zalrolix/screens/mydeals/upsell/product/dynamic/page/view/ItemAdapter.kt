/*
 * RecyclerView adapter that shows a list of ItemData as text rows with single selection. Selection
 * lives in each item's isSelected flag rather than in the adapter. Tapping an unselected row
 * clears the first selected item, marks the tapped one, redraws every row and then reports the tap
 * to listener.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrolix.mydeaslib.MyDealsResources

class ItemAdapter(
    private val context: Context,
    var datas: List<ItemData>?
) : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

    fun interface OnItemClickListener {
        fun onItemClick(position: Int, item: ItemData)
    }

    var listener: OnItemClickListener? = null

    public override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ItemViewHolder {
        return inflateHolder(parent, viewType)
    }

    private fun inflateHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(MyDealsResources.LayoutRes.item_option, parent, false)
        return ItemViewHolder(view)
    }

    public override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int
    ) {
        bindHolder(holder, position)
    }

    override fun getItemCount(): Int {
        // A null list shows zero rows, so bindHolder's datas!! is reached only while a list is
        // set.
        return datas?.size ?: 0
    }

    private fun bindHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(datas!![position])
        // The click handler keeps the position it was bound with and reads the item from datas
        // again when tapped.
        holder.itemView.setOnClickListener(View.OnClickListener { v: View? ->
            val current = datas!![position]
            // Tapping the row that is already selected changes nothing and does not call the
            // listener.
            if (current.isSelected) {
                return@OnClickListener
            }
            // Only the first selected item is cleared, so the list stays at one selection as long
            // as it started with at most one.
            val last = datas!!.firstOrNull { it.isSelected }
            last?.isSelected = false
            current.isSelected = true
            // A full refresh rebinds both the old and new rows so their backgrounds follow the new
            // flags.
            notifyDataSetChanged()
            listener?.onItemClick(position, current)
        })
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ItemData) {
            val tv = itemView.findViewById<TextView>(MyDealsResources.IdRes.tv)!!
            tv.text = item.text
            // A selected row gets a fixed tint and any other row gets white, so a recycled holder
            // never keeps a stale colour.
            if (item.isSelected) {
                itemView.findViewById<TextView>(MyDealsResources.IdRes.tv)!!.setBackgroundColor(Color.parseColor("#d0f6f5"))
            } else {
                itemView.findViewById<TextView>(MyDealsResources.IdRes.tv)!!.setBackgroundColor(Color.WHITE)
            }
        }
    }
}
