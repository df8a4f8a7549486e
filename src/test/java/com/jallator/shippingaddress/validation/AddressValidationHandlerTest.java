/*
 * Feeds hand-built street-validation replies to AddressValidationHandler and checks what the
 * callback and ShippingAddressStore report. The footnote and DPV rule maps are static state in
 * ShippingAddressStore, so the tests that rely on them set both before calling the handler. The
 * callback copies canSave and hasOptions into outcome and keeps any message.
 */
package com.jallator.shippingaddress.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.data.ShippingAddressStore;
import com.jallator.shippingaddress.entity.AddressError.ValidationOption;
import com.jallator.shippingaddress.entity.ShippingAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a street validation reply is turned into flags through the configured footnote and DPV
 * rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressValidationHandlerTest {
    /**
     * Index 0 holds canSave and index 1 hasOptions from the last onAddressChecked; JUnit makes a
     * new instance per test, so both start false each time.
     */
    private final boolean[] outcome = new boolean[2];
    private String message;

    private final ShippingAddressStore.AddressCallback callback = new ShippingAddressStore.AddressCallback() {
        @Override
        public void onAddressChecked(ShippingAddress newAddress, boolean errors, boolean hasFootnote, boolean canSave, boolean hasOptions) {
            outcome[0] = canSave;
            outcome[1] = hasOptions;
        }

        @Override
        public void onMessage(String text) {
            message = text;
        }
    };

    private static ShippingAddress address() {
        ShippingAddress address = new ShippingAddress();
        address.address1 = "12 main st";
        address.address2 = "";
        return address;
    }

    /**
     * Builds a successful reply with one candidate whose match code, DPV footnotes and footnotes
     * vary by test, and whose zipcode and plus4 code give 62701-1234.
     */
    private static JSONObject reply(String matchCode, String dpvFootnotes, String footnotes) throws Exception {
        return new JSONObject("{\"result\":\"true\",\"ss_result\":[{\"deliveryLine1\":\"12 Main St\","
                + "\"analysis\":{\"dpvMatchCode\":\"" + matchCode + "\",\"dpvFootnotes\":\"" + dpvFootnotes
                + "\",\"footnotes\":\"" + footnotes + "\"},\"components\":{\"cityName\":\"Springfield\","
                + "\"stateAbbreviation\":\"IL\",\"zipcode\":\"62701\",\"plus4Code\":\"1234\"}}]}");
    }

    @Test
    public void footnoteRulesSplitNoticesFromErrors() throws Exception {
        // Footnote "A#" corrects the zip and says so; "AA" flags the city as an error.
        ShippingAddressStore.setAddressValidationMap(new JSONObject(
                "{\"A#\":{\"action\":1,\"opt_idx\":[7]},\"AA\":{\"action\":2,\"opt_idx\":[5,7]}}"));
        // A null DPV map leaves only the footnote rules to decide.
        ShippingAddressStore.setAddressValidationDpvMap(null);

        // The reply carries footnote A and DPV footnote AA, which the test expects to meet the A#
        // and AA rules above.
        AddressValidationHandler.handleJsonResult(address(), reply("Y", "AA", "A"), callback);

        assertTrue(outcome[0]);
        assertTrue(outcome[1]);
        assertTrue(ShippingAddressStore.getErrorOptionEnums().contains(ValidationOption.OPTION_INDEX_CITY));
        assertFalse(ShippingAddressStore.getErrorOptionEnums().contains(ValidationOption.OPTION_INDEX_ZIPCODE));
        // The corrected zip joins the five-digit code and the plus4 code with a hyphen.
        assertEquals("62701-1234", ShippingAddressStore.getSmartAddress().zipCode);
    }

    @Test
    public void aPassingDpvRuleClearsEveryFlag() throws Exception {
        ShippingAddressStore.setAddressValidationMap(new JSONObject("{\"AA\":{\"action\":2,\"opt_idx\":[5]}}"));
        // The DPV rule for match code Y lists AA in a field list with action 0, which the
        // assertions show clears every flag the footnote rule would set.
        ShippingAddressStore.setAddressValidationDpvMap(new JSONObject(
                "{\"Y\":{\"action\":2,\"opt_idx\":[{\"action\":0,\"field\":[\"AA\"]}]}}"));

        AddressValidationHandler.handleJsonResult(address(), reply("Y", "AA", ""), callback);

        // canSave and hasOptions are both reported false once the flags are cleared.
        assertFalse(outcome[0]);
        assertFalse(outcome[1]);
        assertTrue(ShippingAddressStore.getErrorOptionEnums().isEmpty());
    }

    @Test
    public void anUnmatchedAddressFlagsItsFieldsAndAFailedReplyIsAMessage() throws Exception {
        // Match code N flags the first street line; the empty second line is not flagged.
        AddressValidationHandler.handleJsonResult(address(), reply("N", "", ""), callback);
        assertTrue(ShippingAddressStore.getErrorOptionEnums().contains(ValidationOption.OPTION_INDEX_ADDRESS1));
        assertFalse(ShippingAddressStore.getErrorOptionEnums().contains(ValidationOption.OPTION_INDEX_ADDRESS2));

        // A false result hands the server's message text to onMessage.
        AddressValidationHandler.handleJsonResult(address(), new JSONObject("{\"result\":false,\"message\":\"down\"}"), callback);
        assertEquals("down", message);
    }
}
