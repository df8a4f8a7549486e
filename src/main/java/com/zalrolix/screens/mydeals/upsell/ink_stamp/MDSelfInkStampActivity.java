package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplateManager;
import com.zalrolix.screens.mydeals.upsell.page.MDCardDesignerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The self-inking stamp screen: a stamp of the user's photo, whose image file goes with the order,
 * put in the stamp cart and checked out as a deal: the deals flow finds the address it goes to
 * (through the address book when none is chosen yet) and opens the stamp's cart. Where it was
 * opened from (INTENT_PARAM_FROM) is kept for the payment, which reports a purchase by it.
 */
public class MDSelfInkStampActivity extends MDCardDesignerActivity {
    private static UpsellSource comeFrom = UpsellSource.CHECKOUT;

    public static UpsellSource getComeFrom() {
        return comeFrom;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object from = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
        comeFrom = from instanceof UpsellSource ? (UpsellSource) from : UpsellSource.CHECKOUT;
    }

    @Override
    protected String getProductName() {
        return PreferencesRepository.getNameForInkStampPCUSingle();
    }

    @Override
    protected void addToCart(Bitmap design) {
        File file = new File(getCacheDir(), "stamp_design.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            design.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.e("MDSelfInkStampActivity", "stamp design not written: " + e);
            return;
        }
        MDSelfInkStampCart.getInstance().setSelectedCardItem(
                new MDSelfInkStampCart.StampItem(InkStampTemplateManager.getHolidayId(), 1, file.getAbsolutePath()));
        MyDealsStatus.myDealsCheckOut(true);
    }
}
