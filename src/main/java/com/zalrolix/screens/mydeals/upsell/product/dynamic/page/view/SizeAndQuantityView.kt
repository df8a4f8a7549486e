/*
 * Row that holds an item picker (binding.size) and a quantity square (binding.qty), arranged by
 * Mode. bind picks the mode from the style's "mode" key or from the data, binds the children it
 * needs, then registers a one-shot global layout listener that sizes or hides children once real
 * widths exist. qtySquare and itemLayout are lateinit and are assigned only in bindQtySquare and
 * bindItemLayout, which each mode runs before its listener uses them. The listener is kept in a
 * field so a later bind can remove one that has not fired yet.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.mydeaslib.binding.SizeAndQuantitySquareBinding
import com.zalrolix.screens.mydeals.upsell.UpsellOffer
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

class SizeAndQuantityView : LinearLayout {

    val binding: SizeAndQuantitySquareBinding =
        SizeAndQuantitySquareBinding.inflate(LayoutInflater.from(context), this, true)

    enum class Mode {
        ITEM_QTY,
        QTY,
        ITEM;

        companion object {
            /**
             * "qty" maps to QTY, "size" to ITEM, and any other key, including null, to ITEM_QTY.
             */
            fun fromKey(key: String?): Mode {
                return when (key) {
                    "qty" -> QTY
                    "size" -> ITEM
                    else -> ITEM_QTY
                }
            }
        }
    }

    /**
     * Set by each layout helper and removed at the start of bind, so a rebind before layout never
     * leaves two listeners racing.
     */
    var globalLayoutChangeListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private lateinit var qtySquare: QtySquare
    private lateinit var itemLayout: ItemLayout

    var viewParam: UpsellScreenConfig.UpsellElementStyle? = null
    var itemList: List<UpsellOffer> = mutableListOf()
    var mode: Mode = Mode.QTY

    constructor(context: Context) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
    }

    @JvmOverloads
    fun bind(
        itemList: List<UpsellOffer>?,
        qtyInfo: QtyInfo?,
        viewParam: UpsellScreenConfig.UpsellElementStyle? = null
    ) {
        this.viewParam = viewParam
        globalLayoutChangeListener?.let { binding.root.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        // A null list keeps the list from the previous bind.
        itemList?.let { this@SizeAndQuantityView.itemList = it }

        val unitType = viewParam?.addition?.optString("mode")
        // Only an absent or empty "mode" falls back to deciding from the data.
        this.mode = if (unitType.isNullOrEmpty()) {
            resolveMode(itemList, qtyInfo)
        } else {
            Mode.fromKey(unitType)
        }

        when (mode) {
            // ITEM_QTY and QTY need qtyInfo, so a null qtyInfo throws in those modes.
            Mode.ITEM_QTY -> applyItemQtyLayout(qtyInfo!!)
            Mode.QTY -> applyQtyOnlyLayout(qtyInfo!!)
            Mode.ITEM -> showItemOnly()
        }
    }

    private fun resolveMode(
        itemList: List<UpsellOffer>?,
        qtyInfo: QtyInfo?
    ): Mode {
        // This checks the list passed in, not the retained one, so bind(null, ...) resolves as if
        // there were no items.
        val hasItem = !itemList.isNullOrEmpty()
        val canShowQty = findViewById<QtySquare>(MyDealsResources.IdRes.qty)!! != null

        return when {
            // A non-empty list gives ITEM_QTY once the qty view is found, and an empty or null
            // list gives QTY.
            hasItem && canShowQty -> Mode.ITEM_QTY
            hasItem -> Mode.ITEM
            else -> Mode.QTY
        }
    }

    private fun applyItemQtyLayout(qtyInfo: QtyInfo) {
        bindItemLayout()
        bindQtySquare(qtyInfo)

        // Widths are read inside onGlobalLayout because width is 0 before the first layout pass,
        // and the listener removes itself after one run.
        globalLayoutChangeListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                applyItemQtyWidths(itemList)
                binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutChangeListener)
    }

    // The quantity square takes one equal share of the row, the item layout takes what is left.
    private fun applyItemQtyWidths(itemList: List<UpsellOffer>) {
        val margin = DeviceUtils.dp2px(10f)
        val count = itemList.size

        // Example: width 1000 px, margin 30 px, two offers: 1000 - 90 = 910, unitWidth = 910 / 3 =
        // 303 (integer division), itemWidth = 1000 - 60 - 303 - divider width.
        val itemUnitWith = width - margin * (count + 1)
        val unitWidth = itemUnitWith / (count + 1)
        val itemWidth = width - margin * 2 - unitWidth - findViewById<View>(MyDealsResources.IdRes.size_qty_divider)!!.width

        val layoutParams = qtySquare.layoutParams as LayoutParams
        layoutParams.width = unitWidth
        qtySquare.layoutParams = layoutParams

        val itemLayoutParams = itemLayout.layoutParams as LayoutParams
        itemLayoutParams.width = itemWidth
        itemLayout.layoutParams = itemLayoutParams
    }

    private fun showItemOnly() {
        bindItemLayout()

        globalLayoutChangeListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                hideQtySquare()
                binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutChangeListener)
    }

    private fun hideQtySquare() {
        // Hiding the quantity side lets the item layout fill the row with no side margins, and
        // updateViewLayout applies the new params.
        binding.qty.visibility = GONE
        binding.sizeQtyDivider.visibility = GONE
        var params = itemLayout.layoutParams as LayoutParams
        params.width = LayoutParams.MATCH_PARENT
        params.leftMargin = 0
        params.rightMargin = 0
        binding.root.updateViewLayout(itemLayout, params)
    }

    private fun applyQtyOnlyLayout(qtyInfo: QtyInfo) {
        bindQtySquare(qtyInfo)

        globalLayoutChangeListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                hideItemLayout()
                binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutChangeListener)
    }

    private fun hideItemLayout() {
        // Mirror of hideQtySquare: the quantity square takes the full width with zero side
        // margins.
        binding.size.visibility = GONE
        binding.sizeQtyDivider.visibility = GONE
        var params = qtySquare.layoutParams as LayoutParams
        params.width = LayoutParams.MATCH_PARENT
        params.leftMargin = 0
        params.rightMargin = 0
        binding.root.updateViewLayout(qtySquare, params)
    }

    private fun bindItemLayout() {
        itemLayout = binding.size
        // An empty list hides the picker and its divider and adds no items.
        if (itemList.isEmpty()) {
            itemLayout.visibility = View.GONE
            binding.sizeQtyDivider.visibility = View.GONE
        } else {
            itemLayout.visibility = View.VISIBLE
            binding.sizeQtyDivider.visibility = View.VISIBLE
            itemLayout.setEnable(true)
            itemLayout.addItems(itemList, viewParam)
        }
    }

    private fun bindQtySquare(qtyInfo: QtyInfo) {
        qtySquare = binding.qty
        // Set to VISIBLE on each bind because an earlier ITEM bind may have left it GONE.
        qtySquare.visibility = View.VISIBLE
        qtySquare.bindData(qtyInfo)
    }

}
