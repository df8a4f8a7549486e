/*
 * Bundles an upsell's product type, checkout type, payment method and template id into one
 * Serializable value. The constructor assigns all four fields, so the field defaults are replaced
 * and a null argument stays null.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.io.Serializable;

public class UpsellParams implements Serializable {
    private ProductType product = ProductType.NORMAL_PRINT;
    private CheckoutFactory.CheckoutType orderType = CheckoutFactory.CheckoutType.NORMAL;
    private CheckoutFactory.PaymentMethod paymentMethod = CheckoutFactory.PaymentMethod.CREDIT_CARD;
    private String templateId = null;

    /**
     * Constructor.
     * @param product product type
     * @param oType Checkout type
     * @param pMethod payment method
     * @param tId template id.
     */
    public UpsellParams(ProductType product, CheckoutFactory.CheckoutType oType, CheckoutFactory.PaymentMethod pMethod, String tId) {
        this.product = product;
        this.orderType = oType;
        this.paymentMethod = pMethod;
        this.templateId = tId;
    }

    /**
     * The only mutator: the template can change after construction, while the other three fields
     * stay fixed.
     */
    public void setTemplateId(String tId) {
        this.templateId = tId;
    }
}
