/*
 * Holds the bank-account form fields as strings and checks them in a fixed order, reporting only
 * the first failure as a string resource id.
 */
package com.alnoro.jallator.workflow.pages.payment;

import com.zalrolix.fpfr.R;

import java.io.Serializable;

public class ElvFormData implements Serializable {

    private static final long serialVersionUID = 1503254531465767980L;

    /**
     * Every field starts as an empty string, so a new instance fails the first check with the
     * account-holder message.
     */
    public String accountHolderName = "";
    public String accountNumber = "";
    public String accountNumberCheck = "";
    public String bankName = "";
    public String bankLocationId = "";
    public String bankLocation = "";
    public String bankCountry = "";

    /**
     * Returns 0 when all checks pass. When accountNumberOnly is true, the repeat-number match and
     * the 8-character location-id length check are skipped. Example: bankLocationId "1234567" with
     * all else filled gives the length message when accountNumberOnly is false, but 0 when it is
     * true.
     */
    public int validate(boolean accountNumberOnly) {
        int msgId = 0;

        if (accountHolderName == null || accountHolderName.isEmpty()) {
            msgId = R.string.elv_accountHolderName_invalid;
        } else if (accountNumber == null || accountNumber.isEmpty()) {
            msgId = R.string.elv_bankAccountNumber_invalid;
        } else if (!accountNumberOnly &&
                (accountNumberCheck == null || accountNumberCheck.isEmpty()
                        || !accountNumberCheck.equals(accountNumber))) {
            msgId = R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID;
        } else if (bankName == null || bankName.isEmpty()) {
            msgId = R.string.elv_bankName_invalid;
        } else if (bankLocationId == null || bankLocationId.isEmpty()) {
            msgId = R.string.elv_bankLocationId_invalid;
        } else if (!accountNumberOnly && bankLocationId.length()!=8) {
            msgId = R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR;
        } else if (bankLocation == null || bankLocation.isEmpty()) {
            msgId = R.string.elv_bankLocation_invalid;
        }

        return msgId;
    }

}
