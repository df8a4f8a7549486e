/*
 * Builds a page cell that offers size choices, a quantity picker, or both, for the first product
 * of the session's current order. createView makes the view and then runs onShow, which gathers
 * that product's offers and, for some unit types, attaches layout JSON to each one from the
 * style's "addition" options. It then binds the offers to the view and wires size listeners or
 * quantity observers according to the view's mode. Offers are changed in place (visibility, price
 * mode, quantity label, layout data) before they are bound.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.image.ImageUtils
import com.zalrolix.screens.mydeals.upsell.UpsellSession
import com.zalrolix.screens.mydeals.upsell.UpsellOffer
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.ItemLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.ProductNames
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.QtyInfo
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.QtySquare
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.SizeAndQuantityView
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig
import com.zalrolix.ui.toVisibility

class SizeAndQuantitySection(properties: PageCell.Properties) : PageCell(properties) {

    /**
     * Set only by createView; onShow and the bind helpers read it, so they throw if they run
     * before createView.
     */
    lateinit var sizeAndQuantityView: SizeAndQuantityView

    /** The cell's style, and the "addition" options that name its unit type. */
    private val uiParam get() = properties.style
    /**
     * Both getters read properties again on each access, so they follow whatever style is current.
     */
    private val itemJson get() = uiParam?.addition

    private class QtyEnabledObserver(private val square: QtySquare) : Observer<Boolean> {
        override fun onChanged(enabled: Boolean) {
            square.isEnabled = enabled
        }
    }

    private class QtyCountObserver(private val square: QtySquare) : Observer<Int> {
        override fun onChanged(count: Int) {
            square.updateQuantity(count)
        }
    }

    /**
     * The view must be assigned before onShow runs, because onShow binds into it.
     */
    override fun createView(model: Any?, layout: LinearLayout?): View {
        sizeAndQuantityView = SizeAndQuantityView(fragment.activity as Context)
        onShow()
        return sizeAndQuantityView
    }

    /**
     * Both observers are registered with the fragment as owner and push enabled state and count
     * into the same quantity square that the fragment is given.
     */
    private fun bindQtyObservers() {
        val square = sizeAndQuantityView.binding.qty
        fragment.setQuantityPickerView(square)
        viewModel.qtyEnabled.observe(fragment, QtyEnabledObserver(square))
        viewModel.quantity.observe(fragment, QtyCountObserver(square))
    }

    /**
     * Reports a user's click on a size and expects a non-null offer.
     */
    class SizeClickListener(private val fragment: DynamicFragment) : ItemLayout.SelectedClickListener {
        override fun onClicked(selectedItem: UpsellOffer?) {
            fragment.onSizeSelected(selectedItem!!.title, selectedItem.quantity, selectedItem.code)
        }
    }

    /**
     * Reports a change of checked size, including the one made when the saved selection is
     * restored, and expects a non-null offer.
     */
    class SizeSelectListener(private val fragment: DynamicFragment) : ItemLayout.SelectChangedListener {
        override fun onChanged(selectedItem: UpsellOffer?) {
            fragment.selectSize(selectedItem!!.title, selectedItem.quantity, selectedItem.code)
        }
    }

    private fun bindSizeSelection(fragment: DynamicFragment) {
        val itemLayout = sizeAndQuantityView.binding.size
        val list = buildItemList()
        if (list.isNotEmpty()) {
            // This is -1 when no offer's code matches the selected product's sku, and it is passed
            // to setChecked unchanged.
            val selectedItemIndex = list.indexOfFirst { fragment.selectedProduct?.sku == it.code }
            // Listeners are detached while restoring the selection so that no click is reported
            itemLayout.selectedClickListener = null
            itemLayout.selectChangedListener = SizeSelectListener(fragment)
            itemLayout.setChecked(selectedItemIndex)
            itemLayout.selectedClickListener = SizeClickListener(fragment)
        }
    }

    private fun buildItemList(): ArrayList<UpsellOffer> {
        val list = ArrayList<UpsellOffer>()
        // This falls back to an empty list when there is no order, product or offer list, and then
        // the cell binds no items.
        val skuOffers: List<UpsellOffer> = UpsellSession.getInstance().currentOrder?.products?.firstOrNull()?.offers ?: listOf()
        skuOffers.forEach {
            // The subtitle shows unless "hide_subtitle" is true or the price equals
            // Double.MIN_VALUE.
            it.pages = (uiParam?.addition?.optBoolean("hide_subtitle") != true && it.price != Double.MIN_VALUE).toVisibility()
            it.setPriceMode(if (DynamicProductManager.getInstance().isBusy) UpsellOffer.PriceMode.ADD_ANOTHER else UpsellOffer.PriceMode.NORMAL)
            if (DynamicProductManager.getInstance().currentConfig?.qtyPricePickerShow == true) {
                // Quantity labels are filled only when the current config turns on the quantity
                // price picker.
                it.coupon = fragment.getQuantityLabel(it.code)
            }
            list.add(it)
        }
        return list
    }

    private fun buildProductInfo(): QtyInfo {
        val productInfo = QtyInfo()
        DynamicProductManager.getInstance().currentConfig?.run {
            productInfo.productNames = ProductNames(productNameSingular, productNamePlural)
        }
        return productInfo
    }

    /**
     * A fixed height is set only when the cell would otherwise wrap its content, and it is based
     * on the first offer: 45dp if its subtitle is GONE, otherwise 50dp. With no offers the height
     * stays WRAP_CONTENT.
     */
    override fun createLayoutParams(): LinearLayout.LayoutParams {
        val layoutParams = super.createLayoutParams()
        if (layoutParams.height == LinearLayout.LayoutParams.WRAP_CONTENT) {
            buildItemList().firstOrNull()?.run {
                layoutParams.height = if (this.pages == View.GONE) DeviceUtils.dp2px(45f) else DeviceUtils.dp2px(50f)
            }
        }
        return layoutParams
    }

    override fun onShow() {
        val itemList = buildItemList()

        // Only the "circle_color" and "image" unit types get per-offer layout data; any other
        // value, or a missing one, skips applyLayouts.
        when (itemJson?.optString("item_unit_type")) {
            "circle_color" -> {
                applyLayouts(itemList, uiParam)
            }
            "image" -> {
                applyLayouts(itemList, uiParam)
            }
        }

        val productInfo = buildProductInfo()
        sizeAndQuantityView.bind(itemList, productInfo, uiParam)

        // In ITEM_QTY mode the quantity observers are bound before the size selection is restored;
        // modes not listed here wire nothing.
        when (sizeAndQuantityView.mode) {
            SizeAndQuantityView.Mode.ITEM -> {
                bindSizeSelection(fragment)
            }
            SizeAndQuantityView.Mode.QTY -> {
                bindQtyObservers()
            }
            SizeAndQuantityView.Mode.ITEM_QTY -> {
                bindQtyObservers()
                bindSizeSelection(fragment)
            }
            else -> {}
        }
    }

    private fun applyLayouts(itemList: List<UpsellOffer>, uiParam: UpsellScreenConfig.UpsellElementStyle?) {
        val secondaryTemplates = DynamicProductManager.getInstance().secondaryTemplates
        val item = DynamicItemRepository.getInstance().getItem(fragment.itemKey)
        val dynamicTemplate = DynamicProductManager.getInstance().getTemplate(fragment.itemKey)
        val templateSlot = DynamicProductManager.getInstance().findTemplateSlot(item.templateId, item.layoutId)
        itemList.forEach {
            // Secondary templates are keyed by cover URL and offer title, so cover "c1" and title
            // "M" look up "c1--M".
            val secondaryTemplate = secondaryTemplates["${dynamicTemplate.coverUrl}--${it.title}"]
            val layoutId = when {
                // When the slot has a single slot and a cart item exists, the layout comes from
                // the shape of the cart item's image size; otherwise the template's default layout
                // is used. Either path gives null if no secondary template matches.
                templateSlot.hasSingleSlot() && UpsellSession.getInstance().cartItem != null -> secondaryTemplate
                        ?.findLayoutForShape(
                                ImageUtils.getImageShape(
                                        UpsellSession.getInstance().cartItem!!.imageWidth,
                                        UpsellSession.getInstance().cartItem!!.imageHeight
                                )
                        )?.layoutId
                else -> secondaryTemplate?.defaultLayoutId
            }

            // TextUtils.isEmpty treats null as empty, so a missing layout id skips this lookup.
            if (!TextUtils.isEmpty(layoutId)) {
                it.data = uiParam
                        ?.addition?.optJSONObject("list")
                        ?.optJSONObject(it.title)?.optJSONObject("layouts")
                        ?.optJSONObject(layoutId)
            }

            // Without a matching layout, fall back to the last one listed for this item
            if (it.data == null && uiParam != null) {
                // Every listed layout that is a JSON object is assigned in turn, so the one that
                // stays is the last such key.
                uiParam.addition?.optJSONObject("list")
                        ?.optJSONObject(it.title)?.optJSONObject("layouts")?.run {
                            for (key in keys()) {
                                optJSONObject(key)?.let { layout -> it.data = layout }
                            }
                        }
            }
        }
    }
}
