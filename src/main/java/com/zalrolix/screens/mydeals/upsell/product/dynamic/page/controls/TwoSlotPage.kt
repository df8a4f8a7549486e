/*
 * Builds a centered horizontal row that always holds both a SentimentPickerPage control and an
 * add-text control, weighted 3 to 2 so they split the width 60% and 40%. Unlike MultiSlotPage, the
 * children are attached once in createView, and onShow only forwards refreshes to both children.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class TwoSlotPage(properties: PageCell.Properties) : PageCell(properties) {
  private val addTextFactory = AddTextElementFactory(properties);
  private val sentimentFactory = SentimentPickerPage(properties)

  lateinit var container: LinearLayout;
  lateinit var sentimentView:View;
  lateinit var addTextView:View;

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
    addTextView = addTextFactory.createView(cell,null)
    sentimentView = sentimentFactory.createView(cell,null)

    container = LinearLayout(fragment.requireActivity())
    container.apply {
      gravity = Gravity.CENTER
      orientation = LinearLayout.HORIZONTAL
    }

    // When SentimentPickerPage hides its view with GONE, LinearLayout gives that slot no space and
    // the add-text control takes the whole width.
    container.addView(sentimentView, sentimentLayoutParams)
    container.addView(addTextView, addTextLayoutParams)
    return container;
  }

  override fun onShow() {
    sentimentFactory.onShow()
    addTextFactory.onShow()
  }
}
