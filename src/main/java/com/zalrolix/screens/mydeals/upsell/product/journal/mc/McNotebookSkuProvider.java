/*
 * Builds the ordered product list for the notebook upsell, using either the SKUs named in a
 * deep-link parameter or the products of the session's current order. One shared instance holds
 * the parameter given to setParam, a result list that is reused between calls, and a flag that
 * records whether the last build took the deep-link path. isFromDeeplinkNotebook reads that flag,
 * so its answer depends on getAllSkuInfos having run first.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.mc;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class McNotebookSkuProvider {


    private static final String TAG = MaskMcProductHelper.class.getSimpleName();

    private static final McNotebookSkuProvider INSTANCE = new McNotebookSkuProvider();

    private McNotebookParam param = null;
    /**
     * Each getAllSkuInfos call clears and refills this same list, so a list returned earlier
     * changes under its holder on the next call.
     */
    private ArrayList<MyDealsUpsellManager.UpsellProduct> skuInfos = new ArrayList<MyDealsUpsellManager.UpsellProduct>();
    private boolean pendingFlag = false;
    private boolean hasDeeplinkSkus = false;

    public static McNotebookSkuProvider getInstance() {
        return INSTANCE;
    }

    // check if the MC notebook activity offers a free item
    public boolean hasFree() {
        // Returns false when no activity model is registered under this key.
        McActivityModel activityModel = McActivityManager.getInstance().getActivityModel("mcnotebook_2105");
        if (activityModel != null) {
            return activityModel.isHasFree();
        }
        return false;
    }

    // get skus for the MC, from deep link or from the current offer skus.
    public ArrayList<MyDealsUpsellManager.UpsellProduct> getAllSkuInfos() {
        // Returns null rather than an empty list, so callers must null-check; the previous list
        // contents and deep-link flag are left as they were.
        if (!MyDealsUpsellManager.getInstance().isSkuMapReady()) {
            Logger.e(TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }

        skuInfos.clear();

        hasDeeplinkSkus = false; // reset hasDeeplinkSkus

        // All four conditions must hold for the deep-link path; if any fails, the current order's
        // products are used instead.
        if (UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType())
                && param != null
                && param.isValid()
                && McActivityManager.isMcNotebook()) {
            // deeplink skus
            String[] skus = param.getSkus().split("\\|");

            if (skus.length >= 1) {
                // skus for the MC journals are in the skuInfos with deeplink, hasDeeplinkSkus set to TRUE
                hasDeeplinkSkus = true;
            }

            for (String sku : skus) {
                MyDealsUpsellManager.UpsellProduct skuInfo = MyDealsUpsellManager.getInstance().getSkuInfo(sku);
                // Unknown SKUs are logged and skipped, so the list can be shorter than the token
                // count, or empty.
                if (skuInfo == null) {
                    Logger.e(TAG, "getAllSkuInfos--->skuInfo failed!");
                    continue;
                }
                skuInfos.add(skuInfo);
            }
        } else {
            // offer skus
            skuInfos.addAll(UpsellSession.getInstance().getCurrentOrder().getProducts());
        }

        if (skuInfos != null && skuInfos.size() > 1) {
            // sort skus
            SkuInfoComparator comparator = new SkuInfoComparator();
            Collections.sort(skuInfos, comparator);
        }
        return skuInfos;
    }

    // check if current MC journal was started from deeplink,
    // SHOULD invoke this method only if all skus ({@link #getAllSkuInfos()}) have been added
    public boolean isFromDeeplinkNotebook() {
        boolean isNotebook = UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType())
                && param != null
                && param.isValid()
                && McActivityManager.isMcNotebook();

        // The flag from the last build and the current conditions must both hold, so setting param
        // to null after a build turns this false.
        return hasDeeplinkSkus && isNotebook;
    }


    public void setParam(McNotebookParam param) {
        this.param = param;
    }

    /**
     * Orders by primary sort key and breaks ties with the secondary key; for example, two products
     * with equal primary keys are ordered by their secondary keys.
     */
    public class SkuInfoComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            MyDealsUpsellManager.UpsellProduct a1 = (MyDealsUpsellManager.UpsellProduct) o1;
            MyDealsUpsellManager.UpsellProduct a2 = (MyDealsUpsellManager.UpsellProduct) o2;

            if (a1.getPrimarySortKey().compareTo(a2.getPrimarySortKey()) == 0) {
                return a1.getSecondarySortKey().compareTo(a2.getSecondarySortKey());
            } else {
                return a1.getPrimarySortKey().compareTo(a2.getPrimarySortKey());
            }
        }
    }
}
