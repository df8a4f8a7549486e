/*
 * Decides what happens after the user confirms an item on a dynamic upsell page. It picks one of
 * three outcomes: a size preview, adding to cart and moving on, or adding to cart and then
 * offering another product in a dialog. The dialog's listener either sends the user to the cart or
 * resets shared state in UpsellSession, DynamicItemRepository and DynamicProductManager before
 * relaunching the template activity. Every path that adds to the cart goes on only when
 * fragment.addToCart() returns true.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.content.Intent
import com.zalrolix.MyDealsFacade
import com.zalrolix.screens.mydeals.upsell.UpsellSession
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig
import com.zalrolix.views.UpsellDialog
import java.io.Serializable

object AddAnotherHelper {

    /**
     * Does nothing without a non-empty item key and an active template. The size branch is checked
     * first, so with two or more cart items and a "select_size" slot the item is previewed instead
     * of added.
     */
    fun handleAddAnother(fragment: DynamicFragment) {
        if (fragment.itemKey.isNullOrEmpty()) return
        val config = fragment.activeTemplate ?: return

        val cartItems = UpsellSession.getInstance().cartItems
        if (cartItems.size > 1
            && DynamicProductManager.getInstance().getTemplateSlots().containsKey("select_size")
        ) {
            showSizeSelector(fragment)
        } else if (isFeatureEnabled(config)) {
            showAddAnotherDialog(fragment)
        } else {
            goBack(fragment)
        }
    }

    private fun isFeatureEnabled(config: UpsellScreenConfig): Boolean {
        return MyDealsFacade.getInstance().isAddAnotherPoVisible()
    }

    /**
     * Goes to the cart only when the item was added; on a false result the user stays on the page.
     */
    private fun goBack(fragment: DynamicFragment) {
        if (fragment.addToCart()) {
            fragment.upsellActivity.continueToCart()
        }
    }

    private fun showSizeSelector(fragment: DynamicFragment) {
        fragment.upsellActivity.showItemPreview(fragment.itemKey)
    }

    private fun showAddAnotherDialog(fragment: DynamicFragment) {
        if (fragment.addToCart()) {
            val style = fragment.activeTemplate.screensByName["add_another_po"]
            val dialog = UpsellDialog(fragment.upsellActivity, null)
            dialog.setLayoutTemplate(style)
            dialog.setAddAnotherListener(AddAnotherListener(fragment, dialog))
            // Not cancelable, so the dialog closes only through the listener's yes or no answer.
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    private class AddAnotherListener(
        private val fragment: DynamicFragment,
        private val dialog: UpsellDialog
    ) :
        UpsellDialog.OnAddAnotherListener {
        override fun addAnother(addAnother: Boolean) {
            if (addAnother) {
                val activity = fragment.upsellActivity ?: return

                McMenuTracking.trackMcMenuBuyMorePOAddAnotherClick("")
                // Clears the current selection, marks the repository as syncing and drops the
                // chosen template, so the restarted flow begins with no product picked.
                UpsellSession.getInstance().clearSelection()
                DynamicItemRepository.getInstance().setSyncing(true)
                DynamicProductManager.getInstance().selectedTemplate = null

                // restart the upsell flow from the top for another product
                val intent = Intent(activity, MDUpsellTemplateActivity::class.java)
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true)
                intent.putExtra("INTENT_PARAM_PRODUCT",
                    MyDealsFacade.getInstance().getUpsellDetail() as Serializable)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
                activity.finish()

                // Runs after the relaunch and after selectedTemplate is cleared, removing the
                // repository items stored for the manager's current product id.
                val productId = DynamicProductManager.getInstance().getProductId()
                DynamicItemRepository.getInstance().removeItemsFor(productId)
            } else {
                McMenuTracking.trackMcMenuBuyMorePONoThanksClick("")
                fragment.upsellActivity.continueToCart()
            }
            // Dismissed on both answers, after the chosen action has been started.
            dialog.dismiss()
        }
    }
}
