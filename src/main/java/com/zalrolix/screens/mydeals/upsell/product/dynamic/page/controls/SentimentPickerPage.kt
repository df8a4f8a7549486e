/*
 * Supplies a bold, centered text button that opens a picker dialog of image candidates for the
 * item's sentiment_picker template element. setupSentimentButton runs on createView and again on
 * onShow, and shows the button only when the current template slot has such an element. Each click
 * rebuilds the dialog's list from the repository. The dialog's three callbacks preview a candidate
 * on fragment.pcuView, save the chosen candidate's name into the item's field keyed by the element
 * id, or restore the saved image on cancel. The dialog is created once and reused, while textView
 * is replaced on each createView.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.BottomSheetTextPickerContent
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.ItemData
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.TemplatePickerDialog
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateElement
import com.zalrolix.ui.DebouncedClickListener
import org.json.JSONObject

class SentimentPickerPage(properties: PageCell.Properties) : PageCell(properties) {
  lateinit var dialog: TemplatePickerDialog
  lateinit var textView: TextView
  override fun createView(cell: Any?,parent: LinearLayout?): View {
    if( !::dialog.isInitialized) {
      dialog = TemplatePickerDialog(fragment.requireActivity())
    }
    textView = TextView(fragment.upsellActivity!!)
    setupSentimentButton(textView)
    return textView
  }
  override fun onShow() {
    super.onShow()
    setupSentimentButton(textView)
  }
  private fun setupSentimentButton(view: TextView) {
    var templateElement:TemplateElement? =null
    val item = DynamicItemRepository.getInstance().getItem(fragment.itemKey)
    val templateSlot = DynamicProductManager.getInstance().findTemplateSlot(item.templateId,item.layoutId)
    // Scans the elements in order and keeps the first whose viewType is sentiment_picker and whose
    // candidates are not an empty list; if none matches, the button is hidden.
    for( e in templateSlot!!.elements!!) {
      if( TextUtils.equals("sentiment_picker",e.viewType)) {
        if( e.candidates?.isEmpty()!=true) {
          templateElement = e
          break
        }
      }
    }
    if (null == templateElement) {
      view.visibility = View.GONE
    } else {
      view.visibility = View.VISIBLE
      view.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
      view.textSize = 18f
      view.gravity = Gravity.CENTER
      view.text = fragment.requireActivity().resources.getString(MyDealsResources.MyDealsStringIds.sentiment_button_text)
      view.setTextColor(fragment.requireActivity().resources.getColor(MyDealsResources.ColorRes.sentiment_button_text_color))
      view.setOnClickListener(object: DebouncedClickListener() {
        override fun onDebouncedClick(v: View?) {
          // A second click while the dialog is up is ignored, so its list and listeners are not
          // reset in the middle of a selection.
          if (dialog!!.isShowing()) return
          val item = DynamicItemRepository.getInstance().getItem(fragment.itemKey)
          val items: ArrayList<ItemData> = ArrayList<ItemData>()
          val templateSlot = DynamicProductManager.getInstance().findTemplateSlot(item.templateId,item.layoutId)
          // The element is looked up again at click time from the repository rather than reused
          // from setup, using the same match rule as the setup loop.
          val templateElement = templateSlot.elements!!.first {
            TextUtils.equals("sentiment_picker", it.viewType) && it.candidates?.isEmpty() != true
          }
          // Each candidate becomes a row with its name as both label and value, a JSON payload
          // holding the element id and image URL, and a selected flag that is set when its name
          // equals the item's stored value; for candidates happy and sad with stored value sad,
          // only sad is selected.
          for (te in templateElement!!.candidates!!) {
            val json = JSONObject()
            json.put("png_slot_id", templateElement.id)
            json.put("url", te.imageUrl)
            items.add(
              ItemData(
                te.name, te.name,
                TextUtils.equals(te.name, item.getFieldValue(templateElement.id)), json
              )
            )
          }
          dialog!!.setItems(items)
          // Previews the highlighted candidate without saving it
          val onItemSelect: (Int, ItemData) -> Unit = { position, item ->
            run {
              val slotId = (item.json as JSONObject).optString("png_slot_id")
              val url: String = (item.json as JSONObject).optString("url")
              fragment.pcuView!!.setImageUri(slotId, url)
            }
          }
          // Saves the chosen candidate on the item and shows it
          val onItemConfirm: (Int, ItemData) -> Unit = { position, item ->
            run {
              val dynamicItem: DynamicItem = DynamicItemRepository.getInstance().getItem(fragment.itemKey)
              // The stored field value is the candidate name, not its URL, which is why the
              // selected flag and onCancel match on names.
              dynamicItem.putFieldValue((item.json as JSONObject).optString("png_slot_id"), item.name)
              fragment.pcuView!!.setImageUri(
                (item.json as JSONObject).optString("png_slot_id"),
                (item.json as JSONObject).optString("url")
              )
            }
          }
          // Restores the saved candidate and rebuilds the list
          val onCancel: () -> Unit = {
            var url = ""
            templateElement!!.candidates!!.let {
              // Finds the image of the saved candidate by name, so that the preview shown through
              // onItemSelect is undone.
              for( c in it ) {
                if( TextUtils.equals(item.getFieldValue(templateElement.id),c.name)) {
                  url = c.imageUrl
                  break
                }
              }
            }

            fragment.pcuView!!.setImageUri(templateElement!!.id, url)

            items.clear()
            for (te in templateElement!!.candidates!!) {
              val json = JSONObject()
              json.put("png_slot_id", templateElement.id)
              json.put("url", te.imageUrl)
              items.add(
                ItemData(
                  te.name, te.name,
                  TextUtils.equals(te.name, item.getFieldValue(templateElement.id)), json
                )
              )
            }
            dialog!!.setItems(items)
          }
          dialog!!.setSelectListener(BottomSheetTextPickerContent.SelectListener(onItemSelect, onItemConfirm, onCancel))
          dialog!!.show()
        }
      })
    }
  }
}
