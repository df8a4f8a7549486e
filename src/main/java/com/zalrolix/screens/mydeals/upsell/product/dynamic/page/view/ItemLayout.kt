/*
 * Row or column of offer tiles. addItems builds one BaseItemUnit per offer, picks the tile kind
 * from the style's "item_unit_type", binds each tile and hands it to layoutStage to place. Clicks
 * are wired only after all tiles exist. A click marks that tile selected, clears the rest and
 * records checkedPosition, which getCheckedItem and setChecked use.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.UpsellOffer
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig
import org.json.JSONObject

open class ItemLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * All child lookups go through llSize, which points at this layout itself.
     */
    var llSize: LinearLayout = this
    var selectChangedListener: SelectChangedListener? = null
    var selectedClickListener:SelectedClickListener?= null
    /**
     * -1 means nothing is selected; getCheckedItem throws until a tile is picked.
     */
    var checkedPosition = -1

    var addition: JSONObject? = null

    var layoutStage: LayoutStage = DefaultLayoutStage()

    fun setData(priceDatas: List<UpsellOffer>) {
        addItems(priceDatas, null)
    }

    fun addItems(items: List<UpsellOffer>, style: UpsellScreenConfig.UpsellElementStyle?) {

        addition = style?.addition
        // Only "compress" switches the stage; any other value keeps whatever stage is current,
        // including a CompressLayoutStage set by an earlier call.
        addition?.optString("alignment_size")?.let {
            when(it) {
                "compress" -> layoutStage = CompressLayoutStage()
                else -> {}
            }
        }

        llSize.removeAllViews()
        items.forEachIndexed { index, offer ->

            var item = when(addition?.opt("item_unit_type")) {
                "image" -> ImageItemUnit(context)
                "circle_color" -> CircleColorItemUnit(context)
                else -> SquareItemUnit(context)
            }

            item.bind(offer, style)
            layoutItem(index, items.size, item, this)
        }


        // This casts every child to BaseItemUnit, so layoutStage must add each tile directly to
        // this layout.
        bindClickListeners()
    }


    private fun bindClickListeners() {
        val childCount = llSize.childCount
        val container: LinearLayout = llSize
        for (i in 0 until childCount) {
            val unit = container.getChildAt(i) as BaseItemUnit
            unit.setOnClickListener { view: View? ->
                //set the click effect
                val layout: LinearLayout = llSize

                for (i1 in 0 until layout.childCount) {
                    if (unit == layout.getChildAt(i1)) {
                        checkedPosition = i1
                        // A tap on an unselected tile reports onChanged; a tap on the tile that is
                        // already selected reports onClicked instead.
                        if (!unit.checked) {
                            selectChangedListener?.onChanged(unit.info)
                        } else {
                            selectedClickListener?.onClicked(unit.info)
                        }
                        unit.updateSelected(true)

                    } else {
                        (layout.getChildAt(i1) as BaseItemUnit).updateSelected(false)
                    }
                }
            }
        }
    }


    open fun layoutItem(index: Int, total: Int, item: View, parent: ViewGroup) {
        layoutStage.layout(index, total, item, parent)
    }

    fun getCheckedItem(): UpsellOffer? {
        if (getChildAt(checkedPosition) == null) throw NullPointerException("could not get view for checked position")
        return (getChildAt(checkedPosition) as BaseItemUnit).info
    }

     fun setEnable(enable: Boolean) {
        super.setEnabled(enable)
        val layout: LinearLayout = llSize
        for (i in 0 until layout.childCount) {
            layout.getChildAt(i).isEnabled = enable
        }
    }

    fun setChecked(position: Int) {
        // Negative positions are clamped to 0, so setChecked(-3) selects tile 0. performClick then
        // runs that tile's click listener, which fires the listeners and updates every tile's
        // selection.
        checkedPosition = if (position <= 0) 0 else position
        llSize.getChildAt(checkedPosition).performClick()
    }

    fun setSubtitleVisible(visible: Int) {
        val layout: LinearLayout = llSize
        for (i in 0 until layout.childCount) {
            (layout.getChildAt(i) as BaseItemUnit).setSubtitleVisible(visible)
        }
    }

    interface SelectChangedListener {
        fun onChanged(upsellOffer: UpsellOffer?)
    }

    interface SelectedClickListener {
        fun onClicked(upsellOffer: UpsellOffer?)
    }




}
