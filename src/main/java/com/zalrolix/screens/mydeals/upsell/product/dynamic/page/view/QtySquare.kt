/*
 * Shows a square with a fixed title string and a subtitle of the bound quantity and unit. bindData
 * stores the QtyInfo and renders it. updateQuantity depends on that stored info and throws
 * IllegalStateException if bindData has not run. Enabling or disabling the square also reaches the
 * inflated root and its direct children.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.mydeaslib.binding.SizePickerSquareUnitBinding

class QtySquare(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    lateinit var info: QtyInfo
    val binding: SizePickerSquareUnitBinding

    constructor(context: Context) : this(context, null)

    init {
        binding = SizePickerSquareUnitBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun bindData(info: QtyInfo){
        this.info = info
        binding.title.text = context.resources.getString(MyDealsResources.MyDealsStringIds.qty_square_title)
        // The subtitle joins quantity and unit with one space, so a qty of 2 and a unit of "kg"
        // read "2 kg".
        binding.subtitle.text = "${info.qty} ${info.unit}"
    }

    fun updateQuantity(newQty: Int){
        // bindData must have run first, because updateQuantity copies the existing info and only
        // replaces qty.
        if (this::info.isInitialized) {
            val newInfo = info.copy(qty = newQty)
            info = newInfo
            bindData(newInfo)
        } else {
            throw IllegalStateException("please call bindData(info:QtyInfo) before call this function")
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // 1. enable/disable 根布局 (SizePickerSquareUnitBinding root)
        binding.root.isEnabled = enabled
        // 2. enable/disable 布局 子view (title/subtitle)
        (binding.root as? ViewGroup)?.let { group ->
            for (i in 0 until group.childCount) {
                // Only direct children are toggled. Views nested deeper keep their own enabled
                // state.
                val child = group.getChildAt(i)
                child.isEnabled = enabled
            }
        }
    }


}
