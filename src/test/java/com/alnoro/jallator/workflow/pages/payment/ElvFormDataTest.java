/*
 * Tests ElvFormData.validate, which returns 0 for a passing bank-account form and otherwise the
 * string resource id of the first failing check. With false it runs the full check; with true it
 * skips the repeated-number and location-id-length checks.
 */
package com.alnoro.jallator.workflow.pages.payment;

import static org.junit.Assert.assertEquals;

import com.zalrolix.fpfr.R;

import org.junit.Test;

public class ElvFormDataTest {

    /**
     * A form that passes both modes; each case copies it and breaks one or two fields.
     */
    private static ElvFormData filled() {
        ElvFormData form = new ElvFormData();
        form.accountHolderName = "Erika Muster";
        form.accountNumber = "DE89370400440532013000";
        form.accountNumberCheck = "DE89370400440532013000";
        form.bankName = "Commerzbank";
        form.bankLocationId = "37040044";
        form.bankLocation = "Koeln";
        return form;
    }

    @Test
    public void completeFormPasses() {
        assertEquals(0, filled().validate(false));
    }

    @Test
    public void firstMissingFieldIsReported() {
        ElvFormData form = filled();
        // With bankName empty and bankLocation null, the bank-name error comes back, so bank name
        // is checked before location and only the first failure is reported.
        form.bankName = "";
        form.bankLocation = null;
        assertEquals(R.string.elv_bankName_invalid, form.validate(false));

        form = filled();
        form.accountHolderName = null;
        // A missing holder name still fails in the shorter mode.
        assertEquals(R.string.elv_accountHolderName_invalid, form.validate(true));
    }

    @Test
    public void repeatedNumberAndLocationIdLengthOnlyCheckedForFullForm() {
        ElvFormData form = filled();
        // An empty repeat and a mismatched repeat both give the same error.
        form.accountNumberCheck = "";
        assertEquals(R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID, form.validate(false));
        assertEquals(0, form.validate(true));

        form = filled();
        form.accountNumberCheck = "DE89370400440532013001";
        assertEquals(R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID, form.validate(false));

        form = filled();
        // Nine digits are rejected while the eight-digit id in filled() passes.
        form.bankLocationId = "370400440";
        assertEquals(R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR, form.validate(false));
        assertEquals(0, form.validate(true));
    }
}
