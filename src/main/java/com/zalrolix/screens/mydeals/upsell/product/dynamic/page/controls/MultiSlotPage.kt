/*
 * Builds a centered horizontal row that holds at most one of a rotate control or a theme control,
 * plus an add-text control, chosen from the current item's template. createView makes all three
 * child views up front. addSlotViews then empties the row and re-adds only the children the
 * template calls for. onShow repeats that choice and then forwards onShow to each child factory.
 * The container and child views are lateinit, so onShow must follow createView.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment

class MultiSlotPage(properties: PageCell.Properties) : PageCell(properties) {
  private val addTextFactory = AddTextElementFactory(properties);
  private val rotateFactory = RotateButtonCell(properties);
  private val sentimentFactory = TemplatePickerItem(properties)

  lateinit var container: LinearLayout;
  lateinit var rotateView:View;
  lateinit var sentimentView:View;
  lateinit var addTextView:View;

  /**
   * Rotate and theme controls weigh 3 and add-text weighs 2, each with width 0 so that weight
   * alone sets the width; with two children shown the split is 3:2, which is 60% and 40%.
   */
  private val rotateLayoutParams = LinearLayout.LayoutParams(
      0,
      LinearLayout.LayoutParams.WRAP_CONTENT
  ).apply {
    weight=3f
  }
  private val sentimentLayoutParams = LinearLayout.LayoutParams(
    0,
    LinearLayout.LayoutParams.WRAP_CONTENT
  ).apply {
    weight=3f
  }
  private val addTextLayoutParams = LinearLayout.LayoutParams(
      0,
      LinearLayout.LayoutParams.WRAP_CONTENT
  ).apply {
    weight = 2f
  }
  override fun createView(cell: Any?, parent: LinearLayout?): View {
    // Child views are built once with no parent; addSlotViews only attaches and detaches them.
    addTextView = addTextFactory.createView(cell,null)
    rotateView = rotateFactory.createView(cell,null)
    sentimentView = sentimentFactory.createView(cell,null)

    container = LinearLayout(fragment.requireActivity())
    container.apply {
      gravity = Gravity.CENTER
      orientation = LinearLayout.HORIZONTAL
    }

    addSlotViews(fragment)
    return container;
  }

  private fun addSlotViews(fragment: DynamicFragment) {
    val item = DynamicItemRepository.getInstance().getItem(fragment.itemKey)
    val template = DynamicProductManager.getInstance().getTemplate(fragment.itemKey)
    val templateSlot = DynamicProductManager.getInstance().findTemplateSlot(item.templateId,item.layoutId)
    // Clearing first stops repeated calls from onShow from adding a view twice, which would fail
    // because a view can have only one parent.
    container.removeAllViews()
    // Rotation wins over the theme picker when the template has several layouts
    if ((template.layouts?.size ?: 0) > 1) {
      container.addView(rotateView,rotateLayoutParams)
    }else if( (templateSlot.themes?.size ?: 0) > 1) {
      container.addView(sentimentView, sentimentLayoutParams)
    }
    if( !templateSlot.maskLayers.isNullOrEmpty()) {
      container.addView(addTextView,addTextLayoutParams)
    }
  }

  override fun onShow() {
    addSlotViews(fragment)
    rotateFactory.onShow()
    sentimentFactory.onShow()
    addTextFactory.onShow()
  }
}
