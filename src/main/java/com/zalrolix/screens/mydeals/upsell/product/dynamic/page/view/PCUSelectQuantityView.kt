/*
 * A quantity row that opens a reused count picker dialog when its container is tapped and passes
 * the picked count and text to selectCallback. setQuantity writes the label and stores the raw
 * quantity in the view tag. The click handler reads that tag back as the dialog's starting count.
 * lifecycleOwner must be assigned before the first tap because the handler reads it to choose a
 * fragment manager. If the owner is neither a Fragment nor an AppCompatActivity, no dialog is
 * shown.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.alnoro.wrenda.commonlibrary.data.AppConfig
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.views.SizeAndCountPickerDialog

class PCUSelectQuantityView : LinearLayout {

    companion object {
        val defaultLayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * A single dialog instance serves every tap, so its listener, arguments and title are set
     * again before each show.
     */
    private val quantityDialog: SizeAndCountPickerDialog

    lateinit var lifecycleOwner: LifecycleOwner

    // 回調選中數量(int)和文字(string)
    var selectCallback: ((Int,String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        quantityDialog = SizeAndCountPickerDialog()
        inflate(context, MyDealsResources.LayoutRes.pcu_select_quantity_view, this)
        initView()
    }

    private fun initView() {
        setupClickListener()
    }

    fun setEnable(enable: Boolean) {
        // Only the container and its two text views are toggled. The enabled state of this row
        // itself is left unchanged.
        val container = this.findViewById<LinearLayout>(MyDealsResources.IdRes.choose_quantity_layout)!!
        container.isEnabled = enable
        val chooseQuantityText = this.findViewById<TextView>(MyDealsResources.IdRes.choose_quantity_text)!!
        chooseQuantityText.isEnabled = enable
        val chooseQuantity = this.findViewById<TextView>(MyDealsResources.IdRes.choose_quantity)!!
        chooseQuantity.isEnabled = enable
    }

    private fun setupClickListener() {
        findViewById<LinearLayout>(MyDealsResources.IdRes.choose_quantity_layout)!!.setOnClickListener {
            quantityDialog.setOnResultListener(object : SizeAndCountPickerDialog.OnResultListener{
                override fun onResult(count: Int, size: String) {
                    selectCallback?.invoke(count,size)
                }
            })


            val bundle = Bundle()
            // The tag is whatever setQuantity stored last, so a tag of 3 opens the picker at 3. If
            // setQuantity never ran or stored null, the picker starts at 1.
            val qty =  if (tag != null) {
                tag.toString().toInt()
            }else{
                1
            }
            bundle.putInt("count", qty)
            // type size or count
            bundle.putString("type", "count")
            quantityDialog.arguments = bundle
            quantityDialog.setTitle(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.choose_quantity_title))
            // A Fragment owner shows the dialog through its parent fragment manager, and an
            // activity owner through its support fragment manager.
            if (lifecycleOwner is Fragment) {
                quantityDialog.show((lifecycleOwner as Fragment).parentFragmentManager, "SizeAndCountPickerDialog")
            } else if (lifecycleOwner is AppCompatActivity) {
                quantityDialog.show((lifecycleOwner as AppCompatActivity).supportFragmentManager, "SizeAndCountPickerDialog")
            }
        }
    }

    fun setQuantity(quantity: Int?, config: DynamicProductManager.ProductConfig) {
        // Null or 0 is shown as 1. For example, 3 becomes "3 " plus the plural name, while 1 or
        // any value below 2 takes the singular name.
        val qty =  if (quantity != null && quantity != 0) {
            quantity
        }else{
            1
        }
        var str = qty.toString() + " "
        str += if (qty > 1) {
            config.productNamePlural
        } else {
            config.productNameSingular
        }
        val qtyTextView = findViewById<TextView>(MyDealsResources.IdRes.choose_quantity)!!
        qtyTextView.text = str
        // The tag keeps the caller's original value, not the adjusted qty, so a null quantity
        // leaves the tag null.
        this.tag = quantity
    }
}
