/*
 * Each Builder fills one info object: build returns that same object every time, so a setter
 * called after build still changes it.
 */
package com.samsung.android.sdk.samsungpay.v2.payment;

import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

/**
 * Stand-in for the Samsung Pay SDK's CustomSheetPaymentInfo: not served here. It only holds what
 * the builder was given.
 */
public class CustomSheetPaymentInfo {
    public enum AddressInPaymentSheet {
        DO_NOT_SHOW
    }

    private String orderNumber;
    private AddressInPaymentSheet addressInPaymentSheet;
    private String merchantCountryCode;
    private CustomSheet customSheet;

    public static class Builder {
        private final CustomSheetPaymentInfo info = new CustomSheetPaymentInfo();

        public Builder setOrderNumber(String orderNumber) {
            info.orderNumber = orderNumber;
            return this;
        }

        public Builder setAddressInPaymentSheet(AddressInPaymentSheet address) {
            info.addressInPaymentSheet = address;
            return this;
        }

        public Builder setMerchantCountryCode(String countryCode) {
            info.merchantCountryCode = countryCode;
            return this;
        }

        public Builder setCustomSheet(CustomSheet sheet) {
            info.customSheet = sheet;
            return this;
        }

        public CustomSheetPaymentInfo build() {
            return info;
        }
    }
}
