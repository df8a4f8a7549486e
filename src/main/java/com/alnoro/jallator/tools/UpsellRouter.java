/*
 * Picks the shopping-cart activity for the upsell flow and opens local files in an outside viewer.
 * getTargetUpsellActivity compares the last product type in UpsellSession with each product's flow
 * flag and returns the first cart that matches. If none match, it returns McShoppingCartActivity
 * when McActivityManager reports a deeplink match for the current flow and URL, and
 * UpsellShoppingCartActivity otherwise. summonViewAction wraps the file in a FileProvider content
 * URI and starts an ACTION_VIEW intent for it.
 */
package com.alnoro.jallator.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alnoro.jallator.workflow.pages.upsell.McBlanket.McBlanketShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.McDreamy.McDreamyShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.McRibUpsellShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.McShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.mask.mc.McMaskShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;

import java.io.File;

public class UpsellRouter {

    public static Class<?> getTargetUpsellActivity(){

        // CANVAS_SHIP and DYNAMIC both lead to McRibUpsellShoppingCartActivity, but only while the
        // deluxe flow is active.
        if(( ProductType.CANVAS_SHIP == UpsellSession.getInstance().getLastProductType()) &&  McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()){
            return McRibUpsellShoppingCartActivity.class;
        }else if((ProductType.BLANKET == UpsellSession.getInstance().getLastProductType()) && BlanketProductManager.getInstance().isMcEnabled()){
            return McBlanketShoppingCartActivity.class;
        }else if((ProductType.MASK == UpsellSession.getInstance().getLastProductType()) && MaskMcProductHelper.getInstance().isMcEnabled()){
            // mask products in the MC flow have their own cart
            return McMaskShoppingCartActivity.class;
        }else{
            // PILLOW with its flag off, and DYNAMIC without the deluxe flow, fall through to the
            // deeplink check.
            if((ProductType.PILLOW == UpsellSession.getInstance().getLastProductType()) && DreamyProductManager.getInstance().isMcEnabled()){
                return McDreamyShoppingCartActivity.class;
            }
            if ((ProductType.DYNAMIC == UpsellSession.getInstance().getLastProductType()) && McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()) {
                return McRibUpsellShoppingCartActivity.class;
            }
        }
        // Reached when the product type matches no branch above or its flag is off.
        if (McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getUrl())) {
            return McShoppingCartActivity.class;
        }else{
            return UpsellShoppingCartActivity.class;
        }
    }

    public static void summonViewAction(Context context, String filepath, String mimeType)
    {
        File file = new File(filepath);
        // A missing file is ignored silently; the caller gets no signal.
        if (!file.exists()) return;


        // The authority must match a FileProvider declared by the app. getUriForFile runs outside
        // the try, so a path the provider does not cover throws to the caller.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".jallaTorProvider", file);
        Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);
        // The receiving app needs this grant to read the content URI.
        viewFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewFileIntent.setDataAndType(uri, mimeType);
        try
        {
            // When no app handles the MIME type, the exception is caught and only printed.
            context.startActivity(viewFileIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
