/*
 * Builds the one template the registry holds, on the first getInstance call, and then serves it by
 * id. Both layouts list their slots in the same order: the 8x10, the two 5x7s, then the four
 * wallets, so slot 0 is the big print in either orientation.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The photo bundle templates the app knows, by id. The default bundle ("default_template_id") is
 * one 8x10, two 5x7 and four 2.5x3.5 (wallet) prints on a 1000 by 1250 canvas; the first slot is
 * the 8x10, whose photo the others follow.
 */
public class PhotoBundleTemplateRegistry {
    private static PhotoBundleTemplateRegistry instance;
    private final HashMap<String, PhotoBundleSource> templates = new HashMap<>();

    private PhotoBundleTemplateRegistry() {
        int w = 1000;
        int h = 1250;
        ArrayList<PhotoBundleTemplateSlot> portrait = new ArrayList<>();
        // Fractions become canvas pixels in the slot constructor. For example, this 8x10 spans
        // left 0.02*1000=20 to 20+0.56*1000=580, and top 0.02*1250=25 to 25+0.56*1250=725.
        portrait.add(new PhotoBundleTemplateSlot("slot_8x10", 8, 10, 0.02f, 0.02f, 0.56f, 0.56f, w, h));
        portrait.add(new PhotoBundleTemplateSlot("slot_5x7_1", 5, 7, 0.60f, 0.02f, 0.38f, 0.42f, w, h));
        portrait.add(new PhotoBundleTemplateSlot("slot_5x7_2", 5, 7, 0.60f, 0.46f, 0.38f, 0.42f, w, h));
        addWallets(portrait, 0.02f, 0.60f, w, h);
        ArrayList<PhotoBundleTemplateSlot> landscape = new ArrayList<>();
        landscape.add(new PhotoBundleTemplateSlot("slot_8x10", 8, 10, 0.02f, 0.02f, 0.70f, 0.45f, w, h));
        landscape.add(new PhotoBundleTemplateSlot("slot_5x7_1", 5, 7, 0.02f, 0.49f, 0.48f, 0.30f, w, h));
        landscape.add(new PhotoBundleTemplateSlot("slot_5x7_2", 5, 7, 0.52f, 0.49f, 0.46f, 0.30f, w, h));
        addWallets(landscape, 0.02f, 0.81f, w, h);
        templates.put("default_template_id", new PhotoBundleSource(w, h, portrait, landscape));
    }

    /**
     * Lays four equal wallets in a row, each step 0.14 to the right. Lefts are 0.02, 0.16, 0.30
     * and 0.44, so the last one ends at 0.56 (560 px). In portrait they run from 750 to 917.5 px
     * down.
     */
    private static void addWallets(ArrayList<PhotoBundleTemplateSlot> slots, float left, float top, int w, int h) {
        for (int i = 0; i < 4; i++) {
            slots.add(new PhotoBundleTemplateSlot("slot_wallet_" + (i + 1), 2.5f, 3.5f, left + i * 0.14f, top, 0.12f, 0.134f, w, h));
        }
    }

    public static synchronized PhotoBundleTemplateRegistry getInstance() {
        if (instance == null) {
            instance = new PhotoBundleTemplateRegistry();
        }
        return instance;
    }

    /**
     * Gives null for any id other than "default_template_id".
     */
    public PhotoBundleSource getTemplate(String templateId) {
        return templates.get(templateId);
    }
}
