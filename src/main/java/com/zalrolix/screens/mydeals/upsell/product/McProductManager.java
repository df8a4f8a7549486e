package com.zalrolix.screens.mydeals.upsell.product;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.views.dialog.option.SelectableOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state of one product's campaign (McActivity) flow: the link's parameters, whether the flow
 * was switched on by hand, the products offered (the link's SKUs when a deep link names them,
 * otherwise the current offer's products, in sort-key order) and the one chosen.
 */
public abstract class McProductManager<O extends SelectableOption> {
    protected McProductParam param;
    private boolean mcEnabled;
    private boolean showDrawerNotice = true;
    private MyDealsUpsellManager.UpsellProduct selectedProduct;
    private final ArrayList<MyDealsUpsellManager.UpsellProduct> products = new ArrayList<>();

    /**
     * Whether the product's campaign activity is running (McActivityManager's check).
     */
    protected abstract boolean matchesActivity();

    protected abstract O createOption(MyDealsUpsellManager.UpsellProduct product);

    /**
     * The campaign's link hands its parameters (the loading page): the product's campaign flow,
     * with its own cart, is on while they are valid.
     */
    public void setParam(McProductParam param) {
        this.param = param;
        mcEnabled = hasParam();
    }

    public boolean hasParam() {
        return param != null && param.isValid();
    }

    public boolean hasFree() {
        return hasParam() && param.hasFree();
    }

    public boolean isMcEnabled() {
        return mcEnabled;
    }

    public void setMcEnabled(boolean enabled) {
        mcEnabled = enabled;
    }

    public boolean isActive() {
        return matchesActivity();
    }

    /**
     * The campaign screens are shown only for a running activity whose link parameters are valid.
     */
    public boolean isMcUiEnabled() {
        return isActive() && hasParam();
    }

    public void setShowDrawerNotice(boolean show) {
        showDrawerNotice = show;
    }

    public void reset() {
        param = null;
        mcEnabled = false;
        selectedProduct = null;
        products.clear();
    }

    /**
     * Builds the product list.
     */
    public void init() {
        products.clear();
        if (UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType()) && hasParam()
                && !TextUtils.isEmpty(param.getSkus())) {
            for (String sku : param.getSkus().split("\\|")) {
                MyDealsUpsellManager.UpsellProduct product = MyDealsUpsellManager.getInstance().getSkuInfo(sku);
                if (product != null) {
                    products.add(product);
                }
            }
        } else if (UpsellSession.getInstance().getCurrentOrder() != null) {
            products.addAll(UpsellSession.getInstance().getCurrentOrder().getProducts());
        }
        Collections.sort(products, (a, b) -> {
            int primary = a.getPrimarySortKey().compareTo(b.getPrimarySortKey());
            return primary != 0 ? primary : a.getSecondarySortKey().compareTo(b.getSecondarySortKey());
        });
    }

    public List<MyDealsUpsellManager.UpsellProduct> getProducts() {
        return products;
    }

    public MyDealsUpsellManager.UpsellProduct findProduct(String productId) {
        for (MyDealsUpsellManager.UpsellProduct product : products) {
            if (TextUtils.equals(productId, product.getId())) {
                return product;
            }
        }
        return null;
    }

    public void setSelectedProduct(MyDealsUpsellManager.UpsellProduct product) {
        selectedProduct = product;
    }

    /**
     * One option per product, in the order of getProducts().
     */
    public List<O> getSizeOptions() {
        ArrayList<O> options = new ArrayList<>();
        for (MyDealsUpsellManager.UpsellProduct product : products) {
            options.add(createOption(product));
        }
        return options;
    }

    /**
     * The product's size, "50x60" or "50x60 in" when it has a measurement unit.
     */
    public String getSizeLabel(MyDealsUpsellManager.UpsellProduct product) {
        return sizeLabelOf(product);
    }

    public static String sizeLabelOf(MyDealsUpsellManager.UpsellProduct product) {
        String label = product.getSizeWidth() + "x" + product.getSizeHeight();
        return TextUtils.isEmpty(product.getMeasurement()) ? label : label + " " + product.getMeasurement();
    }
}
