/*
 * Turns a server validation reply for a shipping address into a standardized address and sets of
 * fields to flag. handleJsonResult keeps a clone of the entered address and copies the
 * standardized components of the first ss_result entry into the address. It then derives error
 * fields from the DPV match code, and notices and errors from the DPV footnote codes and
 * footnotes, looked up in the configured validation map. The DPV rule map may clear both sets.
 * Results go into the static ShippingAddressStore before the callback is told; a result other than
 * "true", or an empty ss_result, only passes the reply's message on.
 */
package com.jallator.shippingaddress.validation;

import android.text.TextUtils;

import com.jallator.shippingaddress.data.ShippingAddressStore;
import com.jallator.shippingaddress.entity.AddressError;
import com.jallator.shippingaddress.entity.DpvValidation;
import com.jallator.shippingaddress.entity.ShippingAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressValidationHandler {

    public static void handleJsonResult(ShippingAddress address, JSONObject resultJson, ShippingAddressStore.AddressCallback callback) {

        // The unchanged clone is stored as the origin address and is what the callback receives
        // when the match code fails, because applyComponents overwrites the address itself.
        ShippingAddress originalAddress = address.clone();
        //解析结果 ,重新构建地址。
        ShippingAddressStore.setOriginAddress(originalAddress);

        if (resultJson.optString("result").equalsIgnoreCase("true")) {
            JSONArray ss_result = resultJson.optJSONArray("ss_result");

            boolean is_prison = resultJson.optInt("is_prison") == 1;
            boolean is_inmate_pass = resultJson.optInt("inmate_pass") == 1;
            // Taken from the user's input before applyComponents rewrites address2.
            boolean has_address2 = !TextUtils.isEmpty(address.address2);
            address.isPrisonAddress = is_prison;
            // With a missing or empty ss_result, the reply's "message" is reported through onMessage.
            if (ss_result != null && ss_result.length() > 0) {
                JSONObject sResult = ss_result.optJSONObject(0);
                JSONObject analysis = sResult.optJSONObject("analysis");
                String dpvMatchCode = cleanString(analysis.optString("dpvMatchCode"));
                String dpvFootnotes = cleanString(analysis.optString("dpvFootnotes"));
                String footNotes = cleanString(analysis.optString("footnotes"));
                ShippingAddressStore.setDpvFootNotes(dpvMatchCode);
                ShippingAddressStore.setDpvFootNotes(dpvFootnotes);
                ShippingAddressStore.setFootNotes(footNotes);

                ArrayList<String> strRuleList = new ArrayList<>();
                // The store's own sets are cleared and refilled in place, so other readers of
                // ShippingAddressStore see this reply's options.
                HashSet<AddressError.ValidationOption> noticeOptions = ShippingAddressStore.getNoticeOptionEnums();
                HashSet<AddressError.ValidationOption> errorOptions = ShippingAddressStore.getErrorOptionEnums();
                noticeOptions.clear();
                errorOptions.clear();

                applyComponents(address, originalAddress, sResult, dpvMatchCode);

                // 1) check the dpv match code
                boolean hasDpvRule = addErrorOptions(dpvMatchCode, errorOptions, has_address2);
                // A false result means a blank, "[blank]" or "N" match code, or "S" with no
                // entered second line. The address is reported as an error with its original
                // fields, and no prison or notice flags are set.
                if (!hasDpvRule) {
                    ShippingAddressStore.setSmartAddress(address);
                    ShippingAddressStore.setErrorFields(errorOptions);
                    callback.onAddressChecked(originalAddress, false, false, false, true);
                    return;
                }
                // 2) process dpv footnotes, two characters per code
                for (int i = 0; i < dpvFootnotes.length(); i++) {
                    if (i % 2 == 1) {
                        String tmpRuleStr = dpvFootnotes.substring(i - 1, i + 1);
                        strRuleList.add(tmpRuleStr);
                        collectOptions(ShippingAddressStore
                                .getAddressValidationMap().get(tmpRuleStr), noticeOptions, errorOptions);
                    }
                }
                // 3) process footnotes
                for (String tmpFootNotes : footNotes.split("#")) {
                    String tmpFootNoteStr = tmpFootNotes + "#";
                    strRuleList.add(tmpFootNoteStr);
                    collectOptions(ShippingAddressStore
                            .getAddressValidationMap().get(tmpFootNoteStr), noticeOptions, errorOptions);
                }
                // An option that is both a notice and an error is kept only as a notice.
                errorOptions.removeAll(noticeOptions);

                // When checkDpvRules returns true, both sets are emptied and the address passes
                // with nothing flagged.
                if (checkDpvRules(dpvMatchCode, strRuleList)) {
                    errorOptions.clear();
                    noticeOptions.clear();
                }

                ShippingAddressStore.setSmartAddress(address);
                ShippingAddressStore.setErrorFields(errorOptions);
                boolean isError = errorOptions.size() > 0;
                callback.onAddressChecked(address, is_prison, is_inmate_pass, noticeOptions.size() > 0, isError);
            } else {
                callback.onMessage(resultJson.optString("message"));
            }
        } else {
            callback.onMessage(resultJson.optString("message"));
        }
    }

    /**
     * Overwrites the address lines, state, city and zip from the reply. The zip becomes the
     * five-digit code plus "-" and the plus4 code when there is one, so "12345" and "6789" give
     * "12345-6789".
     */
    private static void applyComponents(ShippingAddress address, ShippingAddress originalAddress, JSONObject sResult, String dpvMatchCode) {
        JSONObject components = sResult.optJSONObject("components");
        address.address1 = cleanString(sResult.optString("deliveryLine1"));
        address.address2 = cleanString(sResult.optString("deliveryLine2"));
        address.state = cleanString(components.optString("stateAbbreviation"));
        address.city = cleanString(components.optString("cityName"));
        String zip5code = cleanString(components.optString("zipcode"));
        String plus4Code = cleanString(components.optString("plus4Code"));
        address.zipCode = zip5code + (plus4Code.isEmpty() ? "" : "-" + plus4Code);
        //rdi：Residential delivery indicator
        if (ShippingAddressStore.isIsToggleSsBusinessAddress() && originalAddress.address1.equals(address.address2)) {
            JSONObject metaData = sResult.optJSONObject("metadata");
            if (metaData != null && metaData.optString("rdi").equals("Commercial") && "Y".equals(dpvMatchCode)) {
                address.address1 = cleanString(sResult.optString("deliveryLine2"));
                address.address2 = cleanString(sResult.optString("deliveryLine1"));
            }
        }
        // For "S" with no second line, address2 is built from the secondary designator and/or
        // number, so "APT" and "4" give "APT 4". That text is then removed from address1.
        if ("S".equals(dpvMatchCode) && TextUtils.isEmpty(address.address2)) {
            String Designator = "";
            String Number = "";
            if ((!components.isNull("secondaryDesignator") && !TextUtils.isEmpty(components.optString("secondaryDesignator")))
                    || (!components.isNull("secondaryNumber") && !TextUtils.isEmpty(components.optString("secondaryNumber")))) {
                if (TextUtils.isEmpty(components.optString("secondaryDesignator"))) {
                    Designator = cleanString(components.optString("secondaryNumber"));
                } else if (TextUtils.isEmpty(components.optString("secondaryNumber"))) {
                    Designator = cleanString(components.optString("secondaryDesignator"));
                } else {
                    Designator = cleanString(components.optString("secondaryDesignator"));
                    Number = cleanString(components.optString("secondaryNumber"));
                    Designator = Designator + " " + Number;
                }
                address.address2 = Designator;
            }
            if (!TextUtils.isEmpty(address.address2)) {
                address.address2 = address.address2.trim();
                address.address1 = address.address1.replace(address.address2, "").trim();
            }
        }
    }

    /**
     * Returns false to stop processing when the code fails, and fills the error set. A blank or
     * "N" code flags address1, city, state and zip, plus address2 only if the user entered one.
     * "S" without a second line flags just address2. Any other code returns true.
     */
    private static boolean addErrorOptions(String dpvMatchCode, HashSet<AddressError.ValidationOption> errorOptions, boolean has_address2) {
        if (TextUtils.isEmpty(dpvMatchCode) ||
                dpvMatchCode.equals("[blank]") ||
                dpvMatchCode.equals("N")) {
            if (has_address2)
                errorOptions.addAll(Arrays.asList(
                        AddressError.ValidationOption.OPTION_INDEX_ADDRESS1
                        , AddressError.ValidationOption.OPTION_INDEX_ADDRESS2
                        , AddressError.ValidationOption.OPTION_INDEX_CITY
                        , AddressError.ValidationOption.OPTION_INDEX_STATE
                        , AddressError.ValidationOption.OPTION_INDEX_ZIPCODE));
            else
                errorOptions.addAll(Arrays.asList(
                        AddressError.ValidationOption.OPTION_INDEX_ADDRESS1
                        , AddressError.ValidationOption.OPTION_INDEX_CITY
                        , AddressError.ValidationOption.OPTION_INDEX_STATE
                        , AddressError.ValidationOption.OPTION_INDEX_ZIPCODE));
            return false;
        } else if ("S".equals(dpvMatchCode) && !has_address2) {
            errorOptions.add(AddressError.ValidationOption.OPTION_INDEX_ADDRESS2);
            return false;
        }
        return true;
    }

    private static void collectOptions(AddressError error, HashSet<AddressError.ValidationOption> noticeOptions, HashSet<AddressError.ValidationOption> errorOptions) {
        if (error != null) {
            // ADDRESS2_EXISTING and ADDRESS2_REQUIRED are rewritten as ADDRESS2 in the error's own
            // option list, which is the list the map entry holds.
            ListIterator<AddressError.ValidationOption> iterator = error.options.listIterator();
            while (iterator.hasNext()) {
                AddressError.ValidationOption option = iterator.next();
                if (option == AddressError.ValidationOption.OPTION_INDEX_ADDRESS2_EXISTING
                        || option == AddressError.ValidationOption.OPTION_INDEX_ADDRESS2_REQUIRED) {
                    iterator.set(AddressError.ValidationOption.OPTION_INDEX_ADDRESS2);
                }
            }
            // Notice actions fill the notice set and both error-message actions fill the error
            // set; other actions and a null error add nothing.
            switch (error.action) {
                case CORRECT_AND_NOTICE:
                    noticeOptions.addAll(error.options);
                    break;
                case CORRECT_ERROR_MESSAGE:
                case CORRECT_ERROR_MESSAGE_LOOP:
                    errorOptions.addAll(error.options);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true when the flags should be cleared. It returns false when there is no DPV map, no
     * entry for the code (an empty code is looked up as "[blank]") or the entry's action is LOOP.
     * Under JUDGE, the first entry whose rule codes all appear in strRuleList decides: LOOP gives
     * false and PASS gives true. Entries with other actions are skipped, and no deciding entry
     * means true.
     */
    private static boolean checkDpvRules(String dpvMatchCode, ArrayList<String> strRuleList) {
        if (ShippingAddressStore.getAddressValidationDpvMap() == null || ShippingAddressStore.getAddressValidationDpvMap().isEmpty()) {
            return false;
        }
        if (TextUtils.isEmpty(dpvMatchCode)) {
            dpvMatchCode = "[blank]";
        }
        DpvValidation dpvValidation = ShippingAddressStore.getAddressValidationDpvMap().get(dpvMatchCode);
        if (dpvValidation == null) {
            return false;
        }
        DpvValidation.DpvAction action = dpvValidation.action;
        ArrayList<DpvValidation.DpvActionEntry> entryList = dpvValidation.entries;
        switch (action) {
            case ACTION_INDEX_LOOP:
                return false;
            case ACTION_INDEX_JUDGE:
                for (DpvValidation.DpvActionEntry entry : entryList) {
                    if (strRuleList.containsAll(entry.ruleCodes)) {
                        switch (entry.action) {
                            case ACTION_INDEX_LOOP:
                                return false;
                            case ACTION_INDEX_PASS:
                                return true;
                            default:
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * 去掉字符串两端空白字符
     *
     * @return 如果str是空或以NULL返回""，否则返回去掉两端空白后的字符串
     */
    private static String cleanString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        // The check ignores case, so "null" and "Null" also become empty.
        if (str.equalsIgnoreCase("NULL")) {
            return "";
        }
        return str.trim();
    }

}
